/*
 * Drives the customer list screen and the add-customer form under Robolectric, with a 2000dp
 * screen height so the RecyclerView lays out every customer as a child at once. Helpers open the
 * Customers tab, advance the main looper by 100 ms, and read one view's text across the laid-out
 * rows; tests then change the area spinner, search box, voice result, SearchView, filter dialog
 * and form fields and compare those columns or stored rows. One test binds CustomerListAdapter
 * directly to see how a reused holder shows a second record.
 */
package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.click;
import static com.mb.sp.vkdigital.TestSupport.pref;
import static com.mb.sp.vkdigital.TestSupport.type;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.customer.view.CustomerListAdapter;
import app.soldaza.core.common.customer.CustomerRecord;
import app.soldaza.data.SoldaZaDatabase;

import com.mb.sp.vkdigital.mainPageUI.DashboardFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The customer list (DashboardFragment) and adding a customer, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CustomerListJobsTest {

    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.paid();

    /**
     * Application context used for the database helper and for the adapter test's parent view.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Signs ramesh in, starts MainActivity and opens the Customers tab. */
    static MainActivity openCustomers() {
        MainActivity main = TestSupport.openMain();
        // The tab click posts its work, so settle must follow before the list is read.
        main.findViewById(R.id.dashboardFragment).performClick();
        settle();
        return main;
    }

    static void settle() {
        // Moves the main looper clock forward 100 ms, running anything posted or delayed within
        // that window.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static List<View> rows(Activity main) {
        // Settles first so pending adapter changes are laid out; only attached children are read,
        // which is why the class asks for a tall screen.
        settle();
        RecyclerView list = main.findViewById(R.id.customerList_recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> column(Activity main, int id) {
        List<String> texts = new ArrayList<>();
        // Every row must have a TextView with this id, or the cast or getText fails.
        for (View row : rows(main)) texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    static View row(Activity main, String name) {
        for (View row : rows(main)) {
            // Matches the exact shown text, which the list gives in lower case.
            if (((TextView) row.findViewById(R.id.customerNameTextView)).getText().toString().equals(name)) return row;
        }
        // The failure lists every shown name, which helps spot case or spelling mismatches.
        throw new AssertionError("no row " + name + " in " + column(main, R.id.customerNameTextView));
    }

    @Test
    public void listShowsTheAgentsCustomersAndTheAreaSearchVoiceAndSearchViewNarrowIt() {
        MainActivity main = openCustomers();
        List<String> names = column(main, R.id.customerNameTextView);
        // The unfiltered list shows one row per row of the customers table.
        assertEquals(TestSupport.count("customers"), names.size());
        assertTrue(names.containsAll(Arrays.asList("anil deshmukh", "vijay more", "pooja naik")));
        // sortByPreference "endDate" orders by the stored dd-MM-yyyy text
        List<String> endDates = column(main, R.id.customerEndDateTextView);
        // Natural String order on dd-MM-yyyy text compares the day digits first, so this checks
        // text order, not calendar order.
        List<String> sorted = new ArrayList<>(endDates);
        sorted.sort(null);
        assertEquals(sorted, endDates);
        // every seeded customer owes: a red icon, the unpaid background and a red id
        View owing = row(main, "pooja naik");
        // getCreatedFromResId reports which drawable resource each view was given.
        assertEquals(R.drawable.redclruser, Shadows.shadowOf(((ImageView) owing.findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.un_paid, Shadows.shadowOf(owing.findViewById(R.id.cust_list).getBackground()).getCreatedFromResId());
        assertEquals(Color.rgb(255, 0, 0), ((TextView) owing.findViewById(R.id.customerIDTextView)).getCurrentTextColor());

        Spinner areas = main.findViewById(R.id.area_spinner);
        // Selects by label; if the label is missing the selection stays put and the later asserts
        // fail.
        for (int i = 0; i < areas.getCount(); i++) {
            if (areas.getItemAtPosition(i).equals("Station Road")) areas.setSelection(i);
        }
        settle();
        List<String> inArea = column(main, R.id.customerNameTextView);
        // Sorted before comparing, as this checks membership and not the list's order.
        inArea.sort(null);
        assertEquals(Arrays.asList("farida shaikh", "suresh pawar"), inArea);
        // The area choice is saved in the "area" preference.
        assertEquals("Station Road", pref("area"));

        EditText searchBox = main.findViewById(R.id.searchBarEditText);
        // The search text narrows the rows already limited to Station Road.
        searchBox.setText("far");
        assertEquals(Arrays.asList("farida shaikh"), column(main, R.id.customerNameTextView));

        // The mic starts speech recognition for a result.
        main.findViewById(R.id.micImageView).performClick();
        Intent asked = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Of the two candidates the first, "pawar", fills the search box and filters the rows.
        Shadows.shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("pawar", "power"))));
        assertEquals("pawar", searchBox.getText().toString());
        assertEquals(Arrays.asList("suresh pawar"), column(main, R.id.customerNameTextView));

        // Clearing the search box first leaves only the SearchView query filtering.
        searchBox.setText("");
        ((SearchView) main.findViewById(R.id.search)).setQuery("shaikh", false);
        assertEquals(Arrays.asList("farida shaikh"), column(main, R.id.customerNameTextView));
    }

    @Test
    public void filterDialogSavesItsSwitchesAndOrderAndReloadsTheList() {
        MainActivity main = openCustomers();
        main.findViewById(R.id.image_view_filter).performClick();
        // The filter dialog's views are reached through the last dialog Robolectric saw shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Switch paid = dialog.findViewById(R.id.paidCustomerPreference);
        Switch unpaid = dialog.findViewById(R.id.unpaidCustomerPreference);
        Switch all = dialog.findViewById(R.id.allCustomerPreference);
        // All customers is the starting choice.
        assertTrue(all.isChecked());

        // the switch turned on stays on, and the others go off with their preferences
        paid.performClick();
        // Checked states and the saved preference strings move together.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(paid.isChecked(), unpaid.isChecked(), all.isChecked()));
        assertEquals(Arrays.asList("true", "false", "false"),
                Arrays.asList(pref("paidCustomerPreference"), pref("unpaidCustomerPreference"), pref("allCustomerPreference")));
        unpaid.performClick();
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(paid.isChecked(), unpaid.isChecked(), all.isChecked()));
        assertEquals(Arrays.asList("false", "true", "false"),
                Arrays.asList(pref("paidCustomerPreference"), pref("unpaidCustomerPreference"), pref("allCustomerPreference")));
        // Choosing due amount stores the sort column totalPayableAmount.
        dialog.findViewById(R.id.radio_dueAmount).performClick();
        assertEquals("totalPayableAmount", pref("sortByPreference"));

        // Submitting closes the dialog and reloads the list with the saved switches and order.
        dialog.findViewById(R.id.submit1).performClick();
        assertFalse(dialog.isShowing());
        // unpaid keeps the Active customers who owe, now ordered by due
        assertFalse(column(main, R.id.customerNameTextView).contains("vijay more"));
        // Amounts show a rupee sign and two decimals, in ascending order of due.
        assertEquals(Arrays.asList("₹ 153.40", "₹ 269.70", "₹ 271.40", "₹ 361.22", "₹ 429.52", "₹ 624.64"),
                column(main, R.id.paymentAmountTextView));
    }

    /**
     * Reads every spinner entry through its adapter, including ones not on screen.
     */
    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    @Test
    public void removingCustomersUnderTheUnpaidFilterTakesOutTheirOwnRowsAndKeepsTheAreaOrder() throws Exception {
        MainActivity main = openCustomers();
        main.findViewById(R.id.image_view_filter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the unpaid switch is set before submitting.
        dialog.findViewById(R.id.unpaidCustomerPreference).performClick();
        dialog.findViewById(R.id.submit1).performClick();
        List<String> shown = column(main, R.id.customerNameTextView);
        List<String> areas = items(main.findViewById(R.id.area_spinner));

        SoldaZaDatabase db = new SoldaZaDatabase(app);
        db.openDatabase();
        // Reads every stored customer so each shown name can be mapped back to its JSON object for
        // removeCustomer.
        JSONArray all = db.searchCustomers("All Areas", "", "customerId");
        db.close();
        // Removes the last shown customer, then the first; after each, the remaining names must
        // keep their order.
        for (String name : Arrays.asList(shown.get(shown.size() - 1), shown.get(0))) {
            for (int i = 0; i < all.length(); i++) {
                // The stored name is lower-cased to match the list's text.
                if (all.getJSONObject(i).getString("customerName").toLowerCase().equals(name)) {
                    DashboardFragment.removeCustomer(all.getJSONObject(i));
                }
            }
            shown.remove(name);
            assertEquals(shown, column(main, R.id.customerNameTextView));
        }
        // Removing customers leaves the area spinner's entries and their order unchanged.
        assertEquals(areas, items(main.findViewById(R.id.area_spinner)));
    }

    @Test
    public void changingTheAreaAfterASearchViewFilterShowsTheAreasCustomers() {
        MainActivity main = openCustomers();
        ((SearchView) main.findViewById(R.id.search)).setQuery("shaikh", false);
        // The SearchView query narrows the list to one row before the area changes.
        assertEquals(Arrays.asList("farida shaikh"), column(main, R.id.customerNameTextView));

        Spinner areas = main.findViewById(R.id.area_spinner);
        areas.setSelection(items(areas).indexOf("Station Road"));
        settle();
        // Picking an area after the query brings back both of its customers, so the area change is
        // not limited by the earlier query.
        List<String> inArea = column(main, R.id.customerNameTextView);
        inArea.sort(null);
        assertEquals(Arrays.asList("farida shaikh", "suresh pawar"), inArea);
    }

    @Test
    public void rowTapOpensThePaymentPageAndThePhoneIconDials() {
        MainActivity main = openCustomers();
        View row = row(main, "anil deshmukh");
        // Tapping the row itself, not a view inside it, opens the payment page.
        row.performClick();
        settle();
        // The customer fragment container is shown and the bottom navigation hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_customer_fragment).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PaymentCollectionPage") != null);
        TextView name = main.findViewById(R.id.main_activity_customer_fragment).findViewById(R.id.customerNameTextView);
        // The payment page shows the stored name in its original case, unlike the lower-case list.
        assertEquals("Anil Deshmukh", name.getText().toString());

        // The phone icon on the same row starts the dialer with a tel: URI of the customer's
        // number.
        row.findViewById(R.id.phone_pic).performClick();
        Intent dial = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876500001", dial.getDataString());
    }

    @Test
    public void addCustomerChecksTheFormThenTheServerAddsItAndTheDownSyncBringsItIn() {
        MainActivity main = openCustomers();
        main.findViewById(R.id.fab).performClick();
        settle();
        View form = main.findViewById(R.id.main_activity_customer_fragment);
        assertEquals(View.VISIBLE, form.getVisibility());
        // Only the phone is filled, so the name check and the phone check both fail.
        type(form, R.id.addCustomerPhone, "12345");
        click(form, R.id.signUpButton);
        assertEquals("CustomerName is mandatory", ((EditText) form.findViewById(R.id.addCustomerName)).getError().toString());
        // Both errors are set on one submit, so every field is checked rather than stopping at the
        // first.
        assertEquals("Enter valid Contact Number", ((EditText) form.findViewById(R.id.addCustomerPhone)).getError().toString());

        Spinner area = form.findViewById(R.id.area_spinner);
        // The form's own area spinner, separate from the list's, picks the area for the new
        // customer.
        for (int i = 0; i < area.getCount(); i++) {
            if (area.getItemAtPosition(i).equals("Market Yard")) area.setSelection(i);
        }
        settle();
        int[] fields = {R.id.addCustomerName, R.id.addCustomerId, R.id.addCustomerPhone, R.id.addCustomerAddress,
                R.id.addCustomerOpenBalance, R.id.addCustomerSTBNo, R.id.addCustomerVCNo, R.id.state, R.id.city};
        String[] values = {"Ganesh Kale", "SC101", "9876500101", "4 Market Yard", "250", "STB19001", "VC29001", "Maharashtra", "Pune"};
        // TestSupport.type fills each field in the same order as the ids.
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
        click(form, R.id.signUpButton);
        // Eight means the server accepted the customer and a later download stored it beside the
        // seven seeded ones.
        waitUntil(() -> TestSupport.count("customers") == 8);

        SoldaZaDatabase db = new SoldaZaDatabase(app);
        db.openDatabase();
        // Searching by area and managed ID finds exactly one match.
        JSONArray found = db.searchCustomers("Market Yard", "SC101", "customerId");
        db.close();
        assertEquals(1, found.length());
        assertEquals("Ganesh Kale", found.optJSONObject(0).optString("customerName"));
        // The opening balance is stored as previousPendingAmount.
        assertEquals(250, found.optJSONObject(0).optDouble("previousPendingAmount"), 0);
        // After success the form closes and the bottom navigation returns.
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());
    }

    @Test
    public void aRecycledCardShowsItsOwnCustomersPreferenceEndDateAndDetailsEvenWithABadAmount() {
        // The first record has no preference and a real end date; the second holds "null" text for
        // amount and end date and a GOLD preference.
        ArrayList<CustomerRecord> list = new ArrayList<>(Arrays.asList(
                new CustomerRecord("a", "SC1", "1", "x", "100", "01-01-2030", "9876500001", "VC1", "Active", "0", "", "0", "0", "0", "STB1"),
                new CustomerRecord("b", "SC2", "2", "y", "null", "null", "9876500002", "VC2", "Suspend", "0", "GOLD", "0", "0", "0", "STB2")));
        CustomerListAdapter adapter = new CustomerListAdapter(list);
        // One holder bound to both positions in turn checks that binding resets what the previous
        // record set.
        CustomerListAdapter.CustomerViewHolder card = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(card, 0);
        // The top layout stays hidden for an empty preference.
        assertEquals(View.GONE, card.topLayout.getVisibility());
        adapter.onBindViewHolder(card, 1);
        assertEquals(View.VISIBLE, card.topLayout.getVisibility());
        assertEquals(View.VISIBLE, card.bottomLayout.getVisibility());
        assertEquals("GOLD", card.prefText.getText().toString());
        // The text "null" shows as empty for both end date and amount, with no exception from the
        // bad amount.
        assertEquals("", card.endDateText.getText().toString());
        assertEquals("", card.amountText.getText().toString());
        assertEquals("9876500002", card.phoneText.getText().toString());
        assertEquals("Suspend", card.statusText.getText().toString());
    }

    @Test
    public void addCustomerRefusesAnInvalidPhoneAndShowsTheServersRefusal() {
        MainActivity main = openCustomers();
        main.findViewById(R.id.fab).performClick();
        settle();
        View form = main.findViewById(R.id.main_activity_customer_fragment);
        int[] fields = {R.id.addCustomerName, R.id.addCustomerId, R.id.addCustomerPhone, R.id.addCustomerAddress,
                R.id.addCustomerOpenBalance, R.id.addCustomerSTBNo, R.id.addCustomerVCNo, R.id.state, R.id.city};
        // Valid except the phone; SC001 is already a seeded managed ID.
        String[] values = {"Ganesh Kale", "SC001", "12345", "4 Market Yard", "0", "STB19002", "VC29002", "Maharashtra", "Pune"};
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
        click(form, R.id.signUpButton);
        // The local phone check fires before any request.
        assertEquals("Enter valid Contact Number", ((EditText) form.findViewById(R.id.addCustomerPhone)).getError().toString());

        // With a valid phone the form reaches the server, which refuses the duplicate ID.
        type(form, R.id.addCustomerPhone, "9876500102");
        click(form, R.id.signUpButton);
        waitUntil(() -> "Customer ID already exists".equals(ShadowToast.getTextOfLatestToast()));
        // The form stays open after the refusal.
        assertEquals(View.VISIBLE, form.getVisibility());
    }
}
