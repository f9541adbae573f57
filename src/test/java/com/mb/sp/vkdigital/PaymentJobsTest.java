/*
 * Exercises the customer payment page end to end under Robolectric. It covers opening a customer
 * from the Customers tab, collecting an amount, storing it in the local database, and printing
 * slips. It also covers the gateway and SMS notices, the last bill, transaction history, and the
 * other cards on the page. Each test signs in with chosen preferences, starts MainActivity,
 * switches to the Customers tab, and then taps a customer row to get that customer's payment page
 * view. Slips are read from a printer rule that captures the socket's bytes, and stored state is
 * read back through SoldaZaDatabase by customer id. The 2000dp-tall screen qualifier lets the list
 * lay out more rows at once.
 */
package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.CustomerListJobsTest.column;
import static com.mb.sp.vkdigital.CustomerListJobsTest.row;
import static com.mb.sp.vkdigital.CustomerListJobsTest.settle;
import static com.mb.sp.vkdigital.TestSupport.alertMessage;
import static com.mb.sp.vkdigital.TestSupport.click;
import static com.mb.sp.vkdigital.TestSupport.type;
import static com.mb.sp.vkdigital.TestSupport.volleyThreads;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.customer.view.PaymentCollectionFragment;
import app.customer.view.EditCustomerFragment;
import app.customer.view.ModifyPacksFragment;
import app.customer.view.TransactionHistoryFragment;
import app.soldaza.data.SoldaZaDatabase;

import java.util.List;


