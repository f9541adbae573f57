/*
 * Shows a collection report for the agent stored in preferences and prints it as a receipt.
 * onCreateView reads the "type" preference. For "daily" it posts one request at once. For
 * "Monthly" it posts one request at once and also shows two date fields and a Get button, whose
 * tap posts a filtered request. Each response listener turns the returned "report" array into rows
 * through addRow, sets the total text and stores the array and a report type in reportData, which
 * the print button later reads to send header, rows, total and footer in chunks to
 * MainActivity.printerThread.
 */
package app.customer.view;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import app.soldaza.data.SoldaZaDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFragment extends Fragment {

    public Toolbar toolbar;
    /**
     * Rows go into reportLayout; totalLayout holds the total text and stays hidden until a
     * report-type branch shows it.
     */
    public LinearLayout reportLayout, totalLayout;
    /**
     * Filled by the response listeners with "report" (the raw array) and "reportType" ("daily" or
     * "monthly"); the print listener reads both keys and jumps to its catch if either is absent,
     * as it is after a Get tap resets this object.
     */
    public JSONObject reportData;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public ReportFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole screen in one pass: finds the views, wires both date pickers, touches the
     * database, branches on the stored report type, then installs the Get and Print listeners;
     * every listener captures these local views, so each acts on this inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the container already holds more than one child, its first child is removed before
        // inflating; with zero or one child nothing is removed.
        if (container.getChildCount() > 1) {
            container.removeViewAt(0);
        }

        // attachToRoot is false, so inflate does not add the view; the fragment framework adds the
        // returned view to the container.
        View v = inflater.inflate(R.layout.fragment_report, container, false);
        toolbar = v.findViewById(R.id.toolbar);
        reportLayout = v.findViewById(R.id.reportLinearLayout);
        totalLayout = v.findViewById(R.id.totalLinearLayout);
        EditText startDate = v.findViewById(R.id.startdate);
        EditText endDate = v.findViewById(R.id.enddateforagent);
        // All optional controls start hidden; only the branch for the stored type shows the ones
        // it uses.
        totalLayout.setVisibility(View.GONE);
        startDate.setVisibility(View.GONE);
        endDate.setVisibility(View.GONE);
        final TextView total = v.findViewById(R.id.TotalAmountCollected);
        Button printBtn = v.findViewById(R.id.printReport);
        Button get = v.findViewById(R.id.getReport);
        // Starts empty, so the print listener's first getString throws until a response stores a
        // report.
        reportData = new JSONObject();
        get.setVisibility(View.GONE);


        // Date Picker for Start Date
        final Calendar calStart = Calendar.getInstance();
        // Copies the picked day into calStart and writes it into the start field; the picker's
        // month is zero-based, the same base Calendar.MONTH uses, so it is stored unchanged.
        final DatePickerDialog.OnDateSetListener startDatePicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                calStart.set(Calendar.YEAR, year);
                calStart.set(Calendar.MONTH, month);
                calStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Two-digit day, month and year with slashes; this exact text is what the Get tap
                // later sends as Startdate.
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                startDate.setText(sdf.format(calStart.getTime()));

            }
        };

        startDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog opens at calStart, which is today until a date is picked and the last
                // picked date afterwards; requireNonNull throws if the fragment has no activity.
                new DatePickerDialog(Objects.requireNonNull(getActivity()), startDatePicker, calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH),
                        calStart.get(Calendar.DAY_OF_MONTH)).show();

                // show() returns without waiting, so this logs the calendar as it was before the
                // user picks.
                Log.i("startdate",String.valueOf(calStart));

            }
        });

        // Date Picker for End Date
        final Calendar calEnd = Calendar.getInstance();
        // Same as the start picker but for calEnd and the end field, whose text the Get tap sends
        // as Enddate.
        final DatePickerDialog.OnDateSetListener endDatePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                calEnd.set(Calendar.YEAR, year);
                calEnd.set(Calendar.MONTH, month);
                calEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                endDate.setText(sdf.format(calEnd.getTime()));

            }
        };

        endDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new DatePickerDialog(Objects.requireNonNull(getActivity()), endDatePicker, calEnd.get(Calendar.YEAR), calEnd.get(Calendar.MONTH),
                        calEnd.get(Calendar.DAY_OF_MONTH)).show();

                Log.i("enddate",String.valueOf(calEnd));

            }
        });

        // The database is opened just for this one call and closed right after it, so the handle
        // does not stay open past this block.
        SoldaZaDatabase db = new SoldaZaDatabase(getActivity());
        db.openDatabase();
        db.getActiveExpiryCounts();
        db.close();

        // Compared case-sensitively below: only exactly "daily" or exactly "Monthly" starts a
        // request; any other value leaves the list empty with the inputs hidden, though the Get
        // and Print listeners are still installed.
        String reportType = SoldaZaDatabase.getPreference(getActivity(), "type");

        if (reportType.equals("daily")) {

            toolbar.setTitle("Daily Report");
            toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            // A zero-byte disk cache over the app cache directory and a plain HttpURLConnection
            // stack; start() launches the dispatcher threads, and the finish listener stops the
            // queue once its single request completes, by response or by error.
            Cache cache = new DiskBasedCache(Objects.requireNonNull(getActivity()).getCacheDir(), 0);
            Network network = new BasicNetwork(new HurlStack());
            final RequestQueue requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

            // Clears any rows already shown before the header row is added.
            reportLayout.removeAllViews();

            printBtn.setClickable(false);
            startDate.setVisibility(View.GONE);
            endDate.setVisibility(View.GONE);
            get.setVisibility(View.GONE);
            totalLayout.setVisibility(View.VISIBLE);

            // The three bodies differ only in dailyReport ("Y" here, "N" for Monthly, "F" for the
            // Get tap) and in the two date keys the other two add.
            JSONObject data = new JSONObject();

            try {
                data.put("agentId", SoldaZaDatabase.getPreference(getActivity(), "agentId"));
                data.put("operatorId", SoldaZaDatabase.getPreference(getActivity(), "operatorId"));
                data.put("dailyReport", "Y");
                Log.i(" data", String.valueOf(data));

                // With this queue's default delivery, Volley calls onResponse or onErrorResponse
                // on the main thread, so both may touch views directly.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://collection-api.example/prod/" + "mobilecollectionreport", data, new Response.Listener<JSONObject>() {

                    @Override
                    public synchronized void onResponse(JSONObject response) {

                        try {

                            // getJSONArray throws if "report" is missing or not an array; the
                            // outer catch then only logs, so nothing is shown and no toast
                            // appears.
                            JSONArray array = response.getJSONArray("report");

                            if (array.length() == 0) {

                                try {
                                    // Any exception from showing the toast is ignored.
                                    Toast.makeText(getActivity(), "No records found", Toast.LENGTH_LONG).show();
                                } catch (Exception exception) {
                                }

                            } else {

                                // The header goes through the static helper with this fragment and
                                // the bold flag set, before any data row.
                                addRowFor(ReportFragment.this,"Sl.No.", "Cust ID", "Customer Name", "Amount", true);

                                for (int i=0; i < array.length(); i++) {

                                    try {
                                        JSONObject object = array.getJSONObject(i);
                                        // The amount is reformatted: "150.5" parses to 150.5 and
                                        // shows as "₹ 150.50". parseFloat runs before addRow, so a
                                        // non-numeric amount skips the whole row through the inner
                                        // catch while later rows still load.
                                        addRow(String.valueOf(i + 1), object.getString("customerId"), object.getString("customerName"), String.format(Locale.ENGLISH, "₹ %.2f", Float.parseFloat(object.getString("collectedAmount"))), false);
                                        // Overwritten on every row, so the label ends with the
                                        // totalCollectedAmount of the last row that got this far,
                                        // not a sum computed here.
                                        total.setText(String.format(Locale.ENGLISH, "₹ %.2f", Float.parseFloat(object.getString("totalCollectedAmount"))));
                                        // Print becomes usable as soon as one row gets this far.
                                        printBtn.setClickable(true);

                                        // Stores the whole array, not the row; repeating the put
                                        // per row changes nothing after the first time, but if
                                        // every row fails before this point reportData stays empty
                                        // and printing aborts.
                                        reportData.put("report", array);
                                        reportData.put("reportType", "daily");

                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        try {

                            // This branch only logs the failure; the Monthly and Get error
                            // listeners also show a toast.
                            VolleyLog.e("Error (Collection Report API) : ", error.getMessage());
                            error.printStackTrace();

                        } catch (Exception exception) {
                        }

                    }
                });
                // add() only queues the request; onCreateView returns before any response arrives.
                requestQueue.add(jsonObjectRequest);

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            reportLayout.setVerticalScrollBarEnabled(true);

        }

        // Capital M is required here: a stored "monthly" in lower case matches neither branch.
        if (reportType.equals("Monthly")) {
            toolbar.setTitle("Monthly Report");
            toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            Cache cache = new DiskBasedCache(Objects.requireNonNull(getActivity()).getCacheDir(), 0);
            Network network = new BasicNetwork(new HurlStack());
            final RequestQueue requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

            reportLayout.removeAllViews();

            totalLayout.setVisibility(View.VISIBLE);
            // Monthly is the only branch that shows the date fields and the Get button.
            startDate.setVisibility(View.VISIBLE);
            endDate.setVisibility(View.VISIBLE);
            get.setVisibility(View.VISIBLE);
            printBtn.setClickable(false);

            JSONObject data = new JSONObject();

            try {
                data.put("agentId", SoldaZaDatabase.getPreference(getActivity(), "agentId"));
                data.put("operatorId", SoldaZaDatabase.getPreference(getActivity(), "operatorId"));
                // Both date keys are sent empty here; the date fields are read only by the Get
                // tap.
                data.put("Startdate", "");
                data.put("Enddate", "");
                data.put("dailyReport", "N");
                Log.i(" data", String.valueOf(data));


                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://collection-api.example/prod/" + "mobilecollectionreport", data, new Response.Listener<JSONObject>() {

                    @Override
                    public synchronized void onResponse(JSONObject response) {

                        try {

                            // Logs the full response body before parsing.
                            Log.i("response",response.toString());

                            JSONArray array = response.getJSONArray("report");

                            if (array.length() == 0) {

                                // Unlike the daily branch, this toast is not wrapped on its own;
                                // an exception here reaches the outer catch.
                                Toast.makeText(getActivity(), "No records found", Toast.LENGTH_LONG).show();

                            } else {

                                addRowFor(ReportFragment.this,"Sl.No.", "Cust ID", "Customer Name", "Amount", true);

                                for (int i=0; i < array.length(); i++) {

                                    try {
                                        JSONObject object = array.getJSONObject(i);
                                        // Unlike the other two responses, the amount is shown as
                                        // received, with no parse or currency prefix, so a
                                        // non-numeric amount still adds the row; a bad total on
                                        // the next line then skips storing that row's iteration.
                                        addRow(String.valueOf(i + 1), object.getString("customerId"), object.getString("customerName"), object.getString("collectedAmount"), false);
                                        total.setText(String.format(Locale.ENGLISH, "₹ %.2f", Float.parseFloat(object.getString("totalCollectedAmount"))));
                                        printBtn.setClickable(true);

                                        reportData.put("report", array);
                                        // Stored in lower case; the print listener compares
                                        // ignoring case.
                                        reportData.put("reportType", "monthly");

                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        try {

                            VolleyLog.e("Error (Collection Report API) : ", error.getMessage());
                            error.printStackTrace();

                            // Tells the user the request failed, after logging.
                            Toast.makeText(getActivity(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();

                        } catch (Exception exception) {
                        }

                    }
                });
                requestQueue.add(jsonObjectRequest);

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            reportLayout.setVerticalScrollBarEnabled(true);
        }


        get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds a fresh queue and clears the list, the total and the stored
                // report before the new rows arrive.
                Cache cache = new DiskBasedCache(Objects.requireNonNull(getActivity()).getCacheDir(), 0);
                Network network = new BasicNetwork(new HurlStack());
                final RequestQueue requestQueue = new RequestQueue(cache, network);
                requestQueue.start();
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

                reportLayout.removeAllViews();
                total.setText("");
                reportData = new JSONObject();

                totalLayout.setVisibility(View.VISIBLE);
                startDate.setVisibility(View.VISIBLE);
                endDate.setVisibility(View.VISIBLE);
                printBtn.setClickable(false);

                JSONObject data = new JSONObject();

                try {
                    data.put("agentId", SoldaZaDatabase.getPreference(getActivity(), "agentId"));
                    data.put("operatorId", SoldaZaDatabase.getPreference(getActivity(), "operatorId"));
                    // Sends whatever text the two fields hold, in dd/MM/yy when set through the
                    // pickers.
                    data.put("Startdate", startDate.getText().toString());
                    data.put("Enddate", endDate.getText().toString());
                    data.put("dailyReport", "F");
                    Log.i(" data", String.valueOf(data));


                    // The filtered request goes to its own endpoint, unlike the daily and monthly
                    // ones, which share an endpoint.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://collection-api.example/prod/" + "filtermobilecollectionreport", data, new Response.Listener<JSONObject>() {

                        @Override
                        public synchronized void onResponse(JSONObject response) {

                            try {

                                JSONArray array = response.getJSONArray("report");

                                if (array.length() == 0) {

                                    Toast.makeText(getActivity(), "No records found", Toast.LENGTH_LONG).show();

                                } else {

                                    // Same header as the other branches apart from the "CustID"
                                    // text.
                                    addRowFor(ReportFragment.this,"Sl.No.", "CustID", "Customer Name", "Amount", true);

                                    for (int i=0; i < array.length(); i++) {

                                        try {
                                            JSONObject object = array.getJSONObject(i);
                                            addRow(String.valueOf(i + 1), object.getString("customerId"), object.getString("customerName"), String.format(Locale.ENGLISH, "₹ %.2f", Float.parseFloat(object.getString("collectedAmount"))), false);
                                            total.setText(String.format(Locale.ENGLISH, "₹ %.2f", Float.parseFloat(object.getString("totalCollectedAmount"))));
                                            printBtn.setClickable(true);

                                            reportData.put("report", array);
                                            // Filtered results are stored as "monthly", so they
                                            // print under the Monthly Report title with a total
                                            // line.
                                            reportData.put("reportType", "monthly");

                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }

                            } catch (Exception e) {

                                e.printStackTrace();

                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            try {

                                VolleyLog.e("Error (Collection Report API) : ", error.getMessage());
                                // Shows the failure toast; any exception from it is logged below.
                                Toast.makeText(getActivity(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();

                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                        }
                    });
                    requestQueue.add(jsonObjectRequest);

                } catch (Exception exception) {

                    exception.printStackTrace();

                }
            }

        });


        // Sends the receipt in three kinds of chunks: the header, one chunk per report row, then
        // the total and footer together. Each chunk is printed before the next is built, so a
        // failure part-way leaves the earlier chunks printed.
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    StringBuilder reportBuilder = new StringBuilder();
                    // The operator name is centered with the bold flag set; centerText and
                    // padRight from MainActivity shape each line for the printer.
                    reportBuilder.append(MainActivity.centerText(SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "operatorName"), true));
                    reportBuilder.append("\r\n");

                    // A rule line of 32 dashes; every rule in this receipt uses the same count.
                    for (int i=0; i < 32; i++) {
                        reportBuilder.append("-");
                    }

                    reportBuilder.append("\r\n");

                    // Types compare ignoring case; a type matching none of the three adds no title
                    // line but printing continues.
                    if (reportData.getString("reportType").equalsIgnoreCase("expiry")) {

                        reportBuilder.append(MainActivity.centerText("Expiry Report", false));
                        reportBuilder.append("\r\n");

                    } else if (reportData.getString("reportType").equalsIgnoreCase("daily")) {

                        reportBuilder.append(MainActivity.centerText("Daily Report", false));
                        reportBuilder.append("\r\n");

                    }  else if (reportData.getString("reportType").equalsIgnoreCase("monthly")) {

                        reportBuilder.append(MainActivity.centerText("Monthly Report", false));
                        reportBuilder.append("\r\n");

                    }

                    // Print time in the device's default locale, a 12-hour clock with the AM/PM
                    // marker, then day-month-year.
                    reportBuilder.append(MainActivity.centerText(new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", java.util.Locale.getDefault()).format(new Date()), false));
                    reportBuilder.append("\r\n");

                    for (int i=0; i < 32; i++) {
                        reportBuilder.append("-");
                    }

                    reportBuilder.append("\r\n");

                    // The header goes out before the rows are read, so a missing "report" key
                    // still leaves the header printed.
                    MainActivity.printerThread.print(reportBuilder.toString());
                    // delete clamps an end past the length to the length, so passing capacity()
                    // empties the builder for reuse.
                    reportBuilder.delete(0, reportBuilder.capacity());

                    JSONArray report = reportData.getJSONArray("report");
                    // The printed total is summed here from each row's collectedAmount, not taken
                    // from the on-screen totalCollectedAmount; rows "100" and "50.5" print a total
                    // of 150.50.
                    float totalCollectedAmount = 0;

                    for (int i=0; i < report.length(); i++) {

                        JSONObject reportRow = report.getJSONObject(i);

                        if (reportData.getString("reportType").equalsIgnoreCase("expiry")) {

                            // Expiry rows pair count with endDate reparsed from
                            // yyyy-MM-dd'T'HH:mm:ss.SSS'Z' into day-month-year; the Z is matched
                            // as a literal letter, so the time is read in the device's default
                            // zone.
                            reportBuilder.append(MainActivity.padRight(reportRow.getString("count"),
                                    new SimpleDateFormat("dd-MM-yyyy", Locale.US)
                                            .format(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(reportRow.getString("endDate"))))));

                        } else if (reportData.getString("reportType").equalsIgnoreCase("daily")) {

                            // Daily rows print customer ID and the amount to two decimals, and the
                            // same amount is added to the running total.
                            reportBuilder.append(MainActivity.padRight(reportRow.getString("customerId"), String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(reportRow.getString("collectedAmount")))));
                            totalCollectedAmount = totalCollectedAmount + Float.parseFloat(reportRow.getString("collectedAmount"));

                        } else if (reportData.getString("reportType").equalsIgnoreCase("monthly")) {

                            reportBuilder.append(MainActivity.padRight(reportRow.getString("customerId"), String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(reportRow.getString("collectedAmount")))));
                            totalCollectedAmount = totalCollectedAmount + Float.parseFloat(reportRow.getString("collectedAmount"));

                        }

                        // Each row is sent as its own chunk and the builder emptied; a row that
                        // throws stops the loop, and the total and footer are never sent.
                        reportBuilder.append("\r\n");
                        MainActivity.printerThread.print(reportBuilder.toString());
                        reportBuilder.delete(0, reportBuilder.capacity());

                    }

                    // Only daily and monthly receipts get the total line; expiry rows carry no
                    // amounts.
                    if (reportData.getString("reportType").equalsIgnoreCase("daily") || reportData.getString("reportType").equalsIgnoreCase("monthly")) {

                        for (int i = 0; i < 32; i++) {
                            reportBuilder.append("-");
                        }

                        reportBuilder.append("\r\n");
                        reportBuilder.append(MainActivity.padRight("Total", String.format(Locale.ENGLISH, "%.2f", totalCollectedAmount)));
                        reportBuilder.append("\r\n");
                    }

                    for (int i=0; i < 32; i++) {
                        reportBuilder.append("-");
                    }

                    reportBuilder.append("\r\n");
                    // Footer line naming the agent stored in preferences.
                    reportBuilder.append(MainActivity.padRight("Generated By : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "agentName")));
                    reportBuilder.append("\r\n");

                    for (int i = 0; i < 32; i++) {
                        reportBuilder.append("-");
                    }

                    // Closes with a rule, a centered thank-you and blank lines after it.
                    reportBuilder.append("\r\n")
                            .append(MainActivity.centerText("Thank You", false)).append("\r\n")
                            .append("\r\n\r\n");

                    // The last chunk carries the total line and the footer together.
                    MainActivity.printerThread.print(reportBuilder.toString());

                } catch (Exception exception) {
                    // Any exception ends printing here after a stack trace; chunks already sent
                    // stay printed.
                    exception.printStackTrace();
                }

            }
        });
        // Setting the listener made the button clickable; it becomes so again once rows arrive.
        printBtn.setClickable(false);

        return v;

    }

    /**
     * Static route to addRow on a given fragment; the response listeners pass ReportFragment.this
     * to add the bold header row.
     */
    public static void addRowFor(ReportFragment fragment, String i, String custId, String custName, String total, Boolean bold) {
        fragment.addRow(i, custId, custName, total, bold);
    }

    /**
     * Builds one horizontal row of four text cells and appends it to reportLayout; synchronized
     * locks the fragment. Any exception, such as getResources throwing when the fragment is
     * detached, is swallowed, and no partial row appears because the row joins reportLayout only
     * in the last step.
     */
    public final synchronized void addRow(String i, String custId, String custName, String total, Boolean bold) {

        try {
            TextView slNoView = new TextView(getActivity());
            TextView custIdView = new TextView(getActivity());
            TextView custNameView = new TextView(getActivity());
            TextView totalView = new TextView(getActivity());

            // The first three cells take the dimen padding on all sides, cast to whole pixels by
            // truncation; the amount cell gets none.
            slNoView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding),
                    (int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding));

            custIdView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding),
                    (int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding));

            custNameView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding),
                    (int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding));

            totalView.setPadding(0, 0, 0, 0);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Weights 1, 1, 2 and 1 over a sum of 5 give the cells 20%, 20%, 40% and 20% of the
            // width; each width is 0, so only the weights decide it.
            linearLayout.setWeightSum(5);

            slNoView.setText(i);
            slNoView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            slNoView.setGravity(Gravity.CENTER);

            custIdView.setText(custId);
            custIdView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            custIdView.setGravity(Gravity.START | Gravity.END);

            custNameView.setText(custName);
            custNameView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
            custNameView.setGravity(Gravity.START | Gravity.END);

            totalView.setText(total);
            totalView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            totalView.setGravity(Gravity.START | Gravity.END);

            if (bold) { // header row is shown in bold

                // Passing the current typeface keeps its family and adds only the bold style.
                int type = Typeface.BOLD;
                slNoView.setTypeface(slNoView.getTypeface(), type);
                custIdView.setTypeface(custIdView.getTypeface(), type);
                custNameView.setTypeface(custNameView.getTypeface(), type);
                totalView.setTypeface(totalView.getTypeface(), type);

            } //if ends here

            // Every cell uses black text, whatever the theme's default text color.
            slNoView.setTextColor(Color.BLACK);
            custIdView.setTextColor(Color.BLACK);
            custNameView.setTextColor(Color.BLACK);
            totalView.setTextColor(Color.BLACK);

            linearLayout.addView(slNoView);
            linearLayout.addView(custIdView);
            linearLayout.addView(custNameView);
            linearLayout.addView(totalView);

            // Rows stack in call order, so the header must be added before the data rows.
            reportLayout.addView(linearLayout);

        } catch (Exception exception) {
        }

    }

}
