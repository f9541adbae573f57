/*
 * Lets a user view and change the packs on one customer's set-top box, then submit the change. On
 * creation it posts the customer, operator and box ids to a get-active-packs endpoint and keeps
 * the returned active_pac array in activePacksArray. From that array it fills four layouts using
 * local database queries: active packs get Remove buttons, and base, bouquet and pay-channel packs
 * get Add buttons. Add and Remove edit activePacksArray in place and call refreshPacks, which
 * re-queries and redraws every list; typing in the search bar redraws them with a text filter. The
 * apply button validates the selection, stores price totals, posts a modify-packs request and, on
 * success, opens a payment collection page; the print button sends the active packs to the printer
 * as a text receipt.
 */
package app.customer.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.soldaza.data.SoldaZaDatabase;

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
import com.mb.sp.vkdigital.mainPageUI.DashboardFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose JSON arrays are shared by the network callback, the search watcher, refreshPacks
 * and the per-row button handlers; activePacksArray is the source all of them re-query from.
 */
public class ModifyPacksFragment extends Fragment {

    /**
     * Containers for the generated pack rows; they are assigned in onCreateView, so refreshPacks
     * and addPackRows need the view to be created first.
     */
    public LinearLayout activePacksLayout, basePacksLayout, bouquetPacksLayout, singleChannelsLayout;
    /**
     * Customer record passed by the one-argument constructor; its customerId goes into both the
     * load request and the modify request.
     */
    public JSONObject customerDetails;
    public Context context;
    /**
     * activePacksArray holds the working selection as objects with a packId key and stays null
     * until the first load succeeds. The four item arrays hold database rows for display and are
     * replaced on each refresh. cachedPacks and lastActivePackItems are set only from the first
     * load response.
     */
    public JSONArray activePackItems, basePackItems, bouquetPackItems, payChannelItems, activePacksArray, cachedPacks, lastActivePackItems;
    /**
     * Filter field read by the text watcher; refreshPacks also logs its length, so it must be
     * bound before refreshPacks runs.
     */
    public EditText searchBar;
    /**
     * selectedDuration holds the duration spinner's label and is sent as duration;
     * selectedPackType holds the pack-type spinner's label and is saved as a preference.
     */
    public String selectedDuration,selectedPackType;

/**
 * Public no-argument constructor that the fragment framework needs to re-create the fragment;
 * customerDetails stays null on this path.
 */
public ModifyPacksFragment() {
}

/**
 * Main entry point: the caller supplies the customer whose packs are being edited.
 */
public ModifyPacksFragment(JSONObject customerDetails) {

    this.customerDetails=customerDetails;

}
    /**
     * Redraws all four lists from the current activePacksArray after an Add or Remove click has
     * changed it. Unlike the search watcher, it passes no search text, so the available lists come
     * back unfiltered.
     */
    public static void refreshPacks(ModifyPacksFragment modifyPacksFragment) {
        // A fresh database handle is opened for each refresh and closed before any views are
        // touched.
        SoldaZaDatabase db = new SoldaZaDatabase(modifyPacksFragment.getContext());
        db.openDatabase();
        Log.i("searchbar", String.valueOf(modifyPacksFragment.searchBar));

            Log.i("serious", String.valueOf(modifyPacksFragment.searchBar.length()));
            Log.i("lenghth", String.valueOf(modifyPacksFragment.searchBar.length()));
            // Active packs are looked up by the ids in activePacksArray. The other three queries
            // take the same array plus a parenthesised, quoted list of pack types, one list per
            // section.
            modifyPacksFragment.activePackItems = db.getPacksByIds(modifyPacksFragment.activePacksArray);
            modifyPacksFragment.basePackItems = db.getAvailablePacks(modifyPacksFragment.activePacksArray, "('Base Pack FTA')");
            modifyPacksFragment.bouquetPackItems = db.getAvailablePacks(modifyPacksFragment.activePacksArray, "('Broadcaster Bouquet','MSO Bouquet','Others')");
            modifyPacksFragment.payChannelItems = db.getAvailablePacks(modifyPacksFragment.activePacksArray, "('Pay Channel')");

        // All four queries have finished by this point, so the connection can close before the
        // layouts are rebuilt.
        db.close();

        // addPackRows only appends, so each layout is emptied first; without this every refresh
        // would stack a second copy of every row.
        modifyPacksFragment.activePacksLayout.removeAllViews();
        modifyPacksFragment.basePacksLayout.removeAllViews();
        modifyPacksFragment.bouquetPacksLayout.removeAllViews();
        modifyPacksFragment.singleChannelsLayout.removeAllViews();
        // true gives active rows a Remove button; false gives the other three lists Add buttons.
        modifyPacksFragment.addPackRows(modifyPacksFragment.activePackItems, modifyPacksFragment.activePacksLayout, true);
        modifyPacksFragment.addPackRows(modifyPacksFragment.basePackItems, modifyPacksFragment.basePacksLayout, false);
        modifyPacksFragment.addPackRows(modifyPacksFragment.bouquetPackItems, modifyPacksFragment.bouquetPacksLayout, false);
        modifyPacksFragment.addPackRows(modifyPacksFragment.payChannelItems, modifyPacksFragment.singleChannelsLayout, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View fragmentView = inflater.inflate(R.layout.fragment_modify_packs, container, false);
        // Kept in a field because the apply handler later reads the editPermission preference
        // through it.
        context = getContext();

        Button printModifyPackButton = fragmentView.findViewById(R.id.printPacksButton), applyPacksButton = fragmentView.findViewById(R.id.applyPacksButton);
        EditText startDateEditText = fragmentView.findViewById(R.id.startdate);

        Button activePacksButton = fragmentView.findViewById(R.id.activePacksButton);

        // The dialog only informs the user; setup below still runs and loads packs, and the apply
        // handler checks the status again before sending anything.
        String Status=SoldaZaDatabase.getPreference(getContext(),"status");
        if ((!Status.equals("Active")) && ((getActivity()) != null)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("InActive SetupBox Cannot be Modified.")
                    .setCancelable(false)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        // Left empty because an AlertDialog's positive button already dismisses
                        // the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            Log.e("Status","InActive");
        }

        // Section buttons for each list; the pack-type spinner below also shows or hides them.
        Button basePacksButton = fragmentView.findViewById(R.id.basePacksButton),
                bouquetPacksButton = fragmentView.findViewById(R.id.bouquetPacksButton),
                singleChannelsButton = fragmentView.findViewById(R.id.singleChannelsButton);
        // Cards that wrap each list's layout; the section buttons and the spinner change only
        // their visibility.
        CardView activePacksCardView = fragmentView.findViewById(R.id.activePacksCardView),
                basePacksCardView = fragmentView.findViewById(R.id.basePacksCardView),
                bouquetPacksCardView = fragmentView.findViewById(R.id.bouquetPacksCardView),
                singleChannelsCardView = fragmentView.findViewById(R.id.singleChannelsCardView);
        activePacksLayout = fragmentView.findViewById(R.id.activePacksLinearLayout);
        basePacksLayout = fragmentView.findViewById(R.id.basePacksLinearLayout);
        bouquetPacksLayout = fragmentView.findViewById(R.id.bouquetPacksLinearLayout);
        singleChannelsLayout = fragmentView.findViewById(R.id.singleChannelsLinearLayout);
        // Pay channels start hidden; the spinner's selection decides which section is shown later.
        singleChannelsCardView.setVisibility(View.GONE);
        // Active packs alone: the other three cards are hidden.
        activePacksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activePacksCardView.setVisibility(View.VISIBLE);
                basePacksCardView.setVisibility(View.GONE);
                bouquetPacksCardView.setVisibility(View.GONE);
                singleChannelsCardView.setVisibility(View.GONE);
            }
        });
        // The base, bouquet and single-channel buttons each keep the active card visible beside
        // their own, so packs can be moved between the two lists while both are on screen.
        basePacksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                basePacksCardView.setVisibility(View.VISIBLE);
                activePacksCardView.setVisibility(View.VISIBLE);
                bouquetPacksCardView.setVisibility(View.GONE);
                singleChannelsCardView.setVisibility(View.GONE);
            }
        });

        bouquetPacksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bouquetPacksCardView.setVisibility(View.VISIBLE);
                activePacksCardView.setVisibility(View.VISIBLE);
                basePacksCardView.setVisibility(View.GONE);
                singleChannelsCardView.setVisibility(View.GONE);
            }
        });

        singleChannelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleChannelsCardView.setVisibility(View.VISIBLE);
                activePacksCardView.setVisibility(View.VISIBLE);
                basePacksCardView.setVisibility(View.GONE);
                bouquetPacksCardView.setVisibility(View.GONE);
            }
        });

        // A dedicated queue with a zero-size disk cache. The finished listener stops it once its
        // single request completes, whether it succeeded or failed, so its dispatcher threads do
        // not stay alive.
        DiskBasedCache cache = new DiskBasedCache(Objects.requireNonNull(getContext()).getCacheDir(), 0);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(request -> queue.stop());

