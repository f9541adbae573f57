/*
 * Shows the customers of one area in a RecyclerView and keeps that list in step with database
 * queries, an in-memory search and updates pushed from other screens. onCreateView loads the area
 * list and a first query, then wires a filter dialog, an area spinner, a text field that
 * re-queries on every edit, a SearchView that filters the loaded rows, a speech button that fills
 * the text field and a button that opens the add-customer screen. Each query result is stored in
 * customerData as JSON rows and turned into CustomerRecord rows in customers by one paid/unpaid
 * rule. The static updaters and the row click listener then work on those shared fields, so they
 * depend on onCreateView having run first.
 */
package com.mb.sp.vkdigital.mainPageUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.soldaza.data.SoldaZaDatabase;
import app.customer.view.AddCustomerFragment;
import app.customer.view.CustomerListAdapter;
import app.soldaza.core.common.customer.CustomerRecord;
import app.customer.view.PaymentCollectionFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard list of customers for one area. The list, its adapter, the raw query result and the
 * area list are static so that the static updaters below and the static CustomerItemClickListener
 * can reach them without holding this fragment. The updaters find a customer in customerData
 * and write the row of customers that has the same customerId.
 */
public class DashboardFragment extends Fragment {

    /**
     * Set from getActivity() in onCreateView, so it refers to the host of the most recently built
     * dashboard. CustomerItemClickListener uses it for the input method service, the fragment
     * manager and startActivity for dialing, because that listener has no fragment of its own to
     * ask.
     */
    public static FragmentActivity activity; //main activity instance
    /**
     * Read by the spinner listener and the TextWatcher as the search text passed to
     * searchCustomers, and written by onActivityResult with the recognized speech.
     */
    public EditText searchEditText;
    public Spinner areaSpinner; //area list spinner
    /**
     * Normally shows customerAdapter. The SearchView filter swaps in a short-lived adapter, and
     * CustomerItemClickListener uses this view to map a clicked row view back to its adapter
     * position.
     */
    public static RecyclerView customerRecyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * JSON rows from the latest searchCustomers call, taken before the paid/unpaid rule, so it can
     * hold rows that customers does not show. Submit, the first load, the spinner listener and the
     * TextWatcher replace it. The updaters and the click listener search it by customerId, and
     * removeCustomer deletes from it.
     */
    public static JSONArray customerData;

    /**
     * Area name passed as the first argument to searchCustomers by the spinner listener and the
     * TextWatcher. It starts from the stored "area" preference and then follows the spinner
     * choice.
     */
    public String selectedArea;

    /**
     * Rows handed to CustomerListAdapter. The spinner and text handlers edit this list in place
     * and then send notices to customerAdapter, so those notices only match what is drawn while
     * the adapter holds this same list.
     */
    public static ArrayList<CustomerRecord> customers;
    public static CustomerListAdapter customerAdapter;
    /**
     * Backing list of areaAdapter. getAreas fills it in onCreateView, and removeCustomer and
     * updateCustomerStatus add an area to it. Its first element decides which area the first load
     * and the Submit reload query.
     */
    public static ArrayList<String> areas;
    /**
     * Wraps the areas list, so edits that the updaters make to areas appear in the spinner after
     * their notifyDataSetChanged call.
     */
    public static ArrayAdapter<String> areaAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here. areas, customerData, customers and customerAdapter are all set before
     * the spinner listener and TextWatcher are attached, because those listeners reconcile into
     * customers and notify customerAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View dashboardView = inflater.inflate(R.layout.fragment_dashboard, container, false);

