/*
 * Robolectric tests that drive the customer pages of the running MainActivity against a local test
 * backend and a captured printer, then check screens, toasts, alerts, printed text and the local
 * SoldaZaDatabase. Each test signs in, starts the activity, and reaches a page the way a user
 * would: through the Customers tab and a customer's row to the payment page, or through the report
 * tab to the complaint list. Helpers find pages by fragment tag and poll with waitUntil, because
 * network answers and fragment commits arrive asynchronously. Some tests stop and restart the
 * shared backend, or edit the database and preferences directly, to force failure paths.
 */
package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.alertMessage;
import static com.mb.sp.vkdigital.TestSupport.goOffline;
import static com.mb.sp.vkdigital.TestSupport.pickDate;
import static com.mb.sp.vkdigital.TestSupport.text;
import static com.mb.sp.vkdigital.TestSupport.volleyThreads;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.customer.view.CompListFragment;
import app.customer.view.Complaint;
import app.customer.view.ComplaintsFragment;
import app.customer.view.EditCustomerFragment;
import app.customer.view.PaymentCollectionFragment;
import app.customer.view.SetupBoxFragment;
import app.customer.view.StbDetailsFragment;
import app.soldaza.data.SoldaZaDatabase;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mb.sp.vkdigital.mainPageUI.DashboardFragment;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerPagesTest {

    /**
     * One backend serves every test in the class, so a test that stops it restarts it in a finally
     * block; otherwise every later test would lose its server.
     */
    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.paid();

    /**
     * A fresh printer per test, so text printed by one test never shows up in another test's
     * printer.text().
     */
    @Rule
    public final TestSupport.Printer printer = new TestSupport.Printer();

    /**
     * Set anew before each test; helpers read fragments and views through it.
     */
    private MainActivity main;

    @Before
    public void signInWithAPrinter() {
        // Signing in comes first because the activity started below expects a signed-in session.
        TestSupport.signIn();
        // The printer as Settings stores it; MainActivity connects to it and the socket shadow keeps what is printed.
        printer.choose();
        // The printer has to be chosen before this call, since MainActivity connects to it while
        // starting.
        main = TestSupport.startMain();
        // Capturing starts only after the activity is up, so printer.text() holds just what the
        // test itself triggers.
        printer.capture();
    }

    /** Customers tab, then a tap on the customer's row: the payment page, as the app opens it. */
    private View openPaymentPage(String managedId) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(R.id.dashboardFragment);
        // The wait needs three things at once: the dashboard bound to this activity, its adapter
        // set, and the customer loaded, because rowOf gives -1 until the list holds that managed
        // id.
        waitUntil(() -> DashboardFragment.activity == main && DashboardFragment.customerRecyclerView.getAdapter() != null
                && rowOf(managedId) >= 0);
        RecyclerView list = DashboardFragment.customerRecyclerView;
        int row = rowOf(managedId);
        // Scrolling makes the row get laid out; without it an off-screen row has no view holder to
        // click.
        list.scrollToPosition(row);
        // The view holder appears only after the next layout pass, so the test polls for it
        // instead of reading it straight away.
        waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return page("PaymentCollectionPage");
    }

    /**
     * Linear search of the dashboard's static customer list; it returns the first row whose
     * managedCustomerId matches, or -1 when there is none.
     */
    private static int rowOf(String managedId) {
        for (int i = 0; i < DashboardFragment.customers.size(); i++) {
            if (DashboardFragment.customers.get(i).managedCustomerId.equals(managedId)) {
                return i;
            }
        }
        return -1;
    }

    /** The newest page added under tag, once its view is up. */
    private View page(String tag) {
        // Polls until the fragment exists and its view is created, because a page committed from a
        // click may be added later than the click returns.
        waitUntil(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        // FragmentManager searches added fragments from the newest one back, so when two pages
        // share a tag the one just opened is returned.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static JSONObject localCustomer(String customerId) throws Exception {
        // A separate database handle reads what the app stored, so the assertions check saved rows
        // rather than what the screen shows.
        SoldaZaDatabase db = new SoldaZaDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        try {
            // The lookup returns a JSON array and only its first object is used; a missing
            // customer makes getJSONObject throw, and the finally block still closes the handle.
            return db.getCustomerById(customerId).getJSONObject(0);
        } finally {
            db.close();
        }
    }

    /**
     * Pack names in the order the rows sit in the layout, which lets tests compare whole lists
     * with Arrays.asList.
     */
    private static List<String> packs(View page, int listId) {
        List<String> names = new ArrayList<>();
        ViewGroup list = page.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // In each pack row, child 0 is the name's TextView.
            names.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    /** Taps the Add or Remove button of the pack's row. */
    private static void tapPack(View page, int listId, String name) {
        // Child 2 of the row is the Add or Remove button; a name that is absent gives indexOf -1,
        // getChildAt returns null, and the click throws a NullPointerException.
        ViewGroup list = page.findViewById(listId);
        ((ViewGroup) list.getChildAt(packs(page, listId).indexOf(name))).getChildAt(2).performClick();
    }

    private static void choose(View root, int spinnerId, int position) {
        ((Spinner) root.findViewById(spinnerId)).setSelection(position);
        // Spinner delivers its selection callback through the main looper, so idling it runs the
        // page's listener before the test asserts on its effects.
        ShadowLooper.idleMainLooper();
    }

    private View openModifyPacks(String managedId) {
        openPaymentPage(managedId).findViewById(R.id.customerModifyPacks).performClick();
        View page = page("ModifyPacksPage");
        // The test treats the apply button turning visible as the sign that the pack lists are
        // filled; reading them before that would see empty layouts.
        waitUntil(() -> page.findViewById(R.id.applyPacksButton).getVisibility() == View.VISIBLE);
        return page;
    }

    private Fragment newest() {
        List<Fragment> added = main.getSupportFragmentManager().getFragments();
        // The last fragment the manager lists; tests compare it with an earlier value to spot
        // navigation. An empty list would make get(-1) throw.
        return added.get(added.size() - 1);
    }

    @Test
    public void editCustomerSavesOnTheServerAndRefreshesTheDatabaseAndTheRow() throws Exception {
        // SC004 is the managed id in the list; 5004 is the customerId the local database keys the
        // same customer by.
        openPaymentPage("SC004").findViewById(R.id.edit).performClick();
        View edit = page("edit customer");
        assertEquals("Farida Shaikh", text(edit, R.id.addCustomerName));
        assertEquals("9876500004", text(edit, R.id.addCustomerPhone));
        assertEquals("Shop 7, Station Road", text(edit, R.id.addCustomerAddress));
        Spinner areas = edit.findViewById(R.id.area_spinner);
        // Four area entries are expected; position 2 chosen below stores "Market Yard" and status
        // position 1 stores "Suspend", as the checks further down show.
        assertEquals(4, areas.getCount());
        assertEquals("Station Road", areas.getSelectedItem());
        assertEquals("Active", ((Spinner) edit.findViewById(R.id.cust_status)).getSelectedItem());

        TestSupport.type(edit, R.id.addCustomerName, "Farida Shaikh Khan");
        TestSupport.type(edit, R.id.addCustomerAddress, "Shop 9, Station Road");
        choose(edit, R.id.area_spinner, 2);
        choose(edit, R.id.cust_status, 1);
        edit.findViewById(R.id.signUpButton).performClick();
        // The bottom bar is visible again once the page has left the edit form; while the form is
        // open it stays GONE, as the validation test shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());

        // The dashboard row's status changes only after the server answers and the list reloads,
        // so the test waits for it before reading the database.
        waitUntil(() -> "Suspend".equals(DashboardFragment.customers.get(rowOf("SC004")).status));
        JSONObject stored = localCustomer("5004");
        assertEquals("Farida Shaikh Khan", stored.getString("customerName"));
        assertEquals("Shop 9, Station Road", stored.getString("address"));
        assertEquals("Market Yard", stored.getString("area"));
        assertEquals("", stored.getString("endDate"));
        // The dashboard keeps the name in lower case, so the row shows "farida shaikh khan" while
        // the database keeps the typed capitals.
        assertEquals("farida shaikh khan", DashboardFragment.customers.get(rowOf("SC004")).name);

        // the row tapped again opens the edit page with the new address
        RecyclerView list = DashboardFragment.customerRecyclerView;
        list.findViewHolderForAdapterPosition(rowOf("SC004")).itemView.performClick();
        page("PaymentCollectionPage").findViewById(R.id.edit).performClick();
        // The first edit page stays in the manager, so the new one is ready when two
        // EditCustomerFragment instances exist; page() then returns the newer one.
        waitUntil(() -> main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EditCustomerFragment).count() == 2);
        assertEquals("Shop 9, Station Road", text(page("edit customer"), R.id.addCustomerAddress));
    }

    @Test
    public void editCustomerNeedsNameValidPhoneAndAddress() throws Exception {
        openPaymentPage("SC006").findViewById(R.id.edit).performClick();
        View edit = page("edit customer");
        // A name of one space, an empty address and a five-digit phone each fail their own check,
        // and every failing field gets its error set in the same tap.
        TestSupport.type(edit, R.id.addCustomerName, " ");
        TestSupport.type(edit, R.id.addCustomerAddress, "");
        TestSupport.type(edit, R.id.addCustomerPhone, "12345");
        edit.findViewById(R.id.signUpButton).performClick();
        assertEquals("Enter valid Contact Number", String.valueOf(((EditText) edit.findViewById(R.id.addCustomerPhone)).getError()));
        assertEquals("CustomerName is mandatory", String.valueOf(((EditText) edit.findViewById(R.id.addCustomerName)).getError()));
        assertEquals("Address is mandatory", String.valueOf(((EditText) edit.findViewById(R.id.addCustomerAddress)).getError()));
        // A bottom bar still GONE means the form did not close, and the unchanged database name
        // shows nothing was saved.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());
        assertEquals("Lata Joshi", localCustomer("5006").getString("customerName"));

        // only the phone is wrong: nothing is sent either
        TestSupport.type(edit, R.id.addCustomerName, "Lata Joshi Rao");
        TestSupport.type(edit, R.id.addCustomerAddress, "Lane 3");
        edit.findViewById(R.id.signUpButton).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());

        // a customer the server no longer knows: its refusal is shown
        EditCustomerFragment page = (EditCustomerFragment) main.getSupportFragmentManager().findFragmentByTag("edit customer");
        // The stored customer JSON is copied through toString and given customerId "9999", so the
        // next save is sent for a customer the backend does not know.
        page.customer = new JSONObject(page.customer.toString()).put("customerId", "9999");
        TestSupport.type(edit, R.id.addCustomerPhone, "9876500006");
        edit.findViewById(R.id.signUpButton).performClick();
        waitUntil(() -> "Unknown customer or missing details".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Lata Joshi", localCustomer("5006").getString("customerName"));
    }

    @Test
    public void offlineTheCustomerPagesGoBackToThePaymentPage() {
        View payment = openPaymentPage("SC001");
        // With no connection, both the edit card and the complaints card open a new payment page
        // on top instead of their own page.
        goOffline();
        for (int card : new int[] {R.id.edit, R.id.customerComplaintsButton}) {
            // The fragment on top before each tap, so the wait can tell that a new
            // PaymentCollectionFragment was pushed and not the old one seen again.
            Fragment before = newest();
            payment.findViewById(card).performClick();
            waitUntil(() -> newest() != before && newest() instanceof PaymentCollectionFragment);
            assertEquals("Connect to internet and try again...", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void modifyPacksListsMovesPrintsAndAppliesOnTheServer() throws Exception {
        View page = openModifyPacks("SC001");
        assertEquals(Arrays.asList("FTA Basic", "Family Value Bouquet"), packs(page, R.id.activePacksLinearLayout));
        assertEquals(Arrays.asList("FTA Plus"), packs(page, R.id.basePacksLinearLayout));
        assertEquals(Arrays.asList("Movies and Music", "Infotainment Bouquet", "City Regional Bouquet", "City Sports Bouquet",
                "Local Channel Pack", "Devotional Pack"), packs(page, R.id.bouquetPacksLinearLayout));
        assertEquals(Arrays.asList("Sports One", "Movies Gold", "Kids Fun", "News Prime"), packs(page, R.id.singleChannelsLinearLayout));

        // The single-channel button shows its card and hides the base-pack card; choosing pack
        // type 1 below then swaps to the bouquet card and hides the base-pack button.
        page.findViewById(R.id.singleChannelsButton).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.singleChannelsCardView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.basePacksCardView).getVisibility());
        choose(page, R.id.pack_type, 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.bouquetPacksCardView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.singleChannelsCardView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.basePacksButton).getVisibility());

        // The lower-case query still matches "Movies and Music" and "Movies Gold", so the search
        // ignores case, and it filters the bouquet and single-channel lists together.
        TestSupport.type(page, R.id.searchBarEditText2, "movies");
        assertEquals(Arrays.asList("Movies and Music"), packs(page, R.id.bouquetPacksLinearLayout));
        assertEquals(Arrays.asList("Movies Gold"), packs(page, R.id.singleChannelsLinearLayout));
        // Adding from the single-channel list and removing from the active list change the active
        // list in place: FTA Basic and Family Value Bouquet become FTA Basic and Movies Gold.
        tapPack(page, R.id.singleChannelsLinearLayout, "Movies Gold");
        tapPack(page, R.id.activePacksLinearLayout, "Family Value Bouquet");
        assertEquals(Arrays.asList("FTA Basic", "Movies Gold"), packs(page, R.id.activePacksLinearLayout));

        // The month argument counts from zero, so (2030, 7, 15) picks 15 August 2030, shown as
        // "15/08/30".
        pickDate(page.findViewById(R.id.startdate), 2030, 7, 15);
        assertEquals("15/08/30", text(page, R.id.startdate));
        // With this duration, the end date checked after applying, 15-11-2030, lies three months
        // after the start picked above.
        choose(page, R.id.duration_spinner, 2);

        page.findViewById(R.id.printPacksButton).performClick();
        // "Thank You" closes the printed slip, so waiting for it means the whole report has
        // arrived before its contents are checked.
        waitUntil(() -> printer.text().contains("Thank You"));
        // The total line is built with MainActivity.padRight, so the check follows that helper's
        // spacing instead of a hand-written string.
        assertTrue(printer.text(), printer.text().contains("Channel Report") && printer.text().contains("Movies Gold")
                && printer.text().contains(MainActivity.padRight("Total", "167.56")));

        Fragment before = newest();
        page.findViewById(R.id.applyPacksButton).performClick();
        waitUntil(() -> newest() != before && newest() instanceof PaymentCollectionFragment);
        assertEquals("Packs updated.", ShadowToast.getTextOfLatestToast());
        // The database is updated only after the server's reply, so the test polls; exceptions
        // from reading a row that is not ready count as not yet.
        waitUntil(() -> {
            try {
                JSONObject customer = localCustomer("5001");
                return customer.getString("baseBillAmount").equals("142.00") && customer.getString("endDate").equals("15-11-2030");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void applyNeedsAStartDateEditPermissionAndABasePack() {
        View page = openModifyPacks("SC006");
        Fragment before = newest();
        page.findViewById(R.id.applyPacksButton).performClick();
        // The first refusal comes from the missing start date, shown as the field's error before
        // any other check is reached.
        assertEquals("You Must select start Date", String.valueOf(((EditText) page.findViewById(R.id.startdate)).getError()));

        pickDate(page.findViewById(R.id.startdate), 2030, 0, 1);
        // Removing all three active packs and adding only Kids Fun leaves no base pack, which
        // gives the next refusal.
        for (String name : Arrays.asList("FTA Basic", "Local Channel Pack", "Devotional Pack")) {
            tapPack(page, R.id.activePacksLinearLayout, name);
        }
        tapPack(page, R.id.singleChannelsLinearLayout, "Kids Fun");
        page.findViewById(R.id.applyPacksButton).performClick();
        assertEquals("At least one base pack is needed", ShadowToast.getTextOfLatestToast());

        // Adding this bouquet gets past the base-pack check, and turning off the editPermission
        // preference then makes the permission alert the refusal.
        tapPack(page, R.id.bouquetPacksLinearLayout, "City Sports Bouquet");
        SoldaZaDatabase.savePreference(main, "editPermission", "false");
        page.findViewById(R.id.applyPacksButton).performClick();
        assertEquals("You Don't have Permission to Modify the Pack.", alertMessage());
        // Two seconds of main-looper time let any delayed navigation run; the same fragment still
        // on top shows the page did not move.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(before, newest());
    }

    @Test
    public void anInactiveBoxWarnsAndIsNotApplied() {
        View page = openModifyPacks("SC005");
        // The warning appears as soon as the page opens for SC005, before any tap.
        assertEquals("InActive SetupBox Cannot be Modified.", alertMessage());
        assertEquals(Arrays.asList("FTA Basic"), packs(page, R.id.activePacksLinearLayout));
        pickDate(page.findViewById(R.id.startdate), 2030, 0, 1);
        page.findViewById(R.id.applyPacksButton).performClick();
        assertEquals("Only Active Users Pack Can be Modified.", alertMessage());
    }

    @Test
    public void aStaleSingleBoxRecordOfAMultiBoxCustomerIsRefusedAndGoesToTheMainView() {
        // The UPDATE gives customer 5002's local row the numbers of a single box, so the app
        // treats a customer with several boxes as a single-box one.
        SoldaZaDatabase db = new SoldaZaDatabase(main);
        db.openDatabase();
        db.database.execSQL("UPDATE CUSTOMER_DATA_TABLE SET stbNumber = ?, vcNumber = ?, stb_ID = ? WHERE customerId = ?",
                new Object[] {"STB10002", "VC20002", "7002", "5002"});
        db.close();
        View page = openModifyPacks("SC002");
        // Flag "S" is the value this path stores; the box-list path below stores "M" instead.
        assertEquals("S", SoldaZaDatabase.getPreference(main, "flag"));
        pickDate(page.findViewById(R.id.startdate), 2030, 0, 1);
        page.findViewById(R.id.applyPacksButton).performClick();
        // The refusal arrives after a server round trip, so the toast is polled; the bottom bar
        // visible afterwards shows the app went back to the main view.
        waitUntil(() -> "Customer has more than 1 stb".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());
    }

    @Test
    public void setTopBoxesOfACustomerAreListedAndATapModifiesThatBox() {
        // For SC002, the modify card opens the "check_stb" box list instead of the pack page,
        // because the customer has more than one box.
        openPaymentPage("SC002").findViewById(R.id.customerModifyPacks).performClick();
        View boxes = page("check_stb");
        assertEquals("SC002", text(boxes, R.id.customerIDTextView));
        RecyclerView list = boxes.findViewById(R.id.transactionHistoryRecyclerView);
        waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(2, list.getAdapter().getItemCount());
        // The box rows reuse the complaint row layout, so each value appears in a text view whose
        // id names another field: STB number, VC number, date five days from today, amount.
        assertEquals("STB10003", text(second, R.id.customerNameTextView));
        assertEquals("VC20003", text(second, R.id.customerEndDateTextView));
        assertEquals(LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(second, R.id.paymentAmountTextView));
        assertEquals("153.4", text(second, R.id.customerIDTextView));

        second.performClick();
        View page = page("ModifyPacksPage");
        // Tapping a box stores its stbId and flag "M" in preferences before the pack page loads
        // that box's packs.
        assertEquals("7003", SoldaZaDatabase.getPreference(main, "stbId"));
        assertEquals("M", SoldaZaDatabase.getPreference(main, "flag"));
        waitUntil(() -> packs(page, R.id.activePacksLinearLayout).equals(Arrays.asList("FTA Basic")));
    }

    private View stbHistory(String managedId) {
        // The printVisitedSlip card opens the box history page under tag "stb".
        openPaymentPage(managedId).findViewById(R.id.printVisitedSlip).performClick();
        RecyclerView list = page("stb").findViewById(R.id.stb_recyclerView);
        waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        // Returned as a View; callers cast it back to RecyclerView.
        return list;
    }

    @Test
    public void setTopBoxHistoryIsListedWithDatesAndStatusColours() {
        RecyclerView list = (RecyclerView) stbHistory("SC002");
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 holds the most recently started box.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("STB10003", text(newest, R.id.customerNameTextView));
        assertEquals("VC20003", text(newest, R.id.customerIDTextView));
        String started = LocalDate.now().minusDays(90).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // Both times are dated 90 days back; the first text view shows 12:00 AM and the second
        // 10:00 AM.
        assertEquals("12:00 AM " + started, text(newest, R.id.customerAddressTextView));
        assertEquals("10:00 AM " + started, text(newest, R.id.customerEndDateTextView));
        TextView status = newest.findViewById(R.id.complaintstatus);
        assertEquals("Active", status.getText().toString());
        // "Active" status is drawn in green, rgb(1, 120, 17).
        assertEquals(Color.rgb(1, 120, 17), status.getCurrentTextColor());
    }

    @Test
    public void aRegisteredComplaintIsPrintedAndGoesBackToThePaymentPage() {
        openPaymentPage("SC001").findViewById(R.id.customerComplaintsButton).performClick();
        View page = page("ComplaintsPage");
        // Complaint type 1 prints as "No Signal" on the slip, as the check below shows.
        choose(page, R.id.complaintTypeSpinner, 1);
        TestSupport.type(page, R.id.complaintDetails, "No picture since evening");
        Fragment before = newest();
        page.findViewById(R.id.raiseComplaintButton).performClick();
        waitUntil(() -> newest() != before && newest() instanceof PaymentCollectionFragment);
        // showedToast looks through every toast shown, so the check holds even if another toast
        // came after this one.
        assertTrue(ShadowToast.showedToast("Complaint Registered Successfully"));
        waitUntil(() -> printer.text().contains("Thank You"));
        assertTrue(printer.text(), printer.text().contains("Register Complaint")
                && printer.text().contains("Customer ID   : SC001") && printer.text().contains("Complaint Type : No Signal")
                && printer.text().contains("No picture since evening") && printer.text().contains("Agent Name : Ramesh Patil"));
    }

    @Test
    public void aComplaintTheServerRefusesSaysSo() {
        // SC012 is the customer whose complaint the backend refuses.
        openPaymentPage("SC012").findViewById(R.id.customerComplaintsButton).performClick();
        View page = page("ComplaintsPage");
        // Spins until the current second is at most half over, so the two taps that follow happen
        // within one wall-clock second.
        while (Instant.now().toEpochMilli() % 1000 > 500) {
            Thread.yield();
        }
        page.findViewById(R.id.raiseComplaintButton).performClick();
        page.findViewById(R.id.raiseComplaintButton).performClick();
        waitUntil(() -> ShadowToast.showedToast("Failed to register complaint. Please try again."));
    }

    @Test
    public void assignedComplaintsAreListedAndTheirStatusUpdated() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(R.id.reportFragment);
        // The report page's COMP button is polled for, because the tab switch creates its view
        // later.
        waitUntil(() -> main.findViewById(R.id.COMP) != null);
        main.findViewById(R.id.COMP).performClick();
        View other = complaintCard("Lata Joshi");
        // Lata Joshi's card is drawn in blue, rgb(0, 0, 255), apart from the green REGISTERED card
        // checked next.
        assertEquals(Color.rgb(0, 0, 255), ((TextView) other.findViewById(R.id.complaintstatus)).getCurrentTextColor());
        // Kept so the wait further down can tell when a new complaint list has replaced this one.
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("comp_list");
        View card = complaintCard("Suresh Pawar");
        TextView status = card.findViewById(R.id.complaintstatus);
        assertEquals("REGISTERED", status.getText().toString());
        assertEquals(Color.rgb(1, 120, 17), status.getCurrentTextColor());
        String filed = LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // The filing time, 11:30 AM, is shown with a date two days back.
        assertEquals("11:30 AM " + filed, text(card, R.id.customerEndDateTextView));

        card.performClick();
        // The card opens a dialog; ShadowDialog returns the one most recently shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("CMP ID       : CMP1001", ((TextView) dialog.findViewById(R.id.comp_id)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.comp_type)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.ct_message)).setText("Cable replaced");
        dialog.findViewById(R.id.raiseComplaintButton).performClick();
        // The second tap comes while the update is still pending, so the app refuses it with the
        // processing alert instead of opening a dialog.
        other.performClick();
        assertEquals("Your Recent Submitted Data is Processing.Try Again", alertMessage());

        // A successful update reloads the list as a new comp_list fragment; complaintCard then
        // reads the card from the newer list.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("comp_list") != first);
        assertEquals("CLOSED", ((TextView) complaintCard("Suresh Pawar").findViewById(R.id.complaintstatus)).getText().toString());
    }

    @Test
    public void aFailedStatusUpdateSaysSoAndLeavesTheCardsOpen() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(R.id.reportFragment);
        waitUntil(() -> main.findViewById(R.id.COMP) != null);
        main.findViewById(R.id.COMP).performClick();
        complaintCard("Suresh Pawar").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the backend stopped, the status update fails and the failure toast is shown; the
        // finally block restarts it even if the wait fails.
        backend.stop();
        try {
            dialog.findViewById(R.id.raiseComplaintButton).performClick();
            waitUntil(() -> ShadowToast.showedToast("Request couldn't be processed. Please try after some time."));
        } finally {
            backend.start();
        }
        complaintCard("Lata Joshi").performClick();
        assertEquals("", alertMessage());
        // After the failure, another card opens a new dialog that has a comp_id field.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().findViewById(R.id.comp_id) != null);
    }

    /** What the system does when it recreates the activity: the pages come back through their empty constructors. */
    @Test
    public void pagesTheSystemRecreatesComeUpWithoutTheirCustomer() {
        // Each page is built through the FragmentFactory, which uses its no-argument constructor,
        // as the system does when it recreates the activity.
        for (Class<?> type : Arrays.asList(ComplaintsFragment.class, StbDetailsFragment.class, SetupBoxFragment.class)) {
            Fragment page = main.getSupportFragmentManager().getFragmentFactory().instantiate(main.getClassLoader(), type.getName());
            // commitNow creates the view at once, so the check on the next line needs no wait.
            main.getSupportFragmentManager().beginTransaction().add(R.id.main_activity_customer_fragment, page, "recreated").commitNow();
            assertTrue(page.getView() != null);
        }
        // A complaint raised on a page that has no customer must not crash; the test passes as
        // long as the second of idling below throws nothing.
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ComplaintsFragment)
                .findFirst().get().getView().findViewById(R.id.raiseComplaintButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Leaving a page before its failing request answers: the answer finds no context to show a toast in. */
    @Test
    public void pagesLeftBeforeTheirRequestFailsDoNotCrash() throws Exception {
        View payment = openPaymentPage("SC002");
        backend.stop();
        try {
            payment.findViewById(R.id.customerComplaintsButton).performClick();
            // Runs the pending commit at once so the ComplaintsPage fragment can be found on the
            // next line.
            main.getSupportFragmentManager().executePendingTransactions();
            main.getSupportFragmentManager().findFragmentByTag("ComplaintsPage").getView().findViewById(R.id.raiseComplaintButton).performClick();
            payment.findViewById(R.id.customerModifyPacks).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            // A real-time pause lets the requests to the stopped backend fail on their network
            // threads before the pages are removed.
            Thread.sleep(1000);
            for (String tag : new String[] {"ComplaintsPage", "check_stb"}) {
                // Both pages are removed synchronously, so their failure answers arrive after the
                // pages are gone.
                main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentByTag(tag)).commitNow();
            }
            // Idling delivers those answers on the main thread; the test passes if none of them
            // throws.
            ShadowLooper.idleMainLooper();
        } finally {
            backend.start();
        }
    }

    /** Each page's request queue ends its dispatcher threads once its request is done or its view is gone. */
    @Test
    public void pagesStopTheirRequestQueues() {
        View payment = openPaymentPage("SC002");
        // Baseline count of Volley threads, before any page opens its own queue.
        long before = volleyThreads();
        payment.findViewById(R.id.customerModifyPacks).performClick();
        RecyclerView boxes = page("check_stb").findViewById(R.id.transactionHistoryRecyclerView);
        // The box list is done once its adapter is set and the thread count has dropped back to
        // the baseline.
        waitUntil(() -> boxes.getAdapter() != null && volleyThreads() <= before);
        payment.findViewById(R.id.printVisitedSlip).performClick();
        RecyclerView history = page("stb").findViewById(R.id.stb_recyclerView);
        waitUntil(() -> history.getAdapter() != null && volleyThreads() <= before);
        payment.findViewById(R.id.customerComplaintsButton).performClick();
        page("ComplaintsPage");
        // The complaints page has sent no request yet, so its queue's threads are still running.
        assertTrue(volleyThreads() > before);
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentByTag("ComplaintsPage")).commitNow();
        // Removing the page must bring the count back to the baseline.
        waitUntil(() -> volleyThreads() <= before);
    }


    /** The card of the customer's complaint in the newest complaint list. */
    private View complaintCard(String name) {
        // Reads the newest comp_list page, so after a reload the card comes from the new list.
        RecyclerView list = page("comp_list").findViewById(R.id.complaintList_recyclerView);
        waitUntil(() -> list.getAdapter() != null);
        List<Complaint> complaints = ((CompListFragment.ComplaintAdapter) list.getAdapter()).complaints;
        int row = 0;
        // Searches the adapter's complaints by customer name; a name not in the list runs past the
        // end and throws IndexOutOfBoundsException, failing the test.
        while (!complaints.get(row).name.equals(name)) {
            row++;
        }
        // Copied into an effectively final local so the lambda below can use it.
        int at = row;
        list.scrollToPosition(at);
        waitUntil(() -> list.findViewHolderForAdapterPosition(at) != null);
        return list.findViewHolderForAdapterPosition(at).itemView;
    }
}
