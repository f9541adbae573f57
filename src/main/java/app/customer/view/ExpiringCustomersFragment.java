/*
 * Shows a table of customers whose stored end date equals the "end_date_view" preference and
 * prints the same customers as a receipt through MainActivity's printer thread. onCreateView
 * inflates the layout, hides the date-range controls, reads the customer summaries from
 * SoldaZaDatabase once and hands them to loadReport. loadReport adds rows through addReportRow and
 * stores the whole array with its report type in reportJson, which the print button's handler
 * reads later. Both list methods are synchronized on the fragment, and loadReport's calls to
 * addReportRow reenter the lock it already holds.
 */
package app.customer.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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

import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;

import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the customers whose stored end date matches the "end_date_view" preference, and prints a
 * receipt from reportJson. reportJson is filled by loadReport; until then, printing stops at the
 * first missing key.
 */
public class ExpiringCustomersFragment extends Fragment {
    /**
     * Receives every row built by addReportRow, the header first, in call order.
     */
    public LinearLayout reportLayout;
    /**
     * Set to GONE in onCreateView and never made visible by this class.
     */
    public LinearLayout totalLayout;
    /**
     * Replaced by a new empty object in each onCreateView, so a recreated view has nothing to
     * print until loadReport runs with a non-empty summary.
     */
    public JSONObject reportJson;