import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The payment page, collection, last bill and transaction history, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PaymentJobsTest {

    /**
     * One backend serves the whole class. Tests that stop it restart it in finally.
     */
    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.paid();

    @Rule
    public final TestSupport.Printer printer = new TestSupport.Printer();

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** Signs in with a paired printer (the socket's bytes are collected) and sets these preferences. */
    private void signIn(String... prefs) {
        TestSupport.signIn();
        printer.choose();
        // Preferences come as name and value pairs, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last name. For example, ("GSTINPreference",
        // "true") saves one preference.
        for (int i = 0; i < prefs.length; i += 2) SoldaZaDatabase.savePreference(app, prefs[i], prefs[i + 1]);
    }

    /** Starts MainActivity and opens the Customers tab. */
    private void startMain() {
        main = TestSupport.startMain();
        printer.capture();
        // Clicking the bottom-bar item by id switches to the Customers tab, and settle lets the
        // list load.
        main.findViewById(R.id.dashboardFragment).performClick();
        settle();
    }

    private void openCustomers(String... prefs) {
        signIn(prefs);
        startMain();
    }

    /** Taps the customer's row and returns the payment page it opens. */
    private View page(String name) {
        // The row is found by name, and the payment fragment's customerName is then matched
        // ignoring case, so callers pass lower-case names.
        row(main, name).performClick();
        settle();
        View page = null;
        // Every fragment is scanned because earlier payment pages can remain in the manager. The
        // last match wins, which is the one added most recently, and null is returned when none
        // matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PaymentCollectionFragment && ((PaymentCollectionFragment) f).customer.optString("customerName").equalsIgnoreCase(name)) {
                page = f.getView();
            }
        }
        return page;
    }

    /** Waits for a whole slip with this title and returns it. */
    private String slip(String title) {
        // A slip counts as complete once its title is present and the text ends with three CRLFs.
        // The whole captured text is returned, including any earlier slips.
        waitUntil(() -> printer.text().contains(title) && printer.text().endsWith("\r\n\r\n\r\n"));
        return printer.text();
    }

    /** The value printed after a caption, e.g. "Amount Paid :" -> "500.00" (the last one printed). */
    private static String value(String slip, String caption) {
        // The last occurrence is used so the newest slip's value is read. For example, "Amount
        // Paid : 500.00\r\n" with the caption "Amount Paid :" gives " 500.00", trimmed to
        // "500.00". A caption that was never printed gives null.
        int at = slip.lastIndexOf(caption);
        return at < 0 ? null : slip.substring(at + caption.length(), slip.indexOf("\r\n", at)).trim();
    }

    private JSONObject stored(String customerId) {
        SoldaZaDatabase db = new SoldaZaDatabase(app);
        db.openDatabase();
        // optJSONObject(0) yields null when no row has that id, instead of throwing.
        JSONObject customer = db.getCustomerById(customerId).optJSONObject(0);
        db.close();
        return customer;
    }

    /**
     * Holds the network info saved when going offline, so online(true) can put the same object
     * back.
     */
    private static NetworkInfo network;

    private static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline saves the current info first, and going online reuses it. Calling
        // online(true) before any online(false) would set null, which means offline.
        network = online ? network : cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }


    /**
     * Maps a page view back to its fragment by identity. It returns null when no fragment owns
     * that view.
     */
    private PaymentCollectionFragment fragmentOf(View page) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() == page) return (PaymentCollectionFragment) f;
        }
        return null;
    }

    /**
     * getFragments lists fragments in the order they were added, so the last element is the newest
     * page. An empty list would throw.
     */
    private Fragment top() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void paymentPageShowsTheStoredCustomerRefreshedFromTheServerWithMoreOrLessDetails() throws Exception {
        signIn();
        SoldaZaDatabase db = new SoldaZaDatabase(app);
        db.openDatabase();
        // Gives customer 5004 a stale payable so the test can watch the server's refresh replace
        // it.
        db.updateCustomerPayment(new JSONObject().put("customerId", "5004").put("totalPayableAmount", "999.00")
                .put("amountCollected", "0").put("lastCollectedAmount", "0").put("endDate", "Expiry Date"));
        // the stored bill is last month's, so this month's base amount is shown; this month's (5006) shows none
        int month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
        // Stores last month for 5004, wrapping January to 12, and this month for 5006. For
        // example, in March 5004 gets 2 and 5006 gets 3.
        db.database.execSQL("UPDATE CUSTOMER_DATA_TABLE SET monthId = ? WHERE customerId = ?", new Object[] {String.valueOf(month == 1 ? 12 : month - 1), "5004"});
        db.database.execSQL("UPDATE CUSTOMER_DATA_TABLE SET monthId = ? WHERE customerId = ?", new Object[] {String.valueOf(month), "5006"});
        db.close();
        startMain();
        // The end date is read before the page opens, so the test can check later that the refresh
        // leaves it unchanged.
        String endDate = stored("5004").getString("endDate");
        View page = page("farida shaikh");
        assertEquals("Farida Shaikh", ((TextView) page.findViewById(R.id.customerNameTextView)).getText().toString());
        assertEquals("SC004", ((TextView) page.findViewById(R.id.customerIDTextView)).getText().toString());
        assertEquals("STB10005", ((TextView) page.findViewById(R.id.stbIdTextView)).getText().toString());
        assertEquals("VC20005", ((TextView) page.findViewById(R.id.vcIdTextView)).getText().toString());
        // The page shows the stored dd-MM-yyyy date reformatted as day, full month name and year.
        assertEquals(new java.text.SimpleDateFormat("dd-MMMM-yyyy").format(new java.text.SimpleDateFormat("dd-MM-yyyy").parse(endDate)),
                ((TextView) page.findViewById(R.id.customerEndDate)).getText().toString());
        assertEquals("999.00", ((EditText) page.findViewById(R.id.customerCollectAmount)).getText().toString());
        assertEquals("9876500004", ((EditText) page.findViewById(R.id.customerMobileNumber)).getText().toString());
        // the server's figures replace the stale ones in the database and in the list
        waitUntil(() -> stored("5004").optString("totalPayableAmount").equals("271.40"));
        assertEquals(endDate, stored("5004").getString("endDate"));
        // Going back shows the list again, and its row must now carry the refreshed amount.
        main.onBackPressed();
        assertTrue(column(main, R.id.paymentAmountTextView).contains("₹ 271.40"));

        TextView more = page.findViewById(R.id.click_here);
        // The toggle switches the caption text, the details visibility and the arrow, and a second
        // tap reverses all three.
        more.performClick();
        assertEquals("click for less details", more.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tran_details).getVisibility());
        assertEquals("₹ 230.00", ((TextView) page.findViewById(R.id.customerBaseBillAmount)).getText().toString());
        assertEquals(R.drawable.up, Shadows.shadowOf(((ImageView) page.findViewById(R.id.type_arrow)).getDrawable()).getCreatedFromResId());
        more.performClick();
        assertEquals("click for more details", more.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tran_details).getVisibility());

        main.onBackPressed();
        // Customer 5006's stored bill is this month's, so the page shows no base amount.
        assertEquals("", ((TextView) page("lata joshi").findViewById(R.id.customerBaseBillAmount)).getText().toString());
    }

    @Test
    public void collectionIsStoredListedPrintedPushedToTheGatewayAndTexted() throws Exception {
        openCustomers("GSTINPreference", "true", "endDatePreference", "true", "operatorSendSMS", "Y");
        // This baseline is taken before the collection, and every request thread it starts must
        // end up back at this count.
        long workers = volleyThreads();
        View page = page("anil deshmukh");
        ((Spinner) page.findViewById(R.id.paymentMethodSpinner)).setSelection(2);
        page.findViewById(R.id.startdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 picks the first month.
        picker.updateDate(2027, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("2027-01-31", ((TextView) page.findViewById(R.id.startdate)).getText().toString());
        assertEquals("361.22", ((EditText) page.findViewById(R.id.customerCollectAmount)).getText().toString());

        click(page, R.id.collectionButton);
        waitUntil(() -> alertMessage().equals("Amount Received : ₹ 361.22"));
        // After collection the stored payable is "0.0", and the picked end date is stored as
        // dd-MM-yyyy while the page and slip show yyyy-MM-dd.
        assertEquals("0.0", stored("5001").getString("totalPayableAmount"));
        assertEquals("31-01-2027", stored("5001").getString("endDate"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());
        View row = row(main, "anil deshmukh");
        assertEquals("₹ 0.00", ((TextView) row.findViewById(R.id.paymentAmountTextView)).getText().toString());
        assertEquals("31-01-2027", ((TextView) row.findViewById(R.id.customerEndDateTextView)).getText().toString());
        // The icon, the background and the green ID text together mark the row as paid.
        assertEquals(R.drawable.greenclruser, Shadows.shadowOf(((ImageView) row.findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.paid, Shadows.shadowOf(row.findViewById(R.id.cust_list).getBackground()).getCreatedFromResId());
        assertEquals(Color.rgb(1, 120, 17), ((TextView) row.findViewById(R.id.customerIDTextView)).getCurrentTextColor());

        String slip = slip("Receipt");
        assertEquals("27ABCDE1234F1Z5", value(slip, "GSTIN :"));
        assertEquals("2027-01-31", value(slip, "EndDate :"));
        assertEquals("361.22", value(slip, "Amount Paid :"));
        assertEquals("0.00", value(slip, "Due Amount :"));

        // The gateway push and the SMS go out separately in the background, so both are polled.
        // The gateway entry is matched by customer number and amount.
        waitUntil(() -> backend.smsNumbers().contains("9876500001") && backend.gatewayPayments().stream()
                .anyMatch(p -> p.optString("customer_number").equals("AGR5001") && p.optString("amount").equals("361.22")));
        // Finds this customer's message by the index of the number in the list of SMS numbers.
        String sms = backend.smsMessages().get(backend.smsNumbers().indexOf("9876500001"));
        assertEquals("Dear Anil Deshmukh Thanks for the payment of Rs.361.22 Your outstanding balance is Rs.0.0\nSunrise Cable Network", sms);
        // the queues of the page, the collection and the gateway, and the SMS path's dispatchers, all stop
        waitUntil(() -> volleyThreads() <= workers);

        // the server keeps it with the picked method: it heads the customer's history
        click(page("anil deshmukh"), R.id.customerTransactionsDetails);
        RecyclerView history = main.getSupportFragmentManager().findFragmentByTag("TransactionHistoryPage").getView()
                .findViewById(R.id.transactionHistoryRecyclerView);
        // Two entries are expected, with the new collection at index 0.
        waitUntil(() -> history.getChildCount() == 2);
        assertEquals("₹ 361.22", ((TextView) history.getChildAt(0).findViewById(R.id.transactionAmountTextView)).getText().toString());
        assertEquals("UPI", ((TextView) history.getChildAt(0).findViewById(R.id.modeOfPaymentTextView)).getText().toString());
    }

    @Test
    public void withoutAPickedDateTheSlipPrintsTheOldEndDateAndASecondCollectionWithin59SecondsIsRefused() throws Exception {
        openCustomers("GSTINPreference", "false", "endDatePreference", "true");
        // This is the stored end date before collecting. Without a picked date it must stay the
        // same.
        String endDate = stored("5003").getString("endDate");
        View page = page("suresh pawar");
        String shown = ((TextView) page.findViewById(R.id.customerEndDate)).getText().toString();
        type(page, R.id.customerCollectAmount, "100");
        click(page, R.id.collectionButton);
        waitUntil(() -> alertMessage().equals("Amount Received : ₹ 100.00"));
        String slip = slip("Receipt");
        // The slip's end date is the text shown on the page, in the page's own format.
        assertEquals(shown, value(slip, "EndDate :"));
        // With GSTIN off, the caption is never printed, so value() returns null.
        assertNull(value(slip, "GSTIN :"));
        assertEquals(endDate, stored("5003").getString("endDate"));
        // The slip's due amount is what remains payable after the 100 collected.
        assertEquals("524.64", value(slip, "Due Amount :"));

        // The payable is saved after the first collection to prove that the refused second one
        // leaves it unchanged.
        String due = stored("5003").getString("totalPayableAmount");
        page = page("suresh pawar");
        type(page, R.id.customerCollectAmount, "50");
        click(page, R.id.collectionButton);
        // A second collection for the same customer soon after the first is refused with this
        // message, and nothing is stored.
        waitUntil(() -> alertMessage().startsWith("You have successfully collected just few minutes back"));
        assertEquals(due, stored("5003").getString("totalPayableAmount"));
    }

    @Test
    public void collectChecksAmountAndPhoneAndAFailedTransactionShowsItsDialog() throws Exception {
        openCustomers();
        View page = page("lata joshi");
        // Each row lists an amount, a phone number, the expected amount error and the expected
        // phone error, with null meaning no error. A thousands comma is refused, a lone dot gets
        // its own message, and a comma or dot inside the phone number is refused.
        String[][] refused = {{"", "9876500006", "Enter a valid amount", null}, {"1,000", "9876500006", "Enter a valid amount", null},
                {".", "9876500006", "Enter Valid Amoumt", null}, {"10", "98765,00006", null, "Enter a valid phone number"},
                {"10", "98765.00006", null, "Enter a valid phone number"}};
        EditText amount = page.findViewById(R.id.customerCollectAmount);
        EditText phone = page.findViewById(R.id.customerMobileNumber);
        for (String[] input : refused) {
            // Errors are cleared first so that each check sees only the error for this row's
            // input.
            amount.setError(null);
            phone.setError(null);
            amount.setText(input[0]);
            phone.setText(input[1]);
            click(page, R.id.collectionButton);
            assertEquals(input[2], amount.getError() == null ? null : amount.getError().toString());
            assertEquals(input[3], phone.getError() == null ? null : phone.getError().toString());
            // The button stays visible, so a refused input leaves the page ready for another
            // attempt.
            assertEquals(View.VISIBLE, page.findViewById(R.id.collectionButton).getVisibility());
        }
        // a stored month that is not a number: nothing incomplete is sent
        PaymentCollectionFragment fragment = fragmentOf(page);
        // Waiting for the base amount ensures the page's customer details have loaded before the
        // test alters them.
        waitUntil(() -> fragment.baseBillAmount != null);
        String monthId = fragment.customerDetails.getString("monthId");
        // An empty monthId must produce the error dialog without storing anything.
        fragment.customerDetails.put("monthId", "");
        amount.setText("10");
        phone.setText("9876500006");
        click(page, R.id.collectionButton);
        assertEquals("Error.. Please Try Again!!!!", alertMessage());
        assertEquals(View.VISIBLE, page.findViewById(R.id.collectionButton).getVisibility());
        // Two seconds of main-looper time let anything posted run, so an unchanged payable proves
        // nothing was stored.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("269.70", stored("5006").getString("totalPayableAmount"));
        // monthId is restored so the next attempt starts from a complete record.
        fragment.customerDetails.put("monthId", monthId);

        // An amount of 0 passes the input checks, but the transaction fails and the stored payable
        // stays the same.
        amount.setText("0");
        phone.setText("9876500006");
        click(page, R.id.collectionButton);
        waitUntil(() -> alertMessage().equals("Your Transaction Failed"));
        assertEquals("269.70", stored("5006").getString("totalPayableAmount"));
    }

    @Test
    public void offlineAndANetworkErrorEachShowTheirDialog() {
        openCustomers();
        View page = page("pooja naik");
        // With no active network, the page refuses before making any request.
        online(false);
        click(page, R.id.collectionButton);
        assertEquals("Please Check Your Internet Connection", alertMessage());
        online(true);

        page = page("pooja naik");
        // With the backend down, the request fails with a network error and shows a different
        // dialog from the offline case.
        backend.stop();
        try {
            click(page, R.id.collectionButton);
            waitUntil(() -> alertMessage().equals("Your Recent Transaction Failed"));
        } finally {
            backend.start();
        }
        // Neither failure changed the stored payable.
        assertEquals("153.40", stored("5012").optString("totalPayableAmount"));
    }

    @Test
    public void cardsOpenTheirPagesAndEditNeedsPermission() {
        openCustomers("editPermission", "false");
        View page = page("farida shaikh");
        // With editPermission false, the edit card must refuse and add no fragment.
        click(page, R.id.edit);
        assertEquals("You Don't have Permission to Edit the Customer.", alertMessage());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("edit customer"));
        SoldaZaDatabase.savePreference(app, "editPermission", "true");
        // Lists each card next to the fragment tag it adds, in matching order.
        int[] cards = {R.id.edit, R.id.customerTransactionsDetails, R.id.customerComplaintsButton, R.id.printVisitedSlip, R.id.customerModifyPacks};
        String[] tags = {"edit customer", "TransactionHistoryPage", "ComplaintsPage", "stb", "ModifyPacksPage"};
        for (int i = 0; i < cards.length; i++) {
            click(page, cards[i]);
            assertNotNull(tags[i], main.getSupportFragmentManager().findFragmentByTag(tags[i]));
        }
        // After the box card runs for this customer, flag "S" and that box id are stored. A
        // customer with several boxes stores "M" and gets the box list first.
        assertEquals("S", SoldaZaDatabase.getPreference(app, "flag"));
        assertEquals("7005", SoldaZaDatabase.getPreference(app, "stbId"));

        // several boxes: the box list comes first
        MainActivity.showMainView();
        click(page("meena kulkarni"), R.id.customerModifyPacks);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("check_stb"));
        assertEquals("M", SoldaZaDatabase.getPreference(app, "flag"));
    }

    @Test
    public void lastBillIsFetchedAndPrinted() {
        openCustomers("invoice", "true", "GSTINPreference", "true");
        // The last bill comes from the server and is printed with invoice and GSTIN lines, because
        // both preferences are on.
        click(page("meena kulkarni"), R.id.printlastbill);
        String slip = slip("Last Bill");
        assertEquals("INV000002", value(slip, "invoice :"));
        assertEquals("27ABCDE1234F1Z5", value(slip, "GSTIN :"));
        // Captions include their padding spaces and must match exactly.
        assertEquals("T80002", value(slip, "Receipt No    :"));
        assertEquals("SC002", value(slip, "Customer ID   :"));
        assertEquals("500.00", value(slip, "Amount Paid :"));
        assertEquals("0.00", value(slip, "Due Amount :"));
    }

    @Test
    public void transactionHistoryListsTheCollectionsWithModeLabelsAndPrintsThem() {
        openCustomers();
        click(page("meena kulkarni"), R.id.customerTransactionsDetails);
        View history = main.getSupportFragmentManager().findFragmentByTag("TransactionHistoryPage").getView();
        RecyclerView list = history.findViewById(R.id.transactionHistoryRecyclerView);
        waitUntil(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("T80002", ((TextView) row.findViewById(R.id.transactionIdTextView)).getText().toString());
        assertEquals("UPI", ((TextView) row.findViewById(R.id.modeOfPaymentTextView)).getText().toString());
        assertEquals("Mobile Collection", ((TextView) row.findViewById(R.id.transactionTypeTextView)).getText().toString());
        assertEquals("₹ 500.00", ((TextView) row.findViewById(R.id.transactionAmountTextView)).getText().toString());

        click(history, R.id.printTransactionsButton);
        String slip = slip("Payment History");
        assertEquals("T80002", value(slip, "T_ID :"));
        // split with a limit of -1 keeps every part, so the part count minus one is the number of
        // titles. For example, "a Payment History b" gives 2 parts, which means 1 title.
        assertEquals(1, slip.split("Payment History", -1).length - 1);
        assertEquals("Mobile Collection", value(slip, "T_Type :"));
        assertTrue(slip, slip.contains("Transaction Amount :"));
    }

    @Test
    public void emptyHistoryOrOfflineGoBackToThePaymentPage() throws Exception {
        openCustomers();
        View page = page("lata joshi");
        click(page, R.id.customerTransactionsDetails);
        // With no transactions, the history page closes itself and a payment page is back on top.
        waitUntil(() -> top() instanceof PaymentCollectionFragment);
        assertEquals("No Transaction to display...", ShadowToast.getTextOfLatestToast());
        // The page on top belongs to the same customer.
        assertEquals("5006", ((PaymentCollectionFragment) top()).customer.getString("customerId"));

        online(false);
        // The view is taken from top() because the page shown now may be a new instance.
        click(top().getView(), R.id.customerTransactionsDetails);
        waitUntil(() -> top() instanceof PaymentCollectionFragment);
        assertEquals("Connect to internet and try again...", ShadowToast.getTextOfLatestToast());
        online(true);
    }

    @Test
    public void theCustomerPagesSurviveTheActivityBeingRecreated() {
        signIn();
        // An ActivityController is built directly here, instead of using startMain, so that the
        // same activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.dashboardFragment).performClick();
        settle();
        View page = page("meena kulkarni");
        // Opening edit and history on one customer and Modify Packs on another leaves several
        // customer pages in the manager.
        for (int card : new int[] {R.id.edit, R.id.customerTransactionsDetails}) click(page, card);
        MainActivity.showMainView();
        click(page("farida shaikh"), R.id.customerModifyPacks);
        // Recreation replaces the activity instance, and the restored fragment manager must still
        // hold all four page types.
        controller.recreate();
        main = controller.get();
        settle();
        List<Class<?>> pages = new java.util.ArrayList<>();
        // Only classes are compared, because the instances are new after recreation.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) pages.add(f.getClass());
        assertTrue(pages.toString(), pages.containsAll(java.util.Arrays.asList(PaymentCollectionFragment.class,
                EditCustomerFragment.class, TransactionHistoryFragment.class, ModifyPacksFragment.class)));
    }
}
