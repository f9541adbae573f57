/*
 * Shows how many active subscriptions expire on each end date, read from the local database, and
 * can print that report. onCreateView inflates the report layout, hides the date fields, get
 * button and total area, and passes the database's expiry counts to populateReport. populateReport
 * adds a header row and one addRow row per entry to reportLayout, then stores the array and the
 * type "expiry" in reportJson. The print button rebuilds a text receipt from reportJson and sends
 * it to MainActivity.printerThread in pieces. Tapping a row's eye icon saves that row's end date
 * as a preference and opens ExpiringCustomersFragment.
 */
package app.customer.view;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;

import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpiryReportFragment extends Fragment {

    /**
     * Holds the table rows; addRow appends to it, and only removeAllViews clears it.
     */
    public LinearLayout reportLayout;
    public LinearLayout totalLayout;
    /**
     * Shared between populateReport, which writes "report" and "reportType", and the print
     * handler, which reads both keys back.
     */
    public JSONObject reportJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the container already holds more than one child, the view at index 0 is removed
        // first, so repeated creation does not keep stacking views in it.
        if (container.getChildCount() > 1) {
            container.removeViewAt(0);
        }
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_report, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("Expiry Report");
        toolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.white));
        reportLayout = view.findViewById(R.id.reportLinearLayout);
        totalLayout = view.findViewById(R.id.totalLinearLayout);


        EditText startDate = view.findViewById(R.id.startdate);
        EditText endDate = view.findViewById(R.id.enddateforagent);
        totalLayout.setVisibility(View.GONE);
        startDate.setVisibility(View.GONE);
        endDate.setVisibility(View.GONE);


        TextView total = view.findViewById(R.id.TotalAmountCollected);
        Button print_report = view.findViewById(R.id.printReport);
        Button get_report = view.findViewById(R.id.getReport);

        // A fresh object on every view creation; it stays without keys until populateReport
        // receives a non-empty array.
        reportJson = new JSONObject();

        get_report.setVisibility(View.GONE);

        Calendar myCalendar = Calendar.getInstance();

        // Copies the picked date into myCalendar, so the next opening of the dialog starts on that
        // date, and shows it in startDate as dd/MM/yy. monthOfYear is zero-based, like
        // Calendar.MONTH, so it is stored unchanged.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                startDate.setText(sdf.format(myCalendar.getTime()));
            }
        };

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Objects.requireNonNull throws at once if getContext() returns null, instead of failing
                // inside the dialog.
                new DatePickerDialog(Objects.requireNonNull(getContext()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                // Logs the calendar as it was when the dialog opened, not the date the user goes
                // on to pick.
                Log.i("startdate", String.valueOf(myCalendar));
            }
        });

        // A second calendar, kept apart from myCalendar so that the start and end pickers remember
        // their own dates.
        Calendar calendar1 = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, monthOfYear);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                endDate.setText(sdf.format(calendar1.getTime()));
            }
        };

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(Objects.requireNonNull(getContext()), date1, calendar1
                        .get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                        calendar1.get(Calendar.DAY_OF_MONTH)).show();
                Log.i("enddate", String.valueOf(calendar1));
            }
        });

        // The database is opened only for this one query and closed before any row is built.
        SoldaZaDatabase database = new SoldaZaDatabase(getContext());
        database.openDatabase();
        JSONArray result = database.getActiveExpiryCounts();
        database.close();
        Log.i("expiry Report",result.toString());
        populateReport(result);

        Log.i("Expir", result.toString());
        // With the "type" preference set to "expiry", the table is cleared and filled again from
        // the same array, so the rows added just above are replaced rather than shown twice. The
        // print button is unclickable during the rebuild.
        if (SoldaZaDatabase.getPreference(getContext(), "type").equals("expiry")) {

            print_report.setClickable(false);
            reportLayout.removeAllViews();
            populateReport(result);

            totalLayout.setVisibility(View.GONE);
            startDate.setVisibility(View.GONE);
            endDate.setVisibility(View.GONE);
            get_report.setVisibility(View.GONE);


            print_report.setClickable(true);
        }
        print_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                StringBuilder printText = new StringBuilder();

                // The operator name comes from a stored preference; requireNonNull throws when the
                // fragment has no context, and the catch below turns that into the "Try Again...."
                // toast.
                printText.append(MainActivity.centerText(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName"), true));
                printText.append("\r\n");
                // Each separator line is 32 dashes followed by CRLF.
                for (int j = 0; j < 32; j++) {
                    printText.append("-");
                }
                printText.append("\r\n");
                // The title line follows reportType; any other value prints no title. If
                // populateReport never set reportType, getString throws here and nothing is
                // printed.
                if (reportJson.getString("reportType").equalsIgnoreCase("expiry")) {
                    printText.append(MainActivity.centerText("Expiry Report", false));
                    printText.append("\r\n");
                } else if (reportJson.getString("reportType").equalsIgnoreCase("daily")) {
                    printText.append(MainActivity.centerText("Daily Report", false));
                    printText.append("\r\n");
                } else if (reportJson.getString("reportType").equalsIgnoreCase("monthly")) {
                    printText.append(MainActivity.centerText("Monthly Report", false));
                    printText.append("\r\n");

                }
                // The print time uses the device locale, in the form hour:minute, am/pm marker,
                // then day-month-year.
                printText.append(MainActivity.centerText(new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault()).format(new Date()), false));
                printText.append("\r\n");
                for (int j = 0; j < 32; j++) {
                    printText.append("-");
                }
                printText.append("\r\n");

                    // Header is sent to the printer first, then one line per entry
                    MainActivity.printerThread.print(printText.toString());
                    // delete with capacity() as the end clears the whole builder, because
                    // StringBuilder clamps an end past the length to the length.
                    printText.delete(0, printText.capacity());

                JSONArray reportArray = reportJson.getJSONArray("report");
                float collect = 0;

                // Each entry is printed and sent as its own line. Expiry rows put the count on the
                // left and the end date on the right. Daily and monthly rows show customerName and
                // collectedAmount to two decimals, and the amount is added to collect.
                for (int i = 0; i < reportArray.length(); i++) {
                    JSONObject jsonObject = reportArray.getJSONObject(i);
                    // endDate is read before the type check, so every entry needs it, whatever the
                    // type. A missing key throws and stops the loop, but the lines already sent
                    // stay printed.
                    String finalDateStr = jsonObject.getString("endDate");
                    if (reportJson.getString("reportType").equalsIgnoreCase("expiry")) {
                        printText.append(MainActivity.padRight(jsonObject.getString("count"), finalDateStr));
                    } else {
                        if (reportJson.getString("reportType").equalsIgnoreCase("daily")) {
                            printText.append(MainActivity.padRight(jsonObject.getString("customerName"), String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(jsonObject.getString("collectedAmount")))));
                            // The amount string is parsed twice, once for the printed text and
                            // once for the running total.
                            collect += Float.parseFloat(jsonObject.getString("collectedAmount"));

                        } else {
                            if (reportJson.getString("reportType").equalsIgnoreCase("monthly")) {
                                printText.append(MainActivity.padRight(jsonObject.getString("customerName"), String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(jsonObject.getString("collectedAmount")))));
                                collect += Float.parseFloat(jsonObject.getString("collectedAmount"));
                            }

                        }
                    }
                    printText.append("\r\n");
                        MainActivity.printerThread.print(printText.toString());
                        printText.delete(0, printText.capacity());
                }

                // Only daily and monthly reports get a total; for expiry, collect stays 0 and this
                // block is skipped. For example, amounts "10.5" and "4.25" give collect 14.75,
                // printed as "14.75".
                if (reportJson.getString("reportType").equalsIgnoreCase("daily") || reportJson.getString("reportType").equalsIgnoreCase("monthly")) {
                    for (int i = 0; i < 32; i++) {
                        printText.append("-");
                    }
                    printText.append("\r\n");
                    printText.append(MainActivity.padRight("Total", String.format(Locale.ENGLISH, "%.2f", collect)));
                    printText.append("\r\n");
                }

                for (int i = 0; i < 32; i++) {
                    printText.append("-");
                }
                printText.append("\r\n");
                printText.append(MainActivity.padRight("Generated By : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentName")));
                printText.append("\r\n");

                for (int i = 0; i < 32; i++) {
                    printText.append("-");
                }
                printText.append("\r\n");
                // The three extra line breaks after "Thank You" feed blank paper past the last
                // line.
                printText.append(MainActivity.centerText("Thank You", false)).append("\r\n\r\n\r\n");

                    MainActivity.printerThread.print(printText.toString());
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Try Again....", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds one horizontal row of four cells: count, end date, days away, and an icon cell.
     * colFour is never shown as text; it only decides whether the icon and its click are active.
     * isBold sets the three text cells in bold.
     */
    public final synchronized void addRow(final String colOne,
                                     final String colTwo,
                                     final String colThree,
                                     String colFour,
                                     Boolean isBold) {

        TextView col1 = new TextView(getContext());
        TextView col2 = new TextView(getContext());
        TextView col3 = new TextView(getContext());
        ImageView col4 = new ImageView(getContext());

        // All four cells get the same padding on every side, from the textViewPadding dimension.
        col1.setPadding(
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding)
        );
        col2.setPadding(
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding)
        );
        col3.setPadding(
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding)
        );
        col4.setPadding(
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding)
        );

        LinearLayout calculateItem = new LinearLayout(getContext());
        calculateItem.setOrientation(LinearLayout.HORIZONTAL);
        // Cells have zero width and weights 1, 2, 1 and 1, which sum to this 5, so the end date
        // cell takes two fifths of the row and each other cell one fifth.
        calculateItem.setWeightSum(5);

        col1.setText(colOne);
        col1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col1.setGravity(Gravity.CENTER);

        col2.setText(colTwo);
        col2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        // "Action" marks the header row, which gets no eye icon. The click listener below is
        // attached to every row, but does nothing for the header.
        if (!colFour.equals("Action")) {
            col4.setImageResource(R.drawable.eye);
        }
        col4.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colFour.equals("Action")) {
                    return;
                }
                MainActivity.showCustomerView();
                // The row's end date is stored under "end_date_view" before the ExpiringCustomersFragment
                // transaction is built.
                SoldaZaDatabase.savePreference(getActivity(), "end_date_view", colTwo);
                // add, not replace, is used, so this fragment stays in its container under
                // ExpiringCustomersFragment, tagged "single_expr". commit schedules the
                // transaction instead of running it at once.
                Objects.requireNonNull(getActivity())
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.main_activity_customer_fragment, new ExpiringCustomersFragment(), "single_expr")
                        .commit();
            }
        });
        col2.setGravity(Gravity.START | Gravity.END);
        col3.setText(colThree);
        col3.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col3.setGravity(Gravity.START | Gravity.END);


        // isBold is a Boolean object, so passing null would throw when it is unboxed here.
        if (isBold) {
            col1.setTypeface(col1.getTypeface(), Typeface.BOLD);
            col2.setTypeface(col2.getTypeface(), Typeface.BOLD);
            col3.setTypeface(col3.getTypeface(), Typeface.BOLD);
        }


        col1.setTextColor(Color.BLACK);
        col2.setTextColor(Color.BLACK);
        col3.setTextColor(Color.BLACK);


        calculateItem.addView(col1);
        calculateItem.addView(col2);
        calculateItem.addView(col3);
        calculateItem.addView(col4);


        // Rows pile up in reportLayout in call order, header first when populateReport adds it.
        reportLayout.addView(calculateItem);
    }


    /**
     * An empty array adds nothing and leaves reportJson unchanged; the user only sees the "No
     * records found" toast. Otherwise the header row is added once, before the entries.
     */
    public final synchronized void populateReport(JSONArray result) {
        if (result.length() > 0) {
            addRow("Count", "End Date", "Days Away", "Action", true);
            for (int i = 0; i < result.length(); i++) {
                // Each entry has its own try, so a bad entry skips only its own row and the loop
                // goes on with the next.
                try {
                    JSONObject jsonObject = result.getJSONObject(i);
                    // The "dateDifference" value is parsed with the same dd-MM-yyyy pattern as the
                    // end date, so both must be in that form or the row is skipped.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    Date dateOne = sdf.parse(jsonObject.getString("endDate"));
                    Date dateSecond = sdf.parse(jsonObject.getString("dateDifference"));
                    // Whole days between the end date and the reference date
                    int daysAway = (int) (dateOne.getTime() / DateUtils.DAY_IN_MILLIS - (int) (dateSecond.getTime() / DateUtils.DAY_IN_MILLIS));
                    // The end date is shown as the raw string from the database, not reformatted.
                    String endDate = jsonObject.getString("endDate");
                    // "view" as the fourth value shows the eye icon and turns on its click, which
                    // passes this end date on.
                    addRow(jsonObject.getString("count"), endDate, String.valueOf(daysAway), "view", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The whole array is stored even when some rows failed to parse, so the printout can
            // list entries the table skipped.
            try {
                reportJson.put("report", result);
                reportJson.put("reportType", "expiry");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getContext(), "No records found", Toast.LENGTH_LONG).show();
        }
    }

}