//        call get-active-packs
        JSONObject requestData = new JSONObject();
        try {
            // customerId comes from the customer record; operatorId and stbId come from stored
            // preferences.
            requestData.put("customerId", customerDetails.getString("customerId"));
            requestData.put("operatorId" ,SoldaZaDatabase.getPreference(getContext(),"operatorId"));
            requestData.put("stbId" ,SoldaZaDatabase.getPreference(getContext(),"stbId"));
            Log.i("request",requestData.toString());
            String url = "https://api.example/prod/" + "get-active-packs-test";
            // Volley delivers both callbacks on the main thread, which lets them build views
            // directly.
            JsonObjectRequest queueRequest = new JsonObjectRequest(Request.Method.POST, url, requestData, new Response.Listener<JSONObject>() {
                @Override
                public synchronized void onResponse(JSONObject response) {
                    try {

                        Log.i("res",response.toString());
                          SoldaZaDatabase database = new SoldaZaDatabase(getContext());
                          database.openDatabase();
                            // From this point activePacksArray is non-null, which the search
                            // watcher and the row buttons rely on.
                            activePacksArray = response.getJSONArray("active_pac");
                        cachedPacks = database.getAllPacks();

                        // Both fields start out pointing at the same array. Later refreshes assign
                        // new arrays only to activePackItems, so lastActivePackItems keeps the
                        // first result.
                        lastActivePackItems = activePackItems = database.getPacksByIds(activePacksArray);
                        basePackItems = database.getAvailablePacks(activePacksArray, "('Base Pack FTA')");
                        bouquetPackItems = database.getAvailablePacks(activePacksArray, "('Broadcaster Bouquet','MSO Bouquet','Others')");
                        payChannelItems = database.getAvailablePacks(activePacksArray, "('Pay Channel')");

                          database.close();
                        addPackRows(activePackItems, activePacksLayout, true);
                        addPackRows(basePackItems, basePacksLayout, false);
                        addPackRows(bouquetPackItems, bouquetPacksLayout, false);
                        addPackRows(payChannelItems, singleChannelsLayout, false);
                        // The print and apply buttons are made visible here, after the arrays
                        // their handlers read have been filled.
                        printModifyPackButton.setVisibility(View.VISIBLE);
                        applyPacksButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        VolleyLog.e("Error (Collection Report API) : ", error.getMessage());
                        // Failure is reported as a long toast; activePacksArray stays null.
                        Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            queue.add(queueRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Builds a plain-text receipt of the current activePackItems and passes it to
        // MainActivity's printer thread. Each separator is 32 dashes and each line ends in CR LF.
        printModifyPackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Have the print string generated here
                try {
                    StringBuilder printString = new StringBuilder();
                    // Header line: the stored operatorName, centred through
                    // MainActivity.centerText.
                    printString.append(MainActivity.centerText(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName"), true)).append("\r\n");
                    for (int i = 0; i < 32; ++i)
                        printString.append("-");
                    printString.append("\r\n");
                    printString.append(MainActivity.centerText("Channel Report", false)).append("\r\n");
                    // Print time as a 12-hour clock with an AM/PM marker, followed by
                    // day-month-year.
                    printString.append(MainActivity.centerText(new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault()).format(new Date()), false)).append("\r\n");
                    for (int i = 0; i < 32; ++i)
                        printString.append("-");
                    printString.append("\r\n");
                    printString.append(MainActivity.padRight("Channel Name", "Price"));
                    for (int i = 0; i < 32; ++i)
                        printString.append("-");
                    printString.append("\r\n");
                    float totalAmount = 0;
                    // Reads packTotalPrice as text and parses it twice: once to format the row and
                    // once to add to the total. For example, "100" and "18.5" print as 100.00 and
                    // 18.50, with a total of 118.50.
                    for(int i = 0; i< activePackItems.length(); ++i) {
                        JSONObject pack = activePackItems.getJSONObject(i);
                        // Locale.ENGLISH keeps the decimal separator a dot whatever the device
                        // locale.
                        printString.append(MainActivity.padRight(pack.getString("packName"), String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(pack.getString("packTotalPrice")))));
                        printString.append("\r\n");
                        totalAmount += Float.parseFloat(pack.getString("packTotalPrice"));
                    }
                    for (int i = 0; i < 32; ++i)
                        printString.append("-");
                    printString.append("\r\n");
                    // The total row uses the same two-decimal format as the pack rows.
                    printString.append(MainActivity.padRight("Total", String.format(Locale.ENGLISH, "%.2f", totalAmount))).append("\r\n");
                    for (int i = 0; i < 32; ++i)
                        printString.append("-");
                    // Closing line followed by blank lines to advance the paper past the text.
                    printString.append("\r\n").append(MainActivity.centerText("Thank You", false)).append("\r\n\r\n\r\n");
                    MainActivity.printerThread.print(printString.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        applyPacksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                // matches("") is true only for an empty field; any text from the date picker
                // passes.
                if(startDateEditText.getText().toString().matches("")){
                       startDateEditText.setError("You Must select start Date");
                    Toast.makeText(getActivity(),"You Must select start Date",Toast.LENGTH_SHORT).show();
                   }
                   else {
                    // The status is read again at click time, so it reflects any change since the
                    // page opened.
                    String Status=SoldaZaDatabase.getPreference(getContext(),"status");
                    // When the status is anything other than "Active", no request is sent, because
                    // all of the request code sits in the else branch.
                    if ((!Status.equals("Active"))) {
                        if ((getActivity()) != null) {
                            new AlertDialog.Builder(getActivity())

                                    .setMessage("Only Active Users Pack Can be Modified.")
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                            Log.e("Status", "InActive");
                            return;
                        }
                    }else{
                        Log.i("Status", "Active");

                        // Only the exact value "false" blocks the edit; any other stored value
                        // lets it continue.
                        if ((SoldaZaDatabase.getPreference(context, "editPermission").equals("false"))) {
                            if ((getActivity()) != null) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Error")
                                        .setMessage("You Don't have Permission to Modify the Pack.")
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            }
                           return;
                        }

                        SoldaZaDatabase database = new SoldaZaDatabase(getContext());
                        database.openDatabase();
                        // Re-reads the rows for the current working selection, including any Add
                        // or Remove changes, rather than the displayed activePackItems.
                        JSONArray packsArray = database.getPacksByIds(activePacksArray);
                        database.close();
                        // At least one base or bouquet pack has to stay selected
                        boolean basePackPresent = false;
                        for (int i = 0; i < packsArray.length(); ++i) {
                            JSONObject packItem = packsArray.getJSONObject(i);
                            // The same four types that fill the base and bouquet lists count here,
                            // compared without regard to case; a selection made only of pay
                            // channels is rejected.
                            if (packItem.getString("packType").equalsIgnoreCase("Base Pack FTA") || packItem.getString("packType").equalsIgnoreCase("Broadcaster Bouquet") || packItem.getString("packType").equalsIgnoreCase("MSO Bouquet") || packItem.getString("packType").equalsIgnoreCase("Others")) {
                                basePackPresent = true;
                                break;
                            }
                        }
                        if (!basePackPresent) {
                            Toast.makeText(getContext(), "At least one base pack is needed", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Request shape: stb_id and flag at the top level, other_details for
                        // customer, agent, duration, start date, flag and operator, and
                        // pack_details holding the full pack rows.
                        JSONArray packsDetails = new JSONArray();
                        JSONObject packRequest = new JSONObject();
                        JSONObject packDetails = new JSONObject();

                        packDetails.put("customer_id", customerDetails.getString("customerId"));

                        packDetails.put("agent_id", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));
                        packDetails.put("duration", selectedDuration);
                        // The date text is sent as shown, in the picker's dd/MM/yy form.
                        packDetails.put("startdate", startDateEditText.getText().toString());
                        packDetails.put("flag", SoldaZaDatabase.getPreference(getContext(), "flag"));

                        packDetails.put("operator_id", SoldaZaDatabase.getPreference(getContext(), "operatorId"));

                        for (int i = 0; i < packsArray.length(); ++i) {
                            packsDetails.put(packsArray.getJSONObject(i));
                            Log.i("packsArray ", String.valueOf(packsDetails));
                        }

                        packRequest.put("stb_id", SoldaZaDatabase.getPreference(getContext(), "stbId"));
                        packRequest.put("flag", SoldaZaDatabase.getPreference(getContext(), "flag"));
                        packRequest.put("other_details", packDetails);
                        packRequest.put("pack_details", packsDetails);

                        // Sums the three price fields over every selected pack. For example, packs
                        // with base, tax and total of 100, 18, 118 and 50, 9, 59 give 150.0, 27.0
                        // and 177.0.
                        Double totalBase = 0.0, totalTax = 0.0, totalPrice = 0.0;

                        for (int i = 0; i < packsDetails.length(); ++i) {
                            JSONObject packItem = packsDetails.getJSONObject(i);

                            totalBase += packItem.getDouble("packBasePrice");
                            totalTax += packItem.getDouble("packTaxPrice");
                            totalPrice += packItem.getDouble("packTotalPrice");

                        }

                        // The totals are stored as Double.toString text, such as "177.0", before
                        // the request is sent, so they keep these values even if the request then
                        // fails.
                        SoldaZaDatabase.savePreference(getContext(), "PackBasePrice", Double.toString(totalBase));
                        SoldaZaDatabase.savePreference(getContext(), "PackTax", Double.toString(totalTax));
                        SoldaZaDatabase.savePreference(getContext(), "PackTotal", Double.toString(totalPrice));

                        Log.i("totalbase API", String.valueOf(totalBase));

                        Log.i("packdetails API", String.valueOf(packRequest));

                        String url = "https://api.example/prod/mobile-modify-packs-test";
                        Log.i("ModifyPackAPI", packRequest.toString());
                        JsonObjectRequest queueRequest = new JsonObjectRequest(Request.Method.POST, url, packRequest, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject dataJson) {
                                Log.i("packdetails API", String.valueOf(dataJson));

                                try {
                                    // Flag "S" means success. The customer record is taken from
                                    // the fragment tagged ModifyPacksPage, and if no fragment has
                                    // that tag, requireNonNull throws and the exception is only
                                    // logged.
                                    if (dataJson.getString("p_out_mssg_flg").equalsIgnoreCase("S")) {
                                        Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), "Packs updated.", Toast.LENGTH_LONG).show();
                                        FragmentManager fragmentManager = getParentFragmentManager();
                                        JSONObject customerDetails = Objects.requireNonNull((ModifyPacksFragment) fragmentManager.findFragmentByTag("ModifyPacksPage")).getCustomerDetails();
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        // The payment page is added over this container rather
                                        // than replacing it, so this fragment stays in the manager
                                        // beneath it.
                                        transaction.add(R.id.main_activity_customer_fragment, new PaymentCollectionFragment(customerDetails), "PaymentCollectionPage");
                                        transaction.commit();
                                    }
                                    else if(dataJson.getString("p_out_mssg_flg").equalsIgnoreCase("E")){
                                        Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), "Customer has more than 1 stb", Toast.LENGTH_LONG).show();
                                        DashboardFragment.replaceCustomer(customerDetailsOf(ModifyPacksFragment.this));
                                        MainActivity.showMainView();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.e("Error (Register Customer) : ", error.getMessage());
                                Log.e("TAG", error.getMessage(), error);
                                // getActivity() is required to be non-null here, so an error
                                // arriving after the fragment has detached would throw inside the
                                // callback.
                                Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                            }
                        });
                        // Same single-use queue pattern as the load request: it stops itself after
                        // this one request finishes.
                        DiskBasedCache cache1 = new DiskBasedCache(Objects.requireNonNull(getActivity()).getApplicationContext().getCacheDir(), 0);
                        BasicNetwork network1 = new BasicNetwork(new HurlStack());
                        RequestQueue queue1 = new RequestQueue(cache1, network1);
                        queue1.start();
                        queue1.addRequestFinishedListener(request -> queue1.stop());
                        queue1.add(queueRequest);
                }
                    }}catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Pack-type selector that switches which available-pack section and section button are
        // visible.
        Spinner spinner = (Spinner) fragmentView.findViewById(R.id.pack_type);

        String[] items3 = new String[]{"Base Packs", "Bouquet Packs", "Pay Channels"};
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, items3);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter1);

        // Perform an action when an item is selected
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This method is called when an item is selected from the dropdown list
                selectedPackType = (String) parent.getItemAtPosition(position);

                // The chosen label, not its index, is stored under pack_pos.
                SoldaZaDatabase.savePreference(getContext(), "pack_pos", selectedPackType);

                Log.v("item", (String) parent.getItemAtPosition(position));
                Log.i("spinneritem", String.valueOf(selectedPackType));


                // The positions follow the order of items3: 0 is base packs, 1 bouquet packs, 2
                // pay channels. Each branch shows one card and its button and hides the other two,
                // and never changes the active card.
                if (position == 0) {
                    basePacksCardView.setVisibility(View.VISIBLE);
                    bouquetPacksCardView.setVisibility(View.GONE);
                    singleChannelsCardView.setVisibility(View.GONE);
                    basePacksButton.setVisibility(View.VISIBLE);
                    bouquetPacksButton.setVisibility(View.GONE);
                    singleChannelsButton.setVisibility(View.GONE);


                }
                if (position == 1) {
                    basePacksCardView.setVisibility(View.GONE);
                    bouquetPacksCardView.setVisibility(View.VISIBLE);
                    singleChannelsCardView.setVisibility(View.GONE);
                    basePacksButton.setVisibility(View.GONE);
                    bouquetPacksButton.setVisibility(View.VISIBLE);
                    singleChannelsButton.setVisibility(View.GONE);

                }
                if (position == 2) {
                    basePacksCardView.setVisibility(View.GONE);
                    bouquetPacksCardView.setVisibility(View.GONE);
                    singleChannelsCardView.setVisibility(View.VISIBLE);
                    basePacksButton.setVisibility(View.GONE);
                    bouquetPacksButton.setVisibility(View.GONE);
                    singleChannelsButton.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // This method is called when nothing is selected
            }
        });

        // Bound after the load request is queued, but the watcher below still ignores edits until
        // activePacksArray is set.
        searchBar = fragmentView.findViewById(R.id.searchBarEditText2);

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A restored page sets its search text before any packs are loaded.
                if (activePacksArray == null) {
                    return;
                }
                SoldaZaDatabase database = new SoldaZaDatabase(getContext());
                database.openDatabase();

                // Each typed query also gets the current search text, so only matching available
                // packs are listed.
                basePackItems = database.searchAvailablePacks(activePacksArray, "('Base Pack FTA')", searchBar.getText().toString());
                bouquetPackItems = database.searchAvailablePacks(activePacksArray, "('Broadcaster Bouquet','MSO Bouquet','Others')", searchBar.getText().toString());
                payChannelItems = database.searchAvailablePacks(activePacksArray, "('Pay Channel')", searchBar.getText().toString());


                database.close();
                    SoldaZaDatabase db = new SoldaZaDatabase(getContext());
        db.openDatabase();
        Log.i("searchbar", String.valueOf(searchBar));

        Log.i("serious", String.valueOf(searchBar.length()));
        Log.i("lenghth", String.valueOf(searchBar.length()));
        // Active packs are looked up by id alone, with no search text, so all of them stay listed;
        // only the three available lists are filtered.
        activePackItems = db.getPacksByIds(activePacksArray);
        basePackItems = db.searchAvailablePacks(activePacksArray, "('Base Pack FTA')",searchBar.getText().toString());
       bouquetPackItems = db.searchAvailablePacks(activePacksArray, "('Broadcaster Bouquet','MSO Bouquet','Others')",searchBar.getText().toString());
        payChannelItems = db.searchAvailablePacks(activePacksArray, "('Pay Channel')",searchBar.getText().toString());

        db.close();

        // Cleared before the rebuild, as in refreshPacks, because addPackRows appends rows.
        activePacksLayout.removeAllViews();
        basePacksLayout.removeAllViews();
        bouquetPacksLayout.removeAllViews();
        singleChannelsLayout.removeAllViews();
        addPackRows(activePackItems, activePacksLayout, true);
        addPackRows(basePackItems, basePacksLayout, false);
        addPackRows(bouquetPackItems, bouquetPacksLayout, false);
        addPackRows(payChannelItems, singleChannelsLayout, false);


                        }



        });

        // Shared by the listener and the click handler, so reopening the picker starts from the
        // last date chosen.
        Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date =new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker's monthOfYear is zero-based like Calendar.MONTH, so it is stored
                // without adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Two-digit day, month and year separated by slashes; Locale.US keeps the digits
                // ASCII. This text is what the apply handler sends as startdate.
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                startDateEditText.setText(sdf.format(myCalendar.getTime()));
            }

        };
       // Tapping the field opens a picker instead of taking typed input.
       startDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(Objects.requireNonNull(getContext()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                Log.i("startdate",String.valueOf(myCalendar));
            }
        })