       // Everything below sits in one try whose catch ignores the exception. If any step fails,
       // for example an empty areas list making areas.get(0) throw, all later wiring is skipped,
       // while the inflated view is still returned.
       try {
            activity = getActivity();

           //...............area spinner
            areaSpinner = dashboardView.findViewById(R.id.area_spinner);

           //...............recycler view customization
           customerRecyclerView = dashboardView.findViewById(R.id.customerList_recyclerView);
           // A LinearLayoutManager built with only a context lays the rows out vertically.
           layoutManager = new LinearLayoutManager(getContext());
           customerRecyclerView.setLayoutManager(layoutManager);

           //...............Sort , Add and Mic image view manage
           ImageView imageViewFilter = dashboardView.findViewById(R.id.image_view_filter);
           // Opens a dialog of filter switches and sort radios. Switch and radio changes are saved
           // to preferences as soon as they happen; only Submit re-runs the query and rebuilds the
           // list with them.
           imageViewFilter.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   if (getActivity() != null) {
                       try {
                           // Inflated with no parent because AlertDialog.setView supplies the
                           // container; layout parameters on the card's root are therefore not
                           // applied.
                           LayoutInflater inflaterDialog = LayoutInflater.from(getContext());
                           View customerListPage = inflaterDialog.inflate(R.layout.layout_card_customer_list, null);
                           // setCancelable(false) stops back presses and outside taps from closing
                           // the dialog, so it is closed through Submit, which also reloads the
                           // list.
                           final AlertDialog alertD = new AlertDialog.Builder(getContext()).create();
                           alertD.setView(customerListPage);
                           alertD.setCancelable(false);
                           alertD.show();

                           try {
                               final Button submit1 = (Button) customerListPage.findViewById(R.id.submit1);
                               submit1.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       // The toast and dismiss come first, so the dialog is
                                       // already closed if a later step of the reload throws.
                                       Toast.makeText(getContext(), "Submited Successfully", Toast.LENGTH_LONG).show();
                                       alertD.dismiss();
                                       // A new SoldaZaDatabase is opened for this reload and
                                       // closed once the queries have run, before any row is
                                       // converted.
                                       SoldaZaDatabase database = new SoldaZaDatabase(getContext());
                                       database.openDatabase();

                                       selectedArea = SoldaZaDatabase.getPreference(getContext(), "area");

                                       SoldaZaDatabase.getPreference(getContext(), "Area_Position");

                                       customerData = database.searchCustomers(selectedArea,"","managedCustomerId");
                                       String sortBy = SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"sortByPreference");
                                       // customerData keeps the result of this query: the rows of
                                       // areas.get(0) with empty search text, ordered by the
                                       // column key saved under sortByPreference, which the radio
                                       // group sets to endDate, totalPayableAmount or customerId.
                                       customerData = database.searchCustomers(areas.get(0),"",sortBy);

                                       database.close();
                                       Log.i("Dashboard Respond", customerData.toString());

                                       // A fresh ArrayAdapter over the shared areas list replaces
                                       // the spinner's adapter. Because areaAdapter now points at
                                       // it, later edits to areas by the updaters reach this
                                       // spinner.
                                       areaAdapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, areas);
                                       areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                       areaSpinner.setAdapter(areaAdapter);


                                       // Area_Position holds the spinner index as text, so a
                                       // stored "2" selects index 2. A value that is not a plain
                                       // integer makes parseInt throw NumberFormatException.
                                       int spinnerPosition = Integer.parseInt(SoldaZaDatabase.getPreference(getContext(),"Area_Position"));
                                       areaSpinner.setSelection(spinnerPosition);

                                       // customers is replaced by a new list here, and
                                       // customerAdapter by a new adapter over it below. From then
                                       // on the static updaters write to and notify these new
                                       // objects.
                                       customers = new ArrayList<>();

                                       for (int i = 0; i < customerData.length(); i++) {
                                           try {
                                               JSONObject data = customerData.getJSONObject(i);

                                               // Boolean.parseBoolean gives true only for the text
                                               // "true", ignoring case. Any other stored value, or
                                               // null, counts as off.
                                               boolean activeCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "statusCustomerPreference"));
                                               boolean PaidCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "paidCustomerPreference"));
                                               boolean unPaid = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "unpaidCustomerPreference"));
                                               boolean allCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "allCustomerPreference"));
                                               Log.i("active state", SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "statusCustomerPreference"));

                                               try {
                                                   // The row rule. When neither the paid nor the unpaid
                                                   // preference is exactly "true", rows are listed
                                                   // without further checks. Otherwise only rows whose
                                                   // status is "Active" qualify, split by
                                                   // totalPayableAmount. Example: with paid on, amounts
                                                   // "0", "-20" and "150" keep the first two; with
                                                   // unpaid on, only "150" is kept.
                                                   if (!SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "paidCustomerPreference").equals("true") &&
                                                           !SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "unpaidCustomerPreference").equals("true")) {
                                                       // Names and addresses are stored lowercased, and
                                                       // customerId, vcNumber and user_pref uppercased; the
                                                       // SearchView filter matches against these forms.
                                                       // getString throws JSONException for a missing key,
                                                       // and the empty catch below then skips that row
                                                       // without a log.
                                                       customers.add(new CustomerRecord(
                                                               data.getString("customerName").toLowerCase(),
                                                               data.getString("managedCustomerId"),
                                                               data.getString("customerId").toUpperCase(),
                                                               data.getString("address").toLowerCase(),
                                                               data.getString("totalPayableAmount"),
                                                               data.getString("endDate"),
                                                               data.getString("phone"),
                                                               data.getString("vcNumber").toUpperCase(),
                                                               data.getString("status"),
                                                               data.getString("amountCollected"),
                                                               data.getString("user_pref").toUpperCase(),
                                                               data.getString("previousPendingAmount"),
                                                               data.getString("baseBillAmount"),
                                                               data.getString("taxBillAmount"),
                                                               data.getString("stbNumber")));
                                                   } else {
                                                       // Once either amount switch is on, a row whose
                                                       // status is not exactly "Active" (case-sensitive) is
                                                       // left out, whatever its amount.
                                                       if (data.getString("status").equals("Active")) {
                                                           if (PaidCus) {
                                                               // Paid means nothing left to pay: totalPayableAmount
                                                               // parsed as a float is zero or below. An unparsable
                                                               // amount throws NumberFormatException, and the row
                                                               // is skipped by the empty catch.
                                                               if (Float.parseFloat(data.getString("totalPayableAmount")) <= 0) {
                                                                   customers.add(new CustomerRecord(
                                                                           data.getString("customerName").toLowerCase(),
                                                                           data.getString("managedCustomerId"),
                                                                           data.getString("customerId").toUpperCase(),
                                                                           data.getString("address").toLowerCase(),
                                                                           data.getString("totalPayableAmount"),
                                                                           data.getString("endDate"),
                                                                           data.getString("phone"),
                                                                           data.getString("vcNumber").toUpperCase(),
                                                                           data.getString("status"),
                                                                           data.getString("amountCollected"),
                                                                           data.getString("user_pref").toUpperCase(),
                                                                           data.getString("previousPendingAmount"),
                                                                           data.getString("baseBillAmount"),
                                                                           data.getString("taxBillAmount"),
                                                                           data.getString("stbNumber")));
                                                               }
                                                           }

                                                           // The paid and unpaid tests are separate ifs on
                                                           // disjoint ranges, zero or below versus above zero.
                                                           // A row is therefore added at most once, even if
                                                           // both preferences read true, and "NaN" fails both
                                                           // tests.
                                                           if (unPaid) {
                                                               if (Float.parseFloat(data.getString("totalPayableAmount")) > 0) {
                                                                   customers.add(new CustomerRecord(
                                                                           data.getString("customerName").toLowerCase(),
                                                                           data.getString("managedCustomerId"),
                                                                           data.getString("customerId").toUpperCase(),
                                                                           data.getString("address").toLowerCase(),
                                                                           data.getString("totalPayableAmount"),
                                                                           data.getString("endDate"),
                                                                           data.getString("phone"),
                                                                           data.getString("vcNumber").toUpperCase(),
                                                                           data.getString("status"),
                                                                           data.getString("amountCollected"),
                                                                           data.getString("user_pref").toUpperCase(),
                                                                           data.getString("previousPendingAmount"),
                                                                           data.getString("baseBillAmount"),
                                                                           data.getString("taxBillAmount"),
                                                                           data.getString("stbNumber")));
                                                               }

                                                           }
                                                       }
                                                   }
                                               } catch (Exception e) {

                                               }
                                           } catch (Exception e) {
                                               // Only a failure of getJSONObject reaches this
                                               // catch; failures while building a row are absorbed
                                               // by the inner catch.
                                               e.printStackTrace();
                                           }
                                       }
                                       // The adapter is built anew rather than notified, because
                                       // customers is itself a new list.
                                       customerAdapter = new CustomerListAdapter(customers);
                                       customerRecyclerView.setAdapter(customerAdapter);

                                   }
                               });


                               // The switches are looked up and restored inside the same inner try
                               // as the Submit wiring. If this part fails, the sort radios below
                               // are still wired, because that try ends before them.
                               final Switch statusCustomerPreference = (Switch) customerListPage.findViewById(R.id.statusCustomerPreference);
                               final Switch paidCustomerPreference = (Switch) customerListPage.findViewById(R.id.paidCustomerPreference);
                               final Switch unpaidCustomerPreference = (Switch) customerListPage.findViewById(R.id.unpaidCustomerPreference);
                               final Switch allCustomerPreference = (Switch) customerListPage.findViewById(R.id.allCustomerPreference);

                               // The checked states are restored before the listeners are
                               // attached, so restoring neither writes back to preferences nor
                               // sets off the mutual unchecking.
                               statusCustomerPreference.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "statusCustomerPreference")));
                               paidCustomerPreference.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "paidCustomerPreference")));
                               unpaidCustomerPreference.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "unpaidCustomerPreference")));
                               allCustomerPreference.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "allCustomerPreference")));

                               // Each toggle is written to preferences at once as "true" or
                               // "false", whether or not Submit is pressed afterwards.
                               statusCustomerPreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                   @Override
                                   public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                                       SoldaZaDatabase.savePreference(getContext(), "statusCustomerPreference", String.valueOf(isChecked));
                                   }
                               });


                               // Paid, unpaid and all exclude each other: turning one on
                               // unchecks the other two. setChecked(false) fires another switch's
                               // listener only if that switch was on, so the cascade stops after
                               // one step.
                               paidCustomerPreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                   @Override
                                   public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                                       // The preference is saved before the early return, so
                                       // switching off also stores "false".
                                       SoldaZaDatabase.savePreference(getContext(), "paidCustomerPreference", String.valueOf(isChecked));
                                       if (!isChecked) return;
                                       unpaidCustomerPreference.setChecked(false);
                                       allCustomerPreference.setChecked(false);
                                   }
                               });


                               unpaidCustomerPreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                   @Override
                                   public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                                       SoldaZaDatabase.savePreference(getContext(), "unpaidCustomerPreference", String.valueOf(isChecked));
                                       if (!isChecked) return;
                                       paidCustomerPreference.setChecked(false);
                                       allCustomerPreference.setChecked(false);
                                   }
                               });



                               allCustomerPreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                   @Override
                                   public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                                       SoldaZaDatabase.savePreference(getContext(), "allCustomerPreference", String.valueOf(isChecked));
                                       if (!isChecked) return;
                                       paidCustomerPreference.setChecked(false);
                                       unpaidCustomerPreference.setChecked(false);
                                   }
                               });

                           } catch (Exception ignored) {

                           }

                           // The three sort radios map to column keys that searchCustomers
                           // receives as its ordering argument.
                           RadioGroup orderByRadioGroup = (RadioGroup) customerListPage.findViewById(R.id.orderByRadioGroup);
                           final RadioButton radio_endDate = (RadioButton) customerListPage.findViewById(R.id.radio_endDate);
                           final RadioButton radio_dueAmount = (RadioButton) customerListPage.findViewById(R.id.radio_dueAmount);
                           final RadioButton radio_custNum = (RadioButton) customerListPage.findViewById(R.id.radio_custNum);

                           // Read once when the dialog opens. The equalsIgnoreCase tests below
                           // mean that a stored "ENDDATE" still checks the end-date radio.
                           String sortCustomerPreference = SoldaZaDatabase.getPreference(getContext(), "sortByPreference");


                           // The radio state is restored before the group listener is attached at
                           // the end, so restoring does not rewrite sortByPreference. A stored value
                           // other than the three below leaves no radio checked.
                           if (sortCustomerPreference.equalsIgnoreCase("endDate")) {
                               if (!radio_endDate.isChecked()) {
                                   radio_endDate.toggle();
                               }
                           } else if (sortCustomerPreference.equalsIgnoreCase("totalPayableAmount")) {
                               if (!radio_dueAmount.isChecked()) {
                                   radio_dueAmount.toggle();
                               }
                           } else if (sortCustomerPreference.equalsIgnoreCase("customerId")) {
                               if (!radio_custNum.isChecked()) {
                                   radio_custNum.toggle();
                               }
                           }


                           // The choice is only stored. It applies to the next searchCustomers
                           // call, made by Submit, a spinner change or an edit of the text field.
                           // A checked id outside the three cases stores nothing.
                           orderByRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                               @Override
                               public void onCheckedChanged(RadioGroup group, int checkedId) {
                                   switch (checkedId) {
                                       case R.id.radio_endDate:
                                           SoldaZaDatabase.savePreference(getContext(), "sortByPreference", "endDate");
                                           break;
                                       case R.id.radio_dueAmount:
                                           SoldaZaDatabase.savePreference(getContext(), "sortByPreference", "totalPayableAmount");
                                           break;
                                       case R.id.radio_custNum:
                                           SoldaZaDatabase.savePreference(getContext(), "sortByPreference", "customerId");
                                           break;
                                   }
                               }

                           });
                       } catch (Exception ignored) {
                       }

                   }
               }
           });

           /* Add Customer Page */
           FloatingActionButton fab = dashboardView.findViewById(R.id.fab);
           // Calls MainActivity.showCustomerView() before the transaction that puts
           // AddCustomerFragment into main_activity_customer_fragment under the tag "AddCustomer".
           fab.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   MainActivity.showCustomerView();
                   // Uses the static activity rather than getActivity(); requireNonNull throws if
                   // none was stored.
                   FragmentTransaction transaction = Objects.requireNonNull(activity).getSupportFragmentManager().beginTransaction();
                   // add() keeps any fragment already in that container and places the new one
                   // over it. addToBackStack is not called, so no back-stack entry is recorded.
                   transaction.add(R.id.main_activity_customer_fragment, new AddCustomerFragment(), "AddCustomer");
                   transaction.commit();
               }
           });

           //fetch area data into 'areas' array list from db
           SoldaZaDatabase database = new SoldaZaDatabase(getContext());

           //re-open the database
           database.openDatabase();

           // The order returned here is the spinner order, and its first entry decides which area
           // the first query loads.
           areas = database.getAreas();

           // selectedArea starts from the saved "area" preference, so the TextWatcher searches
           // that area until the spinner reports a choice.
           selectedArea = SoldaZaDatabase.getPreference(getContext(), "area");

           SoldaZaDatabase.getPreference(getContext(), "Area_Position");

           customerData = database.searchCustomers(selectedArea,"","managedCustomerId");
           String sortBy = SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"sortByPreference");
           // As in the Submit handler, customerData ends up with the rows of the first area,
           // searched with empty text and ordered by the saved sort key.
           customerData = database.searchCustomers(areas.get(0),"",sortBy);

           // Closed before any row is converted; later queries reopen the same object.
           database.close();
           Log.i("Dashboard Respond", customerData.toString());

           areaAdapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, areas);
           areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           areaSpinner.setAdapter(areaAdapter);
           customers = new ArrayList<>();

           // Same conversion and paid/unpaid rule as the Submit handler, collecting into the new
           // customers list.
           for (int i = 0; i < customerData.length(); i++) {
               try {
                   JSONObject data = customerData.getJSONObject(i);

                   boolean activeCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "statusCustomerPreference"));
                   boolean PaidCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "paidCustomerPreference"));
                   boolean unPaid = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "unpaidCustomerPreference"));
                   boolean allCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "allCustomerPreference"));

                   Log.i("active state", SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "statusCustomerPreference"));


                   try {

                       if (!SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "paidCustomerPreference").equals("true") &&
                               !SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "unpaidCustomerPreference").equals("true")) {
                           customers.add(new CustomerRecord(
                                   data.getString("customerName").toLowerCase(),
                                   data.getString("managedCustomerId"),
                                   data.getString("customerId").toUpperCase(),
                                   data.getString("address").toLowerCase(),
                                   data.getString("totalPayableAmount"),
                                   data.getString("endDate"),
                                   data.getString("phone"),
                                   data.getString("vcNumber").toUpperCase(),
                                   data.getString("status"),
                                   data.getString("amountCollected"),
                                   data.getString("user_pref").toUpperCase(),
                                   data.getString("previousPendingAmount"),
                                   data.getString("baseBillAmount"),
                                   data.getString("taxBillAmount"),
                                   data.getString("stbNumber")));
                       } else {
                           if (data.getString("status").equals("Active")) {
                               if (PaidCus) {
                                   // Example: an amount of "0.00" parses to 0 and counts as paid,
                                   // while "1e2" parses to 100 and counts as unpaid.
                                   if (Float.parseFloat(data.getString("totalPayableAmount")) <= 0) {
                                       customers.add(new CustomerRecord(
                                               data.getString("customerName").toLowerCase(),
                                               data.getString("managedCustomerId"),
                                               data.getString("customerId").toUpperCase(),
                                               data.getString("address").toLowerCase(),
                                               data.getString("totalPayableAmount"),
                                               data.getString("endDate"),
                                               data.getString("phone"),
                                               data.getString("vcNumber").toUpperCase(),
                                               data.getString("status"),
                                               data.getString("amountCollected"),
                                               data.getString("user_pref").toUpperCase(),
                                               data.getString("previousPendingAmount"),
                                               data.getString("baseBillAmount"),
                                               data.getString("taxBillAmount"),
                                               data.getString("stbNumber")));
                                   }
                               }

                               if (unPaid) {
                                   if (Float.parseFloat(data.getString("totalPayableAmount")) > 0) {
                                       customers.add(new CustomerRecord(
                                               data.getString("customerName").toLowerCase(),
                                               data.getString("managedCustomerId"),
                                               data.getString("customerId").toUpperCase(),
                                               data.getString("address").toLowerCase(),
                                               data.getString("totalPayableAmount"),
                                               data.getString("endDate"),
                                               data.getString("phone"),
                                               data.getString("vcNumber").toUpperCase(),
                                               data.getString("status"),
                                               data.getString("amountCollected"),
                                               data.getString("user_pref").toUpperCase(),
                                               data.getString("previousPendingAmount"),
                                               data.getString("baseBillAmount"),
                                               data.getString("taxBillAmount"),
                                               data.getString("stbNumber")));
                                   }

                               }
                           }
                       }

                   } catch (Exception e) {

                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }


           // customerAdapter is built over customers and set on the list; the static updaters
           // notify this instance.
           customerAdapter = new CustomerListAdapter(customers);
           customerRecyclerView.setAdapter(customerAdapter);



           //...............set Swipe to refresh
            final SwipeRefreshLayout mySwipeRefreshLayout = dashboardView.findViewById(R.id.swipe);
            // The listener only switches the refresh indicator off; it runs no query.
            mySwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            mySwipeRefreshLayout.setRefreshing(false);

                        }
                    }
            );
           // Wires the SearchView that filters the rows in customers without touching the
           // database.
           searchView(dashboardView);

           // Area_Position is parsed as an integer index. A value that is not a plain integer
           // makes parseInt throw, which ends setup through the outer catch before the spinner,
           // text and speech listeners are attached.
           areaSpinner.setSelection(Integer.parseInt(SoldaZaDatabase.getPreference(getContext(),"Area_Position")));

           // Each area choice saves the area and re-queries with the current search text and sort
           // key. It then applies the row rule and reconciles customers with the result in place,
           // so customerAdapter can show removals and insertions without being replaced.
           areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   ArrayList<CustomerRecord> searchbardata;
                   try {
                       // The spinner item text is the area name, read from the adapter at the
                       // chosen position.
                       selectedArea = parent.getItemAtPosition(position).toString();
                       String sortBy = SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"sortByPreference");


                       // Saving "area" makes this choice the starting selectedArea the next time
                       // the dashboard is built.
                       SoldaZaDatabase.savePreference(getContext(), "area", selectedArea);

                       // Reopens the database object created in onCreateView, which was closed
                       // after the first load.
                       database.openDatabase();

                       Log.i("searchbardata for area", String.valueOf(searchEditText));
                       Log.i("areadata for area", String.valueOf(searchEditText));
                       // searchEditText is assigned below, after this listener is attached. This
                       // callback only runs after layout, by which time the field is set.
                       customerData = database.searchCustomers(selectedArea, searchEditText.getText().toString(),sortBy);

                       Log.i("areadata", String.valueOf(customerData));

                       // Closed right after the query; the conversion below works only on the JSON
                       // result.
                       database.close();
                       // searchbardata collects the rows that pass the rule. It is compared
                       // against customers instead of replacing it.
                       searchbardata = new ArrayList<>();
                   } catch (Exception e) {
                       // A failure while querying ends the callback and leaves the shown list
                       // unchanged.
                       return;
                   }

                   try {
                       for (int i = 0; i < customerData.length(); i++) {
                           try {
                               JSONObject data = customerData.getJSONObject(i);

                               boolean activeCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "statusCustomerPreference"));
                               boolean PaidCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "paidCustomerPreference"));
                               boolean unPaid = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "unpaidCustomerPreference"));
                               boolean allCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "allCustomerPreference"));

                               try {
                                   if (!SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "paidCustomerPreference").equals("true") &&
                                           !SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "unpaidCustomerPreference").equals("true")) {
                                       searchbardata.add(new CustomerRecord(
                                               data.getString("customerName").toLowerCase(),
                                               data.getString("managedCustomerId"),
                                               data.getString("customerId").toUpperCase(),
                                               data.getString("address").toLowerCase(),
                                               data.getString("totalPayableAmount"),
                                               data.getString("endDate"),
                                               data.getString("phone"),
                                               data.getString("vcNumber").toUpperCase(),
                                               data.getString("status"),
                                               data.getString("amountCollected"),
                                               data.getString("user_pref").toUpperCase(),
                                               data.getString("previousPendingAmount"),
                                               data.getString("baseBillAmount"),
                                               data.getString("taxBillAmount"),
                                               data.getString("stbNumber")));
                                   } else {
                                       if (data.getString("status").equals("Active")) {
                                           if (PaidCus) {
                                               if (Float.parseFloat(data.getString("totalPayableAmount")) <= 0) {
                                                   searchbardata.add(new CustomerRecord(
                                                           data.getString("customerName").toLowerCase(),
                                                           data.getString("managedCustomerId"),
                                                           data.getString("customerId").toUpperCase(),
                                                           data.getString("address").toLowerCase(),
                                                           data.getString("totalPayableAmount"),
                                                           data.getString("endDate"),
                                                           data.getString("phone"),
                                                           data.getString("vcNumber").toUpperCase(),
                                                           data.getString("status"),
                                                           data.getString("amountCollected"),
                                                           data.getString("user_pref").toUpperCase(),
                                                           data.getString("previousPendingAmount"),
                                                           data.getString("baseBillAmount"),
                                                           data.getString("taxBillAmount"),
                                                           data.getString("stbNumber")));
                                               }
                                           }

                                           if (unPaid) {
                                               if (Float.parseFloat(data.getString("totalPayableAmount")) > 0) {
                                                   searchbardata.add(new CustomerRecord(
                                                           data.getString("customerName").toLowerCase(),
                                                           data.getString("managedCustomerId"),
                                                           data.getString("customerId").toUpperCase(),
                                                           data.getString("address").toLowerCase(),
                                                           data.getString("totalPayableAmount"),
                                                           data.getString("endDate"),
                                                           data.getString("phone"),
                                                           data.getString("vcNumber").toUpperCase(),
                                                           data.getString("status"),
                                                           data.getString("amountCollected"),
                                                           data.getString("user_pref").toUpperCase(),
                                                           data.getString("previousPendingAmount"),
                                                           data.getString("baseBillAmount"),
                                                           data.getString("taxBillAmount"),
                                                           data.getString("stbNumber")));
                                               }

                                           }
                                       }
                                   }
                               } catch (Exception e) {

                               }

                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }
                   } catch (Exception e) {
                       return;
                   }

                   // customers that are no longer in the result
                   ArrayList<CustomerRecord> staleCustomers = new ArrayList<>();

                   // Membership uses contains and therefore equals, so CustomerRecord.equals
                   // decides what counts as the same row.
                   try {
                       for (int i = 0; i < customers.size(); i++) {
                           if (!searchbardata.contains(customers.get(i))) {
                               staleCustomers.add(customers.get(i));
                           }
                       }
                   } catch (Exception e) {

                   }

                   try {
                       // indexOf is taken before remove, so notifyItemRangeRemoved reports the
                       // position the row had at that moment; notifyDataSetChanged follows each
                       // removal here.
                       for (int pos1 = 0; pos1 < staleCustomers.size(); pos1++) {
                           int pos = customers.indexOf(staleCustomers.get(pos1));
                           customers.remove(staleCustomers.get(pos1));
                           customerAdapter.notifyItemRangeRemoved(pos, 1);
                           customerAdapter.notifyDataSetChanged();
                       }
                   } catch (Exception e) {

                   }

                   // insert the result items missing at their position
                   try {
                       // Walks the result in order and inserts wherever customers is shorter or
                       // holds a different row at that index. Example: customers [A, B, C] and
                       // result [B, D]. A and C were removed above, leaving [B]. Index 0 matches
                       // B, and index 1 is past the end, so D is inserted, giving [B, D].
                       for (int pos1 = 0; pos1 < searchbardata.size(); pos1++) {
                           if (customers.size() <= (pos1) || !searchbardata.get(pos1).equals(customers.get(pos1))) {
                               customers.add(pos1, searchbardata.get(pos1));
                               customerAdapter.notifyItemRangeInserted(pos1, 1);
                           }
                       }
                   } catch (Exception e) {

                   }

                   // After a search view filter the matches have their own adapter; the list built
                   // here is shown again.
                   if (customerRecyclerView.getAdapter() != customerAdapter) {
                       customerRecyclerView.setAdapter(customerAdapter);
                   }

               }

               @Override
               public void onNothingSelected(AdapterView<?> arg0) {
                   // AdapterView calls this when the selection disappears, for example when its
                   // adapter becomes empty; only a toast is shown.
                   Toast.makeText(getContext(), "Nothing was selected", Toast.LENGTH_LONG).show();
               }
           });

            // Assigned after the spinner listener that reads it. The TextWatcher below is attached
            // to this field.
            searchEditText = dashboardView.findViewById(R.id.searchBarEditText);

           // Each edit re-queries the database for selectedArea with the full current text and the
           // saved sort key. It then applies the same rule and in-place reconciliation as the
           // spinner listener. Text set from speech recognition passes through here too.
           searchEditText.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void afterTextChanged(Editable s) {
                   // Re-read on each edit, so a sort choice made in the dialog applies from the
                   // next keystroke.
                   String sortBy = SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"sortByPreference");

                   // Opened and closed around this single query, using the object captured from
                   // onCreateView.
                   database.openDatabase();
                   //for search based on area


                   customerData = database.searchCustomers(selectedArea, searchEditText.getText().toString(),sortBy);
                   Log.i("data for last bill", String.valueOf(customerData));
                   database.close();

                       // Rebuilt on each edit; its rows are reconciled into customers rather than
                       // assigned to it.
                       ArrayList<CustomerRecord> searchbardata = new ArrayList<>();

                       // Same conversion and paid/unpaid rule as the first load; a row whose
                       // fields cannot be read is dropped.
                       for (int i = 0; i < customerData.length(); i++) {
                           try {
                               JSONObject data = customerData.getJSONObject(i);

                               boolean activeCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "statusCustomerPreference"));
                               boolean PaidCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "paidCustomerPreference"));
                               boolean unPaid = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "unpaidCustomerPreference"));
                               boolean allCus = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "allCustomerPreference"));

                               try {
                                   if (!SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "paidCustomerPreference").equals("true") &&
                                           !SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "unpaidCustomerPreference").equals("true")) {
                                       searchbardata.add(new CustomerRecord(
                                               data.getString("customerName").toLowerCase(),
                                               data.getString("managedCustomerId"),
                                               data.getString("customerId").toUpperCase(),
                                               data.getString("address").toLowerCase(),
                                               data.getString("totalPayableAmount"),
                                               data.getString("endDate"),
                                               data.getString("phone"),
                                               data.getString("vcNumber").toUpperCase(),
                                               data.getString("status"),
                                               data.getString("amountCollected"),
                                               data.getString("user_pref").toUpperCase(),
                                               data.getString("previousPendingAmount"),
                                               data.getString("baseBillAmount"),
                                               data.getString("taxBillAmount"),
                                               data.getString("stbNumber")));
                                   } else {
                                       if (data.getString("status").equals("Active")) {
                                           if (PaidCus) {
                                               if (Float.parseFloat(data.getString("totalPayableAmount")) <= 0) {
                                                   searchbardata.add(new CustomerRecord(
                                                           data.getString("customerName").toLowerCase(),
                                                           data.getString("managedCustomerId"),
                                                           data.getString("customerId").toUpperCase(),
                                                           data.getString("address").toLowerCase(),
                                                           data.getString("totalPayableAmount"),
                                                           data.getString("endDate"),
                                                           data.getString("phone"),
                                                           data.getString("vcNumber").toUpperCase(),
                                                           data.getString("status"),
                                                           data.getString("amountCollected"),
                                                           data.getString("user_pref").toUpperCase(),
                                                           data.getString("previousPendingAmount"),
                                                           data.getString("baseBillAmount"),
                                                           data.getString("taxBillAmount"),
                                                           data.getString("stbNumber")));
                                               }
                                           }

                                           if (unPaid) {
                                               if (Float.parseFloat(data.getString("totalPayableAmount")) > 0) {
                                                   searchbardata.add(new CustomerRecord(
                                                           data.getString("customerName").toLowerCase(),
                                                           data.getString("managedCustomerId"),
                                                           data.getString("customerId").toUpperCase(),
                                                           data.getString("address").toLowerCase(),
                                                           data.getString("totalPayableAmount"),
                                                           data.getString("endDate"),
                                                           data.getString("phone"),
                                                           data.getString("vcNumber").toUpperCase(),
                                                           data.getString("status"),
                                                           data.getString("amountCollected"),
                                                           data.getString("user_pref").toUpperCase(),
                                                           data.getString("previousPendingAmount"),
                                                           data.getString("baseBillAmount"),
                                                           data.getString("taxBillAmount"),
                                                           data.getString("stbNumber")));
                                               }

                                           }
                                       }
                                   }
                               } catch (Exception e) {

                               }

                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }

                   // If any step inside this try throws, the rest of the reconciliation is
                   // skipped, and the adapter check below still runs.
                   try {

                       // customers that are no longer in the result
                       ArrayList<CustomerRecord> staleCustomers = new ArrayList<>();

                       // contains relies on CustomerRecord.equals, as in the spinner listener.
                       for (int i = 0; i < customers.size(); i++) {
                           if (!searchbardata.contains(customers.get(i))) {
                               staleCustomers.add(customers.get(i));
                           }
                       }

                       // Only item-removed notices are sent here, with no notifyDataSetChanged
                       // after each one, so RecyclerView can animate each removal.
                       for (int pos1 = 0; pos1 < staleCustomers.size(); pos1++) {
                           int pos = customers.indexOf(staleCustomers.get(pos1));
                           customers.remove(staleCustomers.get(pos1));
                           customerAdapter.notifyItemRangeRemoved(pos, 1);
                       }

                       // insert the result items missing at their position
                       for (int pos1 = 0; pos1 < searchbardata.size(); pos1++) {
                           // Same positional insertion as the spinner listener: a row is inserted
                           // where the lists differ or where customers has run out.
                           if (customers.size() <= (pos1) || !searchbardata.get(pos1).equals(customers.get(pos1))) {
                               customers.add(pos1, searchbardata.get(pos1));
                               customerAdapter.notifyItemRangeInserted(pos1, 1);
                           }
                       }


                   }
                       catch (Exception e) {
                       }

                   // After a search view filter the matches have their own adapter; the list built
                   // here is shown again.
                   if (customerRecyclerView.getAdapter() != customerAdapter) {
                       customerRecyclerView.setAdapter(customerAdapter);
                   }

                   }

           });

           //...............mic view button clicking
           ImageView micImageView = dashboardView.findViewById(R.id.micImageView);
           // Starts the platform speech recognizer with the free-form model and the default
           // locale. The recognized text comes back through onActivityResult into searchEditText.
           micImageView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                   intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                   intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                   intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Something...");
                   try {
                       // onActivityResult checks for this request code. Calling
                       // startActivityForResult on the fragment delivers the result to this
                       // fragment's onActivityResult.
                       startActivityForResult(intent, 8080);
                   } catch (ActivityNotFoundException e) {
                       // A device with no recognizer raises ActivityNotFoundException; a short
                       // toast is shown instead.
                       Toast.makeText(getContext(), "Speech input not supported", Toast.LENGTH_SHORT).show();
                   }
               }
           });

       }
       catch (Exception ignored) {}

        // Returned after the try even when setup stopped part-way, so the layout appears possibly
        // without some of its listeners.
        return dashboardView;
    }


    /**
     * Filters the rows already in customers by the SearchView text and shows the matches through a
     * separate CustomerListAdapter. customers and customerAdapter stay as they are for the
     * updaters and for the text and spinner handlers.
     */
    private void searchView(View dashboardView) {
        SearchView mySearchView = (SearchView) dashboardView.findViewById(R.id.search);

        mySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering happens on
                // each text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                ArrayList<CustomerRecord> filteredValues = new ArrayList<>();
                // With an empty customers list nothing is filtered and the current adapter stays
                // in place.
                if (customers.size() > 0) {
                    try {
                        for (int i = 0; i < customers.size(); i++) {
                            // Substring match. Names and addresses were lowercased when built, so
                            // the lowercased query is the one that can hit them. phone is matched
                            // as typed, vcNumber and stbNumber only against the uppercased query,
                            // and managedCustomerId and userPref against both cases. An empty
                            // query is contained in every string, so all rows match. A null field
                            // makes contains throw, which abandons the whole filter through the
                            // outer catch.
                            if (customers.get(i).name.contains(s.toLowerCase()) || customers.get(i).name.contains(s.toUpperCase()) ||
                                    customers.get(i).phone.contains(s) || customers.get(i).managedCustomerId.contains(s.toUpperCase()) ||
                                    customers.get(i).managedCustomerId.contains(s.toLowerCase()) || customers.get(i).vcNumber.contains(s.toUpperCase()) || customers.get(i).address.contains(s.toUpperCase()) ||
                                    customers.get(i).address.contains(s.toLowerCase()) || customers.get(i).userPref.contains(s.toUpperCase()) || customers.get(i).userPref.contains(s.toLowerCase()) || customers.get(i).stbNumber.contains(s.toUpperCase())) {
                                try {
                                    // Each match is copied field by field into a new
                                    // CustomerRecord, so the filtered adapter shares no record
                                    // objects with customers.
                                    filteredValues.add(new CustomerRecord(
                                            customers.get(i).name,
                                            customers.get(i).managedCustomerId,
                                            customers.get(i).customerId,
                                            customers.get(i).address,
                                            customers.get(i).totalPayableAmount,
                                            customers.get(i).endDate,
                                            customers.get(i).phone,
                                            customers.get(i).vcNumber,
                                            customers.get(i).status,
                                            customers.get(i).amountCollected,
                                            customers.get(i).userPref,
                                            customers.get(i).previousPendingAmount,
                                            customers.get(i).baseBillAmount,
                                            customers.get(i).taxBillAmount,
                                            customers.get(i).stbNumber));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // customerAdapter keeps holding customers; the matches get an adapter of
                        // their own.
                        customerRecyclerView.setAdapter(new CustomerListAdapter(filteredValues));
                    } catch (Exception ignored) {
                    }
                }
                // Returning false lets the SearchView show suggestions if it has any.
                return false;
            }
        });


    }


    /**
     * The position in customers of the row with this customerId, ignoring case; -1 when the row
     * is not listed, for example because a filter left it out.
     */
    private static int rowOf(String customerId) {
        // A linear scan that stops at the first match. Because equalsIgnoreCase is used, the
        // uppercase ids kept in records match ids from the JSON in any case.
        for (int row = 0; row < customers.size(); row++) {
            if (customers.get(row).customerId.equalsIgnoreCase(customerId)) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Removes the customer whose id is in subscriberData from both customers and customerData,
     * then adds subscriberData's area to the spinner list. With no match nothing changes, and a
     * missing key throws JSONException, which the catch logs. As static synchronized methods, the
     * updaters lock DashboardFragment.class and run one at a time, while the listeners in
     * onCreateView take no lock.
     */
    public static synchronized void removeCustomer(JSONObject subscriberData ) {
        try {
            for (int i = 0; i < customerData.length(); i++) {
                JSONObject customer = customerData.getJSONObject(i);
                if (customer.getString("customerId").toUpperCase().equalsIgnoreCase(subscriberData.getString("customerId").toUpperCase())) {
                    Log.i("i",String.valueOf(i));

                    // removeIf drops every record with this id, so duplicate rows for one customer
                    // all go. A row hidden by the current rule is simply not found.
                    customers.removeIf(row -> row.customerId.equalsIgnoreCase(customer.optString("customerId")));
                    customerData.remove(i);
                    customerAdapter.notifyItemChanged(i);
                    // notifyDataSetChanged rebinds the whole list after the removal.
                    customerAdapter.notifyDataSetChanged();

                    // The area is added and duplicates are removed through a LinkedHashSet, which
                    // keeps the list order, so each area stays at its spinner position.
                    areas.add(subscriberData.getString("area"));
                    // remove duplicate areas
                    Set<String> hs = new LinkedHashSet<>(areas);
                    // Example: areas [North, South] plus "South" becomes [North, South, South],
                    // then [North, South]; plus "East" it becomes [North, South, East].
                    areas.clear();
                    areas.addAll(hs);
                    areaAdapter.notifyDataSetChanged();
                    // The break matters after customerData.remove(i): the next row has shifted
                    // into index i and the loop would otherwise step past it. One customerData row
                    // is removed per call.
                    break;

                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes a new totalPayableAmount and amountCollected from subscriberData into the shown
     * record of the matching customer, and keeps every other field, the end date included, from
     * its customerData row. customerData itself is not written, so the payment screen still
     * receives the stored JSON.
     */
    public static synchronized void replaceCustomer(JSONObject subscriberData ) {
        Log.i("end Date","no");
        try {
            for (int i = 0; i < customerData.length(); i++) {
                JSONObject data = customerData.getJSONObject(i);
                // The first customerData row whose customerId matches, ignoring case, is used and
                // the method returns; with no match nothing happens.
                if (data.getString("customerId").toUpperCase().equalsIgnoreCase(subscriberData.getString("customerId").toUpperCase())) {
                    // an end date cannot be empty and "null" at once, so this branch is never taken
                    if(data.getString("endDate").isEmpty() && data.getString("endDate").equals("null")){

                        try {
                            String name = data.getString("customerName").toLowerCase();

                            customers.set(rowOf(data.getString("customerId")), new CustomerRecord(
                                    name,
                                    data.getString("managedCustomerId"),
                                    data.getString("customerId").toUpperCase(),
                                    data.getString("address").toLowerCase(),
                                    subscriberData.getString("totalPayableAmount"),
                                    "no date",
                                    data.getString("phone"),
                                    data.getString("vcNumber").toUpperCase(),
                                    data.getString("status"),
                                    subscriberData.getString("amountCollected"),
                                    data.getString("user_pref").toUpperCase(),
                                    data.getString("previousPendingAmount"),
                                    data.getString("baseBillAmount"),
                                    data.getString("taxBillAmount"),
                                    data.getString("stbNumber")));
                            customerAdapter.notifyItemChanged(i);
                            customerAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    else{
                        String name = data.getString("customerName").toLowerCase();
                        try {
                            // When the current rule hides the customer, rowOf gives -1,
                            // ArrayList.set throws IndexOutOfBoundsException, and the catch below
                            // only logs it.
                            customers.set(rowOf(data.getString("customerId")), new CustomerRecord(
                                    name,
                                    data.getString("managedCustomerId"),
                                    data.getString("customerId").toUpperCase(),
                                    data.getString("address").toLowerCase(),
                                    subscriberData.getString("totalPayableAmount"),
                                    data.getString("endDate"),
                                    data.getString("phone"),
                                    data.getString("vcNumber").toUpperCase(),
                                    data.getString("status"),
                                    subscriberData.getString("amountCollected"),
                                    data.getString("user_pref").toUpperCase(),
                                    data.getString("previousPendingAmount"),
                                    data.getString("baseBillAmount"),
                                    data.getString("taxBillAmount"),
                                    data.getString("stbNumber")));
                            customerAdapter.notifyItemChanged(i);
                            customerAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Returning here ends the search after the first match, so later customerData
                    // rows with the same id are not visited.
                    return;
                }
            }
        } catch (JSONException | NullPointerException | IndexOutOfBoundsException e) {
            // Only JSON, null and index failures are caught at this level; any other runtime
            // exception leaves the method.
            e.printStackTrace();
        }

    }


    /**
     * Like replaceCustomer, but also takes the end date from subscriberData and reformats it for
     * display. The text "null" keeps the stored end date instead.
     */
    public static synchronized void replaceCustomerWithEndDate(JSONObject subscriberData ) {
        Log.i("end Date","endDate");
        try {
            for (int i = 0; i < customerData.length(); i++) {
                JSONObject data = customerData.getJSONObject(i);
                if (data.getString("customerId").toUpperCase().equalsIgnoreCase(subscriberData.getString("customerId").toUpperCase())) {
                    // Only the exact text "null" selects the keep-old-date branch. An empty string
                    // goes to parsing and fails there, leaving the record as it was.
                    if(!subscriberData.getString("endDate").equals("null")){

                        try {
                            // The pattern reads year-month-day, and DateFormat.parse(String) may
                            // stop before the end of the text, so a value with a trailing time
                            // still parses from its date part. Text that does not start with such
                            // a date throws ParseException; the catch below logs it and the record
                            // is left as it was.
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(subscriberData.getString("endDate"));
                            // Writes the same date day first, then month, then year, separated by
                            // dashes, as the other updaters do for shown end dates.
                            String endDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
                            String name = data.getString("customerName").toLowerCase();

                            try {
                                customers.set(rowOf(data.getString("customerId")), new CustomerRecord(
                                        name,
                                        data.getString("managedCustomerId"),
                                        data.getString("customerId").toUpperCase(),
                                        data.getString("address").toLowerCase(),
                                        subscriberData.getString("totalPayableAmount"),
                                        endDate,
                                        data.getString("phone"),
                                        data.getString("vcNumber").toUpperCase(),
                                        data.getString("status"),
                                        subscriberData.getString("amountCollected"),
                                        data.getString("user_pref").toUpperCase(),
                                        data.getString("previousPendingAmount"),
                                        data.getString("baseBillAmount"),
                                        data.getString("taxBillAmount"),
                                        data.getString("stbNumber")));

                                customerAdapter.notifyItemChanged(i);
                                customerAdapter.notifyDataSetChanged();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    else{
                        try {
                            String name = data.getString("customerName").toLowerCase();
                            // Keeps the end date stored in customerData while still taking both
                            // amounts from subscriberData.
                            customers.set(rowOf(data.getString("customerId")), new CustomerRecord(
                                    name,
                                    data.getString("managedCustomerId"),
                                    data.getString("customerId").toUpperCase(),
                                    data.getString("address").toLowerCase(),
                                    subscriberData.getString("totalPayableAmount"),
                                    data.getString("endDate"),
                                    data.getString("phone"),
                                    data.getString("vcNumber").toUpperCase(),
                                    data.getString("status"),
                                    subscriberData.getString("amountCollected"),
                                    data.getString("user_pref").toUpperCase(),
                                    data.getString("previousPendingAmount"),
                                    data.getString("baseBillAmount"),
                                    data.getString("taxBillAmount"),
                                    data.getString("stbNumber")));

                            customerAdapter.notifyItemChanged(i);
                            customerAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
        } catch (JSONException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }


    /**
     * Applies the name, the address (from the customerAddress key), the phone and the status from
     * data to the matching record, and keeps the amounts and ids from customerData. It also adds
     * data's area to the spinner list. An Active status shows data's end date reformatted; any
     * other status shows an empty end date.
     */
    public static synchronized void updateCustomerStatus(JSONObject data ) {
        try {
            for (int i = 0; i < customerData.length(); i++) {
                JSONObject customer = customerData.getJSONObject(i);
                // An Active status needs endDate in data to parse as year-month-day. The parse
                // runs before the id test, so a ParseException ends the method through the catch
                // before any row is updated.
                if (data.getString("status").equals("Active")) {
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(data.getString("endDate"));
                    String endDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
                    if (customer.getString("customerId").toUpperCase().equalsIgnoreCase(data.getString("customerId").toUpperCase())) {
                        Log.i("i",String.valueOf(i));

                        // Name, address, phone and status come from data and everything else from
                        // the stored customer row; customerData is read, not written.
                        customers.set(rowOf(customer.getString("customerId")), new CustomerRecord(
                                data.getString("customerName").toLowerCase(),
                                customer.getString("managedCustomerId"),
                                customer.getString("customerId").toUpperCase(),
                                data.getString("customerAddress").toLowerCase(),
                                customer.getString("totalPayableAmount"),
                                endDate,
                                data.getString("phone"),
                                customer.getString("vcNumber").toUpperCase(),
                                data.getString("status"),
                                customer.getString("amountCollected"),
                                customer.getString("user_pref").toUpperCase(),
                                customer.getString("previousPendingAmount"),
                                customer.getString("baseBillAmount"),
                                customer.getString("taxBillAmount"),
                                customer.getString("stbNumber")));

                        customerAdapter.notifyItemChanged(i);
                        customerAdapter.notifyDataSetChanged();
                        // Each matched update adds data's area and then drops duplicates, so a
                        // newly used area appears at the end of the spinner.
                        areas.add(data.getString("area"));
                        // remove duplicate areas
                        Set<String> hs = new LinkedHashSet<>(areas);
                        areas.clear();
                        areas.addAll(hs);
                        areaAdapter.notifyDataSetChanged();
                        break;
                    }


                }
                else{
                    if (customer.getString("customerId").toUpperCase().equalsIgnoreCase(data.getString("customerId").toUpperCase())) {
                        Log.i("i",String.valueOf(i));
                        // A customer with a non-Active status is shown with an empty end date, not
                        // the stored one.
                        customers.set(rowOf(customer.getString("customerId")), new CustomerRecord(
                                data.getString("customerName").toLowerCase(),
                                customer.getString("managedCustomerId"),
                                customer.getString("customerId").toUpperCase(),
                                data.getString("customerAddress").toLowerCase(),
                                customer.getString("totalPayableAmount"),
                                "",
                                data.getString("phone"),
                                customer.getString("vcNumber").toUpperCase(),
                                data.getString("status"),
                                customer.getString("amountCollected"),
                                customer.getString("user_pref").toUpperCase(),
                                customer.getString("previousPendingAmount"),
                                customer.getString("baseBillAmount"),
                                customer.getString("taxBillAmount"),
                                customer.getString("stbNumber")));
                        customerAdapter.notifyItemChanged(i);
                        customerAdapter.notifyDataSetChanged();

                        areas.add(data.getString("area"));
                        // remove duplicate areas
                        Set<String> hs = new LinkedHashSet<>(areas);
                        areas.clear();
                        areas.addAll(hs);

                        areaAdapter.notifyDataSetChanged();
                        break;

                    }


                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the bill figures (totalPayableAmount, previousPendingAmount, baseBillAmount and
     * taxBillAmount) and the end date of the matching record from subscriberData. amountCollected
     * and the other fields stay as stored in customerData.
     */
    public static synchronized void updateCustomerDetails(JSONObject subscriberData ) {
        try {
            for (int i = 0; i < customerData.length(); i++) {
                // Reset for each row. It stays empty when the timestamp below fails to parse, and
                // that empty string is then shown as the end date.
                String endDate = "";
                JSONObject customer = customerData.getJSONObject(i);
                if (customer.getString("customerId").toUpperCase().equalsIgnoreCase(subscriberData.getString("customerId").toUpperCase())) {
                    // an end date cannot be empty and "null" at once, so this branch is never taken
                    if(subscriberData.getString("endDate").isEmpty() && subscriberData.getString("endDate").equals("null")){
                        try {
                            String name = customer.getString("customerName").toLowerCase();
                            customers.set(rowOf(customer.getString("customerId")), new CustomerRecord(
                                    name,
                                    customer.getString("managedCustomerId"),
                                    customer.getString("customerId").toUpperCase(),
                                    customer.getString("address").toLowerCase(),
                                    subscriberData.getString("totalPayableAmount"),
                                    "",
                                    customer.getString("phone"),
                                    customer.getString("vcNumber").toUpperCase(),
                                    customer.getString("status"),
                                    customer.getString("amountCollected"),
                                    customer.getString("user_pref").toUpperCase(),
                                    subscriberData.getString("previousPendingAmount"),
                                    subscriberData.getString("baseBillAmount"),
                                    subscriberData.getString("taxBillAmount"),
                                    customer.getString("stbNumber")));
                            Log.i("Array", "updated");

                            customerAdapter.notifyItemChanged(i);
                            customerAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                        return;
                    }

                    DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");
                    // Expects a timestamp with milliseconds and a trailing Z. The Z is a quoted
                    // literal, so the time is read in the device's default zone and formatted back
                    // in that zone, which keeps the day digits of the input.
                    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    // The text "null" keeps the customer's stored end date in place of a new one.
                    if(subscriberData.getString("endDate").equals("null")){
                        endDate = customer.getString("endDate");
                    }
                    else {
                        try {
                            // A timestamp whose date part is year Y, month M and day D becomes
                            // "D-M-Y", with day and month written as two digits.
                            endDate = targetFormat.format(originalFormat.parse(subscriberData.getString("endDate")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String name = customer.getString("customerName").toLowerCase();
                    try {
                        // Only this write and its notices are guarded. A failure here, such as
                        // rowOf returning -1, is swallowed with no log, while replaceCustomer logs
                        // the same case.
                        customers.set(rowOf(customer.getString("customerId")), new CustomerRecord(
                                name,
                                customer.getString("managedCustomerId"),
                                customer.getString("customerId").toUpperCase(),
                                customer.getString("address").toLowerCase(),
                                subscriberData.getString("totalPayableAmount"),
                                endDate,
                                customer.getString("phone"),
                                customer.getString("vcNumber").toUpperCase(),
                                customer.getString("status"),
                                customer.getString("amountCollected"),
                                customer.getString("user_pref").toUpperCase(),
                                subscriberData.getString("previousPendingAmount"),
                                subscriberData.getString("baseBillAmount"),
                                subscriberData.getString("taxBillAmount"),
                                customer.getString("stbNumber")));
                        Log.i("Array", "updated");

                        customerAdapter.notifyItemChanged(i);
                        customerAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    return;
                }
            }
        } catch (JSONException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as updateCustomerDetails, but also takes amountCollected from subscriberData and parses
     * the end date with no check for "null". The text "null", an empty value or any other shape
     * fails to parse, and the record then shows an empty end date.
     */
    public static synchronized void updateCustomerAmounts (JSONObject subscriberData ) {

        try {
            for (int i = 0; i < customerData.length(); i++) {
                String endDate = "";
                JSONObject data = customerData.getJSONObject(i);
                if (data.getString("customerId").toUpperCase().equalsIgnoreCase(subscriberData.getString("customerId").toUpperCase())) {
                    // an end date cannot be empty and "null" at once, so this branch is never taken
                    if(subscriberData.getString("endDate").isEmpty() && subscriberData.getString("endDate").equals("null")){
                        try {
                            String name = data.getString("customerName").toLowerCase();
                            customers.set(rowOf(data.getString("customerId")), new CustomerRecord(
                                    name,
                                    data.getString("managedCustomerId"),
                                    data.getString("customerId").toUpperCase(),
                                    data.getString("address").toLowerCase(),
                                    subscriberData.getString("totalPayableAmount"),
                                    "no date",
                                    data.getString("phone"),
                                    data.getString("vcNumber").toUpperCase(),
                                    data.getString("status"),
                                    subscriberData.getString("amountCollected"),
                                    data.getString("user_pref").toUpperCase(),
                                    subscriberData.getString("previousPendingAmount"),
                                    subscriberData.getString("baseBillAmount"),
                                    subscriberData.getString("taxBillAmount"),
                                    data.getString("stbNumber")));
                            Log.i("Array", "updated");

                            customerAdapter.notifyItemChanged(i);
                            customerAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                        return;
                    }

                    DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");
                    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

                    try {
                        // A parse failure is logged and endDate stays empty.
                        Date date = originalFormat.parse(subscriberData.getString("endDate"));

                        endDate = targetFormat.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String name = data.getString("customerName").toLowerCase();
                    try {
                        customers.set(rowOf(data.getString("customerId")), new CustomerRecord(
                                name,
                                data.getString("managedCustomerId"),
                                data.getString("customerId").toUpperCase(),
                                data.getString("address").toLowerCase(),
                                subscriberData.getString("totalPayableAmount"),
                                endDate,
                                data.getString("phone"),
                                data.getString("vcNumber").toUpperCase(),
                                data.getString("status"),
                                subscriberData.getString("amountCollected"),
                                data.getString("user_pref").toUpperCase(),
                                subscriberData.getString("previousPendingAmount"),
                                subscriberData.getString("baseBillAmount"),
                                subscriberData.getString("taxBillAmount"),
                                data.getString("stbNumber")));
                        Log.i("Array", "updated");

                        customerAdapter.notifyItemChanged(i);
                        customerAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for customer rows. It works on row views of customerRecyclerView, since it
     * maps the clicked view to a position there. A click wires dialing on that row's phone views
     * and opens the payment screen for the row's customer.
     */
    public static class CustomerItemClickListener implements View.OnClickListener {


        @Override
        public void onClick(View view) {
            try {
                // Hides the soft keyboard for the window of the clicked view before any other
                // step.
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(Objects.requireNonNull(activity).getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // The position is used to look up the holder. When that row is not bound, the
                // holder is null and the click does nothing.
                int index_pos = customerRecyclerView.getChildAdapterPosition(view);
                RecyclerView.ViewHolder subscriber = customerRecyclerView.findViewHolderForAdapterPosition(index_pos);

                if (subscriber != null) {
                    // The text of customernumTextView identifies the customer; below it is
                    // compared with customerId in customerData.
                    TextView mcid = subscriber.itemView.findViewById(R.id.customernumTextView);
                    TextView phone = subscriber.itemView.findViewById(R.id.phone);


                    ImageView call = subscriber.itemView.findViewById(R.id.phone_pic);

                    // The dial listeners are attached during the row click, so they act on later
                    // taps of the phone icon or number, and each row click replaces them with new
                    // ones.
                    call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // ACTION_DIAL opens the dialer with the number filled in without
                            // placing the call; an empty number does nothing.
                            if(!phone.getText().toString().isEmpty()){
                                Intent intent = new Intent(Intent.ACTION_DIAL,
                                        Uri.parse("tel:" + phone.getText().toString()));
                                activity.startActivity(intent);
                            }

                        }
                    });

                    phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!phone.getText().toString().isEmpty()){
                                Intent intent = new Intent(Intent.ACTION_DIAL,
                                        Uri.parse("tel:" + phone.getText().toString()));
                                activity.startActivity(intent);
                            }
                        }
                    });

                    // index of the clicked customer in customerData, -1 if not found
                    int customerIndex = -1;
                    // Matches the row's number text against the customerData ids, ignoring case,
                    // and the first match wins. With a SearchView filter active, the clicked row
                    // is still looked up in customerData, which holds the full query result.
                    for (int i = 0; i < customerData.length(); i++) {
                        try {
                            JSONObject data = customerData.getJSONObject(i);
                            if (data.getString("customerId").toUpperCase().equalsIgnoreCase(mcid.getText().toString())) {
                                customerIndex = i;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                    // Nothing opens when no customerData row matches, for example after
                    // removeCustomer deleted it.
                    if (customerIndex > -1) {
                        try {
                            MainActivity.showCustomerView();
                            FragmentTransaction transaction = Objects.requireNonNull(activity).getSupportFragmentManager().beginTransaction();
                            // PaymentCollectionFragment receives the JSON row itself, so changes
                            // made only to CustomerRecord objects are not in it. The fragment is
                            // added into main_activity_customer_fragment under the tag
                            // "PaymentCollectionPage".
                            transaction.add(R.id.main_activity_customer_fragment, new PaymentCollectionFragment(customerData.getJSONObject(customerIndex)), "PaymentCollectionPage");
                            transaction.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recognizer lists its candidates best first, so element 0
        // is used. An absent extra makes requireNonNull throw, and an empty list makes get(0)
        // throw.
        if (requestCode == 8080) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // setText fires the TextWatcher, so the recognized phrase re-queries the database
                // just as typed text does.
                searchEditText.setText(Objects.requireNonNull(res).get(0));
            }
        }
    }


    /**
     * Replaces the shared area adapter and returns the same object; the updaters notify whatever
     * adapter is stored here after they edit areas. The raw type removes the String element check.
     */
    public static ArrayAdapter setAreaAdapter(ArrayAdapter areaAdapter) {
        DashboardFragment.areaAdapter = areaAdapter;
        return areaAdapter;
    }

    /**
     * Replaces the shared list read by the updaters, rowOf, the SearchView filter and the
     * reconciliation code. customerAdapter is not rebuilt here, so it keeps the list it was
     * created with.
     */
    public static ArrayList setCustomers(ArrayList customerList) {
        DashboardFragment.customers = customerList;
        return customerList;
    }

}