    /**
     * Runs every time the view is created, so the database read and loadReport repeat on each
     * recreation.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // When the container already holds more than one child, its first child is removed before
        // inflating. Only one child is removed per call.
        if (container.getChildCount() > 1) {
            container.removeViewAt(0);
        }
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to container.
        final View view = inflater.inflate(R.layout.fragment_report, container, false);

        reportLayout = view.findViewById(R.id.reportLinearLayout);
        totalLayout = view.findViewById(R.id.totalLinearLayout);
        final EditText startDate = view.findViewById(R.id.startdate);
        final EditText endDate = view.findViewById(R.id.enddateforagent);
        final TextView total = view.findViewById(R.id.TotalAmountCollected);
        final Button printReport = view.findViewById(R.id.printReport);
        final Button getReport = view.findViewById(R.id.getReport);

        reportJson = new JSONObject();

        // The date fields and the Get Report button start hidden, and nothing in this method shows
        // them again.
        totalLayout.setVisibility(View.GONE);
        startDate.setVisibility(View.GONE);
        endDate.setVisibility(View.GONE);
        getReport.setVisibility(View.GONE);


        // Each calendar keeps the last picked date, so reopening its picker starts there. On first
        // open it holds the current date.
        final Calendar myCalendar1 = Calendar.getInstance();
        // Only year, month and day are set; the time of day left from getInstance stays in the
        // calendar and is not shown.
        final DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar1.set(Calendar.YEAR, year);
                myCalendar1.set(Calendar.MONTH, monthOfYear);
                myCalendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Two-digit day, month and year separated by slashes. Locale.US keeps the digits
                // ASCII.
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                // The formatted text is only shown; no code in this class reads startDate back.
                startDate.setText(sdf.format(myCalendar1.getTime()));

            }
        };


        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requireNonNull throws NullPointerException if the fragment has no context when
                // tapped. Month is zero-based in both Calendar and DatePickerDialog, so it passes
                // through unchanged.
                new DatePickerDialog(Objects.requireNonNull(getContext()), date1, myCalendar1.get(Calendar.YEAR), myCalendar1.get(Calendar.MONTH), myCalendar1.get(Calendar.DAY_OF_MONTH)).show();
                // Logs the calendar's whole field dump, taken before the picker returns, so it
                // shows the previous choice.
                Log.i("startdate", String.valueOf(myCalendar1));
            }
        });
        // Kept separate from myCalendar1 so each field remembers its own last pick.
        final Calendar myCalendar2 = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar2.set(Calendar.YEAR, year);
                myCalendar2.set(Calendar.MONTH, monthOfYear);
                myCalendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                // Same dd/MM/yy format as the start field.
                endDate.setText(sdf.format(myCalendar2.getTime()));

            }
        };

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(Objects.requireNonNull(getContext()), date2, myCalendar2.get(Calendar.YEAR), myCalendar2.get(Calendar.MONTH), myCalendar2.get(Calendar.DAY_OF_MONTH)).show();
                Log.i("enddate", String.valueOf(myCalendar2));
            }
        });


        // Summaries are read once, and the database is closed before any row is built.
        SoldaZaDatabase database = new SoldaZaDatabase(getContext());
        // The database is opened, read and closed within this block, and nothing else here holds
        // it open.
        database.openDatabase();

        SoldaZaDatabase.getPreference(getContext(), "end_date_view");
        // The array stays usable after close, as loadReport reads it afterwards.
        final JSONArray summary = database.getCustomerSummaries();
        database.close();
        // Logs the entire summary array at info level each time the view is created.
        Log.i("personal view", summary.toString());
        // Always runs once, and the expiry branch below runs it a second time after clearing the
        // rows.
        loadReport(summary);

        // For type "expiry" the list is cleared before loading again, so the header and rows are
        // not added twice. The print button is not clickable while this runs.
        if (SoldaZaDatabase.getPreference(getContext(), "type").equals("expiry")) {
            printReport.setClickable(false);
            reportLayout.removeAllViews();
            loadReport(summary);
            totalLayout.setVisibility(View.GONE);
            startDate.setVisibility(View.GONE);
            endDate.setVisibility(View.GONE);
            getReport.setVisibility(View.GONE);
            printReport.setClickable(true);

        }




        // Nothing here checks that loadReport has filled reportJson; that check falls to the JSON
        // getters and the catch at the end.
        printReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            try{
                // The receipt goes to the printer in pieces: the header, one piece per row, then
                // the totals and footer. Each piece is sent as soon as it is built.
                final StringBuilder printData1 = new StringBuilder();
                // The operator name from preferences forms the first centered line; requireNonNull
                // throws NullPointerException, which the JSONException catch does not handle.
                String operatorName = SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName");
                printData1.append(MainActivity.centerText(operatorName,true));
                printData1.append("\r\n");
                // 32 dashes make each separator line, and every separator in this receipt uses the
                // same count.
                for(int i=0;i<32;i++){
                    printData1.append("-");
                }
                printData1.append("\r\n");

                                // With no reportType (an empty summary leaves reportJson
                                // unfilled), this throws JSONException before anything reaches the
                                // printer.
                                if(reportJson.getString("reportType").equalsIgnoreCase("expiry")){
                                    // equalsIgnoreCase lets "EXPIRY" match as well. loadReport
                                    // only ever stores "expiry", so the daily and monthly titles
                                    // appear only if reportJson is replaced through its public
                                    // field.
                                    printData1.append(MainActivity.centerText("Expiry Report", false));
                                    printData1.append("\r\n");
                                }else if(reportJson.getString("reportType").equalsIgnoreCase("daily")){
                                    printData1.append(MainActivity.centerText("Daily Report", false));
                                    printData1.append("\r\n");
                                }
                                else if(reportJson.getString("reportType").equalsIgnoreCase("monthly")){
                                    printData1.append(MainActivity.centerText("Monthly Report", false));
                                    printData1.append("\r\n");
                                }


                // A 12-hour time with the AM/PM marker, then the day, month and four-digit year;
                // the default locale decides the marker's text.
                printData1.append(MainActivity.centerText(new SimpleDateFormat("hh:mm aaa dd-MM-yyyy",Locale.getDefault()).format(new Date()),false));
                printData1.append("\r\n");
                for (int i=0;i<32;i++){
                    printData1.append("-");
                }
                printData1.append("\r\n");
                // The header is sent before any row is read, so it prints even when the rows fail
                // later.
                MainActivity.printerThread.print(printData1.toString());
                // Deleting up to capacity empties the builder, because capacity is never below
                // length and delete clamps the end.
                printData1.delete(0,printData1.capacity());

                // The catch sits outside the loop. A bad row stops the rest of the receipt, while
                // the header and earlier rows are already printed.
                JSONArray reportArray = reportJson.getJSONArray("report");
                // Sums in float and prints with two decimals: rows of 125.5 and 100 give 225.5,
                // printed as "225.50".
                float totalsum=0;


                // Skipped expiry rows reach continue before anything is appended, so they leave no
                // blank line.
                for (int i = 0; i <reportArray.length(); i++) {

                    JSONObject reportObject = reportArray.getJSONObject(i);
                    // reportType is read again for every row; it holds the same value throughout,
                    // as nothing in the loop changes reportJson.
                    if (reportJson.getString("reportType").equalsIgnoreCase("expiry")) {
                        // Expiry rows print the customers shown on screen, those whose endDate
                        // equals "end_date_view": the name, then customer ID and phone. No total.
                        if (!reportObject.getString("endDate").equals(SoldaZaDatabase.getPreference(getContext(), "end_date_view")))
                            continue;
                        // A row missing Name, customerID or phone throws JSONException here,
                        // ending the receipt without totals or footer.
                        printData1.append(reportObject.getString("Name")).append("\r\n");
                        printData1.append(MainActivity.padRight(reportObject.getString("customerID"),reportObject.getString("phone")));
                    }else if(reportJson.getString("reportType").equalsIgnoreCase("daily")){
                        // Locale.ENGLISH keeps a dot as the decimal separator, so "125.5" prints
                        // as "125.50". The running sum is a float.
                        printData1.append(MainActivity.padRight(reportObject.getString("customerName"),String.format(Locale.ENGLISH, "%.2f",Float.parseFloat(reportObject.getString("collectedAmount")))));
                        // The amount is parsed twice, once for display and once for the sum. A
                        // value that isn't a number throws NumberFormatException, which the
                        // JSONException catch does not handle.
                        totalsum+=Float.parseFloat(reportObject.getString("collectedAmount"));
                    }else if(reportJson.getString("reportType").equalsIgnoreCase("monthly")){
                        // Monthly rows use the same name-and-amount layout and add to the same sum
                        // as daily rows.
                        printData1.append(MainActivity.padRight(reportObject.getString("customerName"),String.format(Locale.ENGLISH, "%.2f",Float.parseFloat(reportObject.getString("collectedAmount")))));
                        totalsum+=Float.parseFloat(reportObject.getString("collectedAmount"));
                    }
                    // Each row ends with its own line break before it is sent.
                    printData1.append("\r\n");
                    MainActivity.printerThread.print(printData1.toString());
                    printData1.delete(0,printData1.capacity());

                }
                    // The total line appears only for daily and monthly reports, the only types
                    // that add to totalsum.
                    if(reportJson.getString("reportType").equalsIgnoreCase("daily")||reportJson.getString("reportType").equalsIgnoreCase("monthly")){
                    // This separator sits above the Total line and the one after this block sits
                    // below it, so daily and monthly receipts frame the total between two
                    // separators.
                    for(int i=0;i<32;i++){
                        printData1.append("-");
                    }
                    printData1.append("\r\n");
                    // A totalsum of 0 prints as "0.00" when the report array is empty.
                    printData1.append(MainActivity.padRight("Total",String.format(Locale.ENGLISH, "%.2f",totalsum)));
                    printData1.append("\r\n");
                }

                for (int i=0;i<32;i++){
                    printData1.append("-");
                }
                printData1.append("\r\n");
                // The footer names the agent from the "agentName" preference, with "Generated By :
                // " on the left side of padRight.
                printData1.append(MainActivity.padRight("Generated By : ",SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"agentName")));
                printData1.append("\r\n");
                for (int i=0;i<32;i++){
                    printData1.append("-");
                }
                // Three blank lines follow "Thank You".
                printData1.append("\r\n").append(MainActivity.centerText("Thank You", false)).append("\r\n\r\n\r\n");
                // This last piece is sent without clearing the builder, as the builder is local to
                // this click and dropped afterwards.
                MainActivity.printerThread.print(printData1.toString());



            } catch (JSONException e) {
                // Reached after any JSON failure; pieces already sent stay printed, so a retry
                // prints the header again.
                e.printStackTrace();
                Toast.makeText(getContext(), "Try Again....", Toast.LENGTH_LONG).show();
            }





            }

        });



        return view;
    }

    /**
     * Adds one row to reportLayout with three columns: name, customer ID and phone. Each column
     * has zero width and weight 1 of a sum of 3, so the three share the width equally.
     */
    public final synchronized void addReportRow(String name, String customerId, final String phone, Boolean bold) {

        // Each call creates three new TextViews, so calling it again for the same customer shows a
        // duplicate row.
        TextView nameView = new TextView(getContext());
        TextView customerIdView = new TextView(getContext());
        TextView phoneView = new TextView(getContext());

        // getDimension returns pixels as a float and the cast truncates, so 10.5 becomes 10.
        nameView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding));



        customerIdView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding));

        // The phone column has no right padding, while the other two are padded on all sides.
        phoneView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                0,
                (int) getResources().getDimension(R.dimen.textViewPadding));

        // No layout params are set on the row, so reportLayout supplies its defaults when the row
        // is added.
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setWeightSum(3);

        nameView.setText(name);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // The name is centered while the other two columns use the same fixed gravity value.
        nameView.setGravity(Gravity.CENTER);

        customerIdView.setText(customerId);
        customerIdView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        customerIdView.setGravity(8388615);

        phoneView.setText(phone);
        // The listener captures the final phone argument, so each row dials its own number.
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header row passes the literal "phone", and this check keeps it from opening
                // the dialer. ACTION_DIAL only prefills the number; the user still places the
                // call.
                if (!phone.equals("phone")) {
                    Intent call = new Intent(
                            Intent.ACTION_DIAL, Uri.parse("tel:" + phone)
                    );
                    // Fragment.startActivity with null options; it needs the fragment attached to
                    // a host.
                    startActivity(call, null);
                }
            }
        });
        phoneView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        phoneView.setGravity(8388615);


        // bold must be non-null, since it is unboxed here.
        if (bold) {
            // BOLD keeps the current typeface family and only changes its style.
            nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
            customerIdView.setTypeface(customerIdView.getTypeface(), Typeface.BOLD);
            phoneView.setTypeface(phoneView.getTypeface(), Typeface.BOLD);
        }

        // Text color is black for both header and data rows; only the weight differs.
        nameView.setTextColor(Color.BLACK);
        customerIdView.setTextColor(Color.BLACK);
        phoneView.setTextColor(Color.BLACK);

        rowLayout.addView(nameView);
        rowLayout.addView(customerIdView);
        rowLayout.addView(phoneView);
        // The row is added last, after its columns, and appears below any existing rows.
        reportLayout.addView(rowLayout);
    }

    /**
     * An empty summary shows a toast and leaves reportJson untouched. Otherwise a header row is
     * added, then one row for each entry whose raw endDate string equals the "end_date_view"
     * preference exactly.
     */
    public final synchronized void loadReport(JSONArray summary) {
        // With entries present, a header is added even when no entry matches, so the table can
        // show a header alone.
        if(summary.length()>0) {
            addReportRow("Name", "CustomerId", "phone", true);

            // Each entry has its own try, so a bad entry is skipped and the loop continues, unlike
            // the print loop.
            for (int i = 0; i < summary.length(); i++) {

                try {
                    // getJSONObject throws for a non-object entry, which the catch below logs.
                    JSONObject summaryObject = summary.getJSONObject(i);
                    // Both formats use the device default locale. parse reads the leading
                    // yyyy-MM-dd and ignores the rest. The formatted date is not used further.
                    DateFormat s = new SimpleDateFormat("yyyy-MM-dd");
                    // Both formatters are rebuilt for every entry.
                    SimpleDateFormat s2 = new SimpleDateFormat("dd-MM-yyyy");
                    // Rows whose end date can't be parsed are skipped
                    String date = s2.format(s.parse(summaryObject.getString("endDate")));

                    // The match is on the stored string, not the parsed date, so the same day
                    // written in another format does not match.
                    if (summaryObject.getString("endDate").equals(SoldaZaDatabase.getPreference(getContext(), "end_date_view")))

                        addReportRow(summaryObject.getString("Name"), summaryObject.getString("customerID"), summaryObject.getString("phone"), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // reportJson receives the whole summary, including entries not shown, and is always
            // marked "expiry". Printing picks the shown entries by the same end-date match.
            try {
                // put replaces any earlier value, so the second call from onCreateView leaves one
                // report, not two.
                reportJson.put("report",summary);
                // Always set right after report, so both keys exist together once any summary was
                // non-empty.
                reportJson.put("reportType","expiry");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // reportJson keeps whatever it held before; on a fresh view that is an empty object.
            Toast.makeText(getContext(), "No records found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds nothing to the base onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