;

        // Duration choices 1 to 6, sent as text in the modify request.
        Spinner spinnerOne = (Spinner) fragmentView.findViewById(R.id.duration_spinner);

        String[] items = new String[]{ "1","2","3","4","5","6"};
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(Objects.requireNonNull(getContext()),android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOne.setAdapter(adapter);

        spinnerOne.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Overwritten on every selection; the value at apply time is the one sent.
                selectedDuration = (String) parent.getItemAtPosition(position);

                Log.v("item", (String) parent.getItemAtPosition(position));
                Log.i("spinneritem", String.valueOf(selectedDuration));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        return fragmentView;
    }

    /**
     * Static accessor used by the "E" response branch to hand the customer record to the
     * dashboard.
     */
    public static JSONObject customerDetailsOf(ModifyPacksFragment fragment) {
        return fragment.customerDetails;
    }

    /**
     * Read through the fragment-manager lookup after a successful modify to pass the customer to
     * the payment page.
     */
    public JSONObject getCustomerDetails() {
       return customerDetails;
    }



    /**
     * Builds one horizontal row of three equal-weight cells (name, price, button), each taking a
     * third of the width against weight sum 3. An add value of true means the pack is already
     * active and gets Remove; false gets Add. Both buttons change activePacksArray and then call
     * refreshPacks, which discards this row and redraws every list.
     */
    @SuppressLint("SetTextI18n")
    public final synchronized void addPackRow(String packId, String packName, String packPrice, LinearLayout layout, Boolean add) {

        TextView packNameTextView = new TextView(getContext()),
                packPriceTextView = new TextView(getContext());
        Button addRemovePackButton = new Button(getContext());

        // getDimension returns pixels as a float, truncated to int for the four padding sides.
        packNameTextView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding));
        packPriceTextView.setPadding((int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding), (int) getResources().getDimension(R.dimen.textViewPadding));
        LinearLayout list_item = new LinearLayout(getContext());
        list_item.setOrientation(LinearLayout.HORIZONTAL);
        list_item.setWeightSum(3f);

        packNameTextView.setText(packName);
        packNameTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.00f));
        packNameTextView.setGravity(Gravity.CENTER);

        // Add appends an object with just a packId to activePacksArray; the refresh then moves
        // that pack into the active list.
        if (!add) {
            addRemovePackButton.setText("Add");
            addRemovePackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject newActivePack = new JSONObject();
                        newActivePack.put("packId", packId);
                        // Putting at index length() appends to the end of the array.
                        activePacksArray.put(activePacksArray.length(), newActivePack);
                        refreshPacks(ModifyPacksFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            addRemovePackButton.setText("Remove");
            addRemovePackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Removes only the first entry whose packId matches, then stops, because
                        // removal shifts later indices down. If an id appears twice, each click
                        // removes one copy.
                        for (int i = 0; i < activePacksArray.length(); ++i)
                            if (activePacksArray.getJSONObject(i).getString("packId").equals(packId)) {
                                activePacksArray.remove(i);
                                break;
                            }
                        refreshPacks(ModifyPacksFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Zero width with weight 1, matching the other two cells so the three share the row
        // equally.
        addRemovePackButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.00f));
        addRemovePackButton.setGravity(Gravity.CENTER);

        packPriceTextView.setText(packPrice);
        packPriceTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.00f));
        packPriceTextView.setGravity(Gravity.CENTER);

        // Cells are added in name, price, button order, left to right.
        list_item.addView(packNameTextView);
        list_item.addView(packPriceTextView);
        list_item.addView(addRemovePackButton);
        layout.addView(list_item);
    }

    /**
     * Adds one row per element, using packId, packName and packTotalPrice read as strings. An
     * element missing a key is skipped and logged while the rest are still added. packArray must
     * be non-null, because length() is called outside the try.
     */
    public final void addPackRows(JSONArray packArray, LinearLayout layout, Boolean add) {
        for (int i = 0; i < packArray.length(); ++i) {
            try {
                JSONObject packItem = packArray.getJSONObject(i);
                addPackRow(packItem.getString("packId"), packItem.getString("packName"), packItem.getString("packTotalPrice"), layout, add);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
