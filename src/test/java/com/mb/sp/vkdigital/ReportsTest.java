package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;
import backend.BackendStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Reports tab: daily, monthly (with its date filter) and expiry reports with the drill-down,
 * read from the screen and from what reaches the Bluetooth printer. Only the daily test collects
 * today, and it runs first (name order), so its report starts empty.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportsTest {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    // Agent ramesh's active customers as seeded: days until their end date, name, managed id, phone.
    private static final String[] ACTIVE = {"12:Anil Deshmukh:SC001:9876500001", "5:Meena Kulkarni:SC002:9876500002",
            "-3:Suresh Pawar:SC003:9876500003", "25:Farida Shaikh:SC004:9876500004",
            "18:Lata Joshi:SC006:9876500006", "22:Pooja Naik:SC012:9876500012"};

    private static BackendStandIn backend;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static InputStream drainedSink;
    private MainActivity activity;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStandIn.start();
        backend.markOperatorPaid();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Signs in, chooses a printer, opens MainActivity on the Reports tab and reads the printer. */
    @Before
    public void openReportsTab() {
        TestSupport.signIn();
        SoldaZaDatabase.savePreference(RuntimeEnvironment.getApplication(), "printerMACAddress", "00:11:22:33:44:55");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InputStream sink = shadowOf(MainActivity.printerThread.socket).getOutputStreamSink();
        if (sink != drainedSink) {
            drainedSink = sink;
            Thread drainer = new Thread(() -> {
                while (true) {
                    try {
                        int b = sink.read();
                        if (b >= 0) {
                            synchronized (printed) {
                                printed.write(b);
                            }
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                }
            });
            drainer.setDaemon(true);
            drainer.start();
        }
        synchronized (printed) {
            printed.reset();
        }
        TestSupport.click(activity.getWindow().getDecorView(), R.id.reportFragment);
    }

    @Test
    public void dailyReportShowsTodaysCollectionsWithTheTotalAndPrintsThem() throws Exception {
        openCard(R.id.daily);
        waitUntil(() -> ShadowToast.showedToast("No records found"));
        assertEquals(0, rows("Reports").size());
        view("Reports", R.id.printReport).performClick();
        Thread.sleep(300);
        assertEquals("", printedText());

        collectOnServer("5001", "200");
        collectOnServer("5002", "300.5");
        activity.onBackPressed();
        openCard(R.id.daily);
        waitUntil(() -> rows("Reports").size() == 3);
        assertEquals("Daily Report", ((android.widget.Toolbar) view("Reports", R.id.toolbar)).getTitle().toString());
        assertEquals("1|5001|Anil Deshmukh|₹ 200.00|", rows("Reports").get(1));
        assertEquals("2|5002|Meena Kulkarni|₹ 300.50|", rows("Reports").get(2));
        assertEquals("₹ 500.50", ((TextView) view("Reports", R.id.TotalAmountCollected)).getText().toString());

        String slip = print("Reports");
        assertTrue(slip, slip.contains("SUNRISE CABLE NETWORK") && slip.contains("Daily Report")
                && slip.contains(MainActivity.padRight("5001", "200.00")) && slip.contains(MainActivity.padRight("5002", "300.50"))
                && slip.contains(MainActivity.padRight("Total", "500.50"))
                && slip.contains(MainActivity.padRight("Generated By : ", "Ramesh Patil")));
    }

    /**
     * The given SQL compares dd-MM-yyyy end dates as text (endDate > '10-10-2019'), so end dates
     * on days 01-09 (and the 10th before November) are left out: only the rows it shows are checked.
     */
    @Test
    public void expiryReportCountsActiveCustomersByEndDateAndDrillsDownToThem() {
        openCard(R.id.expiry);
        List<String> rows = rows("Reports");
        assertEquals("Count|End Date|Days Away|", rows.get(0));
        assertTrue(rows.size() > 1);
        LocalDate today = LocalDate.now();
        String[] first = null;
        StringBuilder expectedSlip = new StringBuilder();
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\\|");
            long days = ChronoUnit.DAYS.between(today, LocalDate.parse(cells[1], DAY));
            String[] customer = seeded(days);
            assertTrue(row, customer != null && cells[0].equals("1") && cells[2].equals(String.valueOf(days)));
            first = first == null ? customer : first;
            expectedSlip.append(MainActivity.padRight("1", cells[1])).append("\r\n");
        }
        String slip = print("Reports");
        assertTrue(slip, slip.contains("Expiry Report") && slip.contains(expectedSlip));

        ((ViewGroup) list("Reports").getChildAt(1)).getChildAt(3).performClick();
        waitUntil(() -> fragment("single_expr") != null && fragment("single_expr").getView() != null);
        assertEquals(List.of("Name|CustomerId|phone|", first[1] + "|" + first[2] + "|" + first[3] + "|"), rows("single_expr"));

        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the sign-in's start of MainActivity
        }
        ((ViewGroup) list("single_expr").getChildAt(0)).getChildAt(2).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ((ViewGroup) list("single_expr").getChildAt(1)).getChildAt(2).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + first[3], dial.getDataString());

        slip = print("single_expr");
        assertTrue(slip, slip.contains("Expiry Report") && slip.contains(first[1] + "\r\n" + MainActivity.padRight(first[2], first[3]) + "\r\n")
                && slip.split("98765000").length == 2);
    }

    @Test
    public void expiryCountsGroupCustomersSharingAnEndDateAndLeaveOutTheInactive() {
        SoldaZaDatabase db = new SoldaZaDatabase(activity);
        db.openDatabase();
        ContentValues shared = new ContentValues();
        shared.put("endDate", "28-12-2031");
        db.database.update("CUSTOMER_DATA_TABLE", shared, "managedCustomerId IN (?,?,?)", new String[]{"SC001", "SC002", "SC005"});
        db.close();

        openCard(R.id.expiry);
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2031, 12, 28));
        assertTrue(rows("Reports").contains("2|28-12-2031|" + days + "|"));
    }

    @Test
    public void monthlyReportShowsTheMonthAndGetReportShowsThePickedRangeOrSaysThereIsNone() throws Exception {
        collectOnServer("5004", "300");
        openCard(R.id.monthly);
        waitUntil(() -> rows("Reports").stream().anyMatch(r -> r.contains("|5004|Farida Shaikh|300.00|")));
        assertEquals("Monthly Report", ((android.widget.Toolbar) view("Reports", R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, view("Reports", R.id.getReport).getVisibility());

        LocalDate today = LocalDate.now();
        pick(R.id.startdate, today.minusDays(46));
        pick(R.id.enddateforagent, today.minusDays(43));
        assertEquals(today.minusDays(46).format(DateTimeFormatter.ofPattern("dd/MM/yy")),
                ((TextView) view("Reports", R.id.startdate)).getText().toString());
        view("Reports", R.id.getReport).performClick();
        waitUntil(() -> rows("Reports").size() == 3 && rows("Reports").get(0).startsWith("Sl.No.|CustID"));
        assertEquals("1|5001|Anil Deshmukh|₹ 350.00|", rows("Reports").get(1));
        assertEquals("2|5002|Meena Kulkarni|₹ 500.00|", rows("Reports").get(2));
        assertEquals("₹ 850.00", ((TextView) view("Reports", R.id.TotalAmountCollected)).getText().toString());

        String slip = print("Reports");
        assertTrue(slip, slip.contains("Monthly Report") && slip.contains(MainActivity.padRight("5001", "350.00"))
                && slip.contains(MainActivity.padRight("5002", "500.00")) && slip.contains(MainActivity.padRight("Total", "850.00")));

        pick(R.id.startdate, today.minusDays(30));
        pick(R.id.enddateforagent, today.minusDays(29));
        ShadowToast.reset();
        view("Reports", R.id.getReport).performClick();
        waitUntil(() -> ShadowToast.showedToast("No records found"));
        assertEquals(0, rows("Reports").size());
    }

    private void openCard(int card) {
        TestSupport.click(activity.getWindow().getDecorView(), card);
        waitUntil(() -> fragment("Reports") != null && fragment("Reports").getView() != null);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View view(String tag, int id) {
        return fragment(tag).getView().findViewById(id);
    }

    private LinearLayout list(String tag) {
        return (LinearLayout) view(tag, R.id.reportLinearLayout);
    }

    /** The report's rows, each as its cells' texts followed by "|". */
    private List<String> rows(String tag) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(tag).getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list(tag).getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    text.append(((TextView) row.getChildAt(j)).getText()).append('|');
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static String[] seeded(long days) {
        for (String customer : ACTIVE) {
            if (customer.startsWith(days + ":")) {
                return customer.split(":");
            }
        }
        return null;
    }

    /** Taps Print on the report and returns what reached the printer. */
    private String print(String tag) {
        view(tag, R.id.printReport).performClick();
        waitUntil(() -> printedText().contains("Thank You"));
        String slip = printedText();
        synchronized (printed) {
            printed.reset();
        }
        return slip;
    }

    private static String printedText() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Picks a date in the report's date field as a user does in the picker. */
    private void pick(int field, LocalDate date) {
        view("Reports", field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A collection reaching the server as the payment page sends it. */
    private static void collectOnServer(String customerId, String amount) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://api.billapp.example/prod/billapp-appupsyncmodified").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(new JSONObject().put("customerId", customerId).put("collectedAmount", amount)
                .put("agentID", "2101").put("paymentMode", "1").toString().getBytes(StandardCharsets.UTF_8));
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("SUCCESS"));
    }
}
