/*
 * Builds the settings screen and gives each card one job. Two sync cards post a stored id to a
 * server endpoint, each request through its own one-off Volley queue. On a reply they clear a
 * SoldaZaDatabase table and refill it from a JSON array, then swap a progress spinner back for the
 * card's icon and label. The pack card sends two requests, for packs and for areas, and only the
 * area request's handlers end the spinner. The sort and print cards open dialogs that load stored
 * string preferences when they open and write them back. The printer card lists devices from
 * MainActivity.printerThread and Bluetooth discovery as rows built by addDeviceEntry;
 * macAddressLayout's clickable flag and testPrintButton's visibility are shared by the layout
 * listener, the discovery receiver and those rows.
 */
package com.mb.sp.vkdigital.mainPageUI;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.soldaza.data.SoldaZaDatabase;
import app.customer.view.DialogDismissListener;
import app.customer.view.ScanBarcodeFragment;
import app.customer.view.SettingsDialogDismissListener;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the operator's app. It pulls packs, areas and customers from the server into
 * SoldaZaDatabase. It edits the sort and print preferences, stored as strings through
 * SoldaZaDatabase.savePreference. It also picks the Bluetooth printer by MAC address and sends a
 * test print.
 */
public class SettingsFragment extends Fragment {

    /**
     * Set from getContext() in onCreateView. It is used later by the device rows, the receiver
     * registration, the test print and the customer sync queue. Inside the discovery receiver, the
     * onReceive parameter of the same name hides this field.
     */
    public Context context;
    /**
     * macAddressLayout is the tap target that starts device listing, and its clickable flag also
     * guards against overlapping scans. bluetoothDevicesLayout holds one row per device, each
     * built by addDeviceEntry.
     */
    public LinearLayout macAddressLayout, bluetoothDevicesLayout;
    public TextView macAddressText;
    /**
     * Hidden when no printer MAC is stored and while discovery runs. Shown again when discovery
     * finishes or a device row is tapped.
     */
    public Button testPrintButton;
    /**
     * Hold the arrays from the latest sync replies: allPacks from all_packs, and allAreas and
     * allAgents from the area request.
     */
    public JSONArray allPacks, allAgents, allAreas;

    /**
     * Request code passed to requestPermissions when coarse location is missing, so a permission
     * result can be matched against it.
     */
    public int locationPermissionRequestCode = 150;


    /**
     * Empty public no-argument constructor, which the fragment framework needs in order to
     * recreate the fragment when its host is rebuilt.
     */
    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates fragment_settings, looks up each card, spinner and label by id, and attaches the
     * click handlers before returning the root view. The handlers capture these local views, so
     * they keep acting on this view hierarchy. The stored MAC address is read once here to fill
     * the label and to decide whether test print starts hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getContext();

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        this.macAddressLayout = rootView.findViewById(R.id.setMACAddress);
        this.bluetoothDevicesLayout = rootView.findViewById(R.id.bluetoothDevicesListLinearLayout);
        ProgressBar pb = rootView.findViewById(R.id.progress_circular3);
        CardView barcode = rootView.findViewById(R.id.barcode_click);
        CardView sort = rootView.findViewById(R.id.sort_click);
        CardView sync_pack = rootView.findViewById(R.id.sync_pack_click);
        ImageView pbd_pack = rootView.findViewById(R.id.hide_pack_img);
        TextView txt_pack = rootView.findViewById(R.id.hide_pack_txt);
        ProgressBar pb_pack = rootView.findViewById(R.id.progress_circular7);
        // Channel data sync. It shows the spinner, then sends two independent POSTs, one for packs
        // and one for areas and agents, each through its own queue. The replies can arrive in
        // either order. Only the area reply or its error restores the icon and label, and only the
        // area reply shows a status dialog, so a pack reply that arrives later changes nothing on
        // screen.
        sync_pack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With no activity attached, the pack request is skipped. The area request
                    // below then fails before it is queued, at the latest at
                    // Objects.requireNonNull(getActivity()), and the outer catch prints the
                    // exception, so nothing is sent.
                    if (getActivity() != null) {
                        pb_pack.setVisibility(View.VISIBLE);
                        pbd_pack.setVisibility(View.GONE);
                        txt_pack.setVisibility(View.GONE);
                        // A new queue is built for each tap, on the fragment's cache directory
                        // with a zero-byte disk cache limit. It is started before any request is
                        // added.
                        final DiskBasedCache cache = new DiskBasedCache(Objects.requireNonNull(getContext()).getCacheDir(), 0);
                        BasicNetwork network = new BasicNetwork(new HurlStack());

                        RequestQueue requestQueue = new RequestQueue(cache, network);
                        requestQueue.start();
                        // Each queue carries exactly one request. Stopping it once that request
                        // finishes, by reply or by error, ends its dispatcher threads instead of
                        // leaving them running.
                        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

                        // The body is {"operatorId": value}, with the value read from stored
                        // preferences. JSONObject.put removes the key when the value is null.
                        JSONObject jsonBody = new JSONObject();
                        try {
                            String operatorId = SoldaZaDatabase.getPreference(getContext(), "operatorId");
                            jsonBody.put("operatorId", operatorId);
                            String url = "https://api.example/prod/mobile-all-packs";

                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public synchronized void onResponse(JSONObject response) {

                                            try {
                                                Log.i("res", response.toString());

                                                // getJSONArray throws when all_packs is missing or
                                                // is not an array. The catch below then prints the
                                                // exception before any table is touched, so the
                                                // stored packs stay as they were.
                                                allPacks = response.getJSONArray("all_packs");

                                                SoldaZaDatabase db = new SoldaZaDatabase(getContext());
                                                // open the database
                                                db.openDatabase();

                                                // Clearing before inserting makes the reply replace
                                                // the pack table rather than add to it.
                                                db.clearPacks();

                                                db.insertChannelPacks(allPacks);

                                                db.close();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    try {
                                        // A failed pack request only logs and shows a toast. It
                                        // leaves the spinner alone; the area request's handlers
                                        // restore it.
                                        VolleyLog.e("Error (Collection Report API) : ", error.getMessage());
                                        Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                    } catch (Exception anr) {
                                        anr.printStackTrace();
                                    }
                                }
                            });
                            requestQueue.add(request);
                        } catch (JSONException | IndexOutOfBoundsException | NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                    // Runs whether or not the activity check above passed. It reads the same
                    // operatorId, and its handlers are the ones that end the channel sync on
                    // screen.
                    JSONObject jsonBody = new JSONObject();
                    try {
                        String operatorID = SoldaZaDatabase.getPreference(getContext(), "operatorId");

                        jsonBody.put("operatorId", operatorID);
                        String url = "https://api.example/prod/get-area-and-agent-list";
                        Log.i("details for get Agent", String.valueOf(jsonBody));

                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            Log.i("res", response.toString());

                                            // Both arrays are read before the database is opened.
                                            // A reply missing either key throws into the catch and
                                            // leaves the area table as it was. In that case the
                                            // spinner also stays visible, because the UI is
                                            // restored only further down.
                                            allAreas = response.getJSONArray("all_areas");

                                            allAgents = response.getJSONArray("all_agents");

                                            // create an instance of the database
                                            SoldaZaDatabase db = new SoldaZaDatabase(getContext());
                                            // open the database
                                            db.openDatabase();

                                            // Clearing first makes the reply's areas replace the
                                            // stored ones.
                                            db.clearAreas();
                                            if (allAreas != null) {
                                                db.insertAreas(allAreas);
                                            } else {
                                                Log.i("empty", "empty");
                                            }

                                            db.close();
                                            // The spinner is swapped back for the icon and label
                                            // only after the area table is rewritten and the
                                            // database closed.
                                            pb_pack.setVisibility(View.GONE);
                                            pbd_pack.setVisibility(View.VISIBLE);
                                            txt_pack.setVisibility(View.VISIBLE);
                                            // Status dialog built from the shared status layout:
                                            // comp_id carries the message and the dis button
                                            // closes the dialog.
                                            Dialog d = new Dialog(getContext(), R.style.Dialog);
                                            d.setContentView(R.layout.status);
                                            d.setTitle("Sync Channel Data Status");
                                            d.setCancelable(true);

                                            TextView txt = d.findViewById(R.id.comp_id);
                                            Button dis = d.findViewById(R.id.dis);
                                            txt.setText("Sync Channel Data Completed.");
                                            d.show();
                                            // Inside this anonymous listener, this is the
                                            // Response.Listener instance, not the fragment. That
                                            // instance, with the dialog, is what
                                            // DialogDismissListener receives.
                                            dis.setOnClickListener(new DialogDismissListener(this, d));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // On failure the spinner is hidden and a toast is shown, with no
                                // status dialog. The toast uses the activity's application context
                                // through Objects.requireNonNull.
                                VolleyLog.e("Error (Register Customer) : ", error.getMessage());
                                pb_pack.setVisibility(View.GONE);
                                pbd_pack.setVisibility(View.VISIBLE);
                                txt_pack.setVisibility(View.VISIBLE);
                                Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                error.printStackTrace();

                            }
                        });
                        // Here the request is built before the queue, the reverse of the pack
                        // request. The result is the same: a started one-request queue that stops
                        // itself when the request finishes.
                        final DiskBasedCache cache = new DiskBasedCache(Objects.requireNonNull(getActivity()).getApplicationContext().getCacheDir(), 0);
                        BasicNetwork network = new BasicNetwork(new HurlStack());
                        RequestQueue requestQueue = new RequestQueue(cache, network);
                        requestQueue.start();
                        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
                        requestQueue.add(request);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Sort dialog. It is shown before its switches and radio buttons are bound. Each change is
        // saved as it happens, so closing the dialog in any way keeps what was changed.
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    try {
                        // The dialog view is inflated with no parent, so its root layout
                        // parameters come from the AlertDialog once setView is called.
                        LayoutInflater layoutInflaterAndroid1 = LayoutInflater.from(getContext());
                        View mView1 = layoutInflaterAndroid1.inflate(R.layout.sort_dialog, null);
                        final AlertDialog alertDialogAndroid1 = new AlertDialog.Builder(getContext()).create();
                        alertDialogAndroid1.setView(mView1);

                        alertDialogAndroid1.show();


                        try {
                            final Switch sV = mView1.findViewById(R.id.statusCustomerPreference);
                            final Switch pV = mView1.findViewById(R.id.paidCustomerPreference);
                            final Switch uP = mView1.findViewById(R.id.unpaidCustomerPreference);
                            final Switch aL = mView1.findViewById(R.id.allCustomerPreference);
                            // Boolean.parseBoolean gives true only for the text true, ignoring
                            // case; null, empty or any other text reads as false. States are set
                            // before any listener is attached, so opening the dialog writes
                            // nothing.
                            sV.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "statusCustomerPreference")));
                            pV.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "paidCustomerPreference")));
                            uP.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "unpaidCustomerPreference")));
                            aL.setChecked(Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "allCustomerPreference")));
                            // The status switch is saved on its own and takes no part in the
                            // exclusion among paid, unpaid and all that the other three listeners
                            // keep.
                            sV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    SoldaZaDatabase.savePreference(getContext(), "statusCustomerPreference", String.valueOf(b));
                                }
                            });
                            pV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    SoldaZaDatabase.savePreference(getContext(), "paidCustomerPreference", String.valueOf(b));
                                    // Each change is saved at once. The other two filter switches
                                    // are then set off, and any of them that was on fires its own
                                    // listener in turn, which saves false. Turning a switch off
                                    // leaves the others as they are.
                                    if (!b) return;
                                    uP.setChecked(false);
                                    aL.setChecked(false);
                                }
                            });
                            // Same rule as the paid listener: switching unpaid on turns paid and
                            // all off, and switching it off touches nothing else.
                            uP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    SoldaZaDatabase.savePreference(getContext(), "unpaidCustomerPreference", String.valueOf(b));
                                    if (!b) return;
                                    pV.setChecked(false);
                                    aL.setChecked(false);
                                }
                            });
                            // Example: paid is on and the user turns on all. This listener saves
                            // allCustomerPreference as true. Unchecking paid fires its listener,
                            // which saves paidCustomerPreference as false and returns early.
                            // Unpaid is already off, so setChecked(false) on it fires nothing,
                            // because CompoundButton notifies only on a real change.
                            aL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    SoldaZaDatabase.savePreference(getContext(), "allCustomerPreference", String.valueOf(b));
                                    if (!b) return;
                                    pV.setChecked(false);
                                    uP.setChecked(false);
                                }
                            });
                        } catch (Exception e) {

                        }
                        // Reached even if the switch block threw, because that block has its own
                        // catch.
                        final RadioGroup radioGroup = mView1.findViewById(R.id.orderByRadioGroup);
                        final RadioButton radioEndDate = mView1.findViewById(R.id.radio_endDate);
                        final RadioButton radioDueAmount = mView1.findViewById(R.id.radio_dueAmount);
                        final RadioButton radioCustomerNumber = mView1.findViewById(R.id.radio_custNum);
                        // The stored sort key is applied before the group listener is attached at
                        // the end, so showing the dialog does not save it again. A stored value other
                        // than these three keys leaves no radio button checked.
                        if (SoldaZaDatabase.getPreference(getContext(), "sortByPreference").equalsIgnoreCase("endDate") && !radioEndDate.isChecked()) {
                            radioEndDate.toggle();
                        } else if (SoldaZaDatabase.getPreference(getContext(), "sortByPreference").equalsIgnoreCase("totalPayableAmount") && !radioDueAmount.isChecked()) {
                            radioDueAmount.toggle();
                        } else if (SoldaZaDatabase.getPreference(getContext(), "sortByPreference").equalsIgnoreCase("customerId") && !radioCustomerNumber.isChecked()) {
                            radioCustomerNumber.toggle();
                        }
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Maps the checked button to the stored sort key, using the same
                                // strings the code above compares against. An id outside the three
                                // cases, such as -1 when the group is cleared, saves nothing.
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

                    } catch (Exception e) {

                    }
                }
            }
        });
        // Switches MainActivity to its customer view and places a ScanBarcodeFragment in that
        // view's container under the tag barcode.
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.showCustomerView();
                ScanBarcodeFragment scanBarcode = new ScanBarcodeFragment();
                FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                // Uses add rather than replace, so any fragment already in
                // main_activity_customer_fragment stays under the scanner. The transaction is
                // committed without addToBackStack.
                fragmentTransaction.add(R.id.main_activity_customer_fragment, scanBarcode, "barcode");
                fragmentTransaction.commit();
            }
        });
        final CardView sync_cust = rootView.findViewById(R.id.sync_click);
        CardView printPrefer = rootView.findViewById(R.id.print_click);
        // Print preferences dialog. Unlike the sort dialog, the checkboxes and message are only
        // loaded here and are all saved together when Save is pressed. Closing the dialog any
        // other way discards the edits.
        printPrefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    try {
                        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
                        View mView = layoutInflaterAndroid.inflate(R.layout.print_dialog, null);
                        final AlertDialog alertDialogAndroid = new AlertDialog.Builder(getContext()).create();
                        alertDialogAndroid.setView(mView);
                        // The dialog is shown before its views are filled from preferences.
                        // Everything below runs in the same click, so the user sees the loaded
                        // values at once.
                        alertDialogAndroid.show();

                        final CheckBox operatorAddressPreference = (CheckBox) mView.findViewById(R.id.operatorAddressPreference);
                        final CheckBox customerAddressPreference = (CheckBox) mView.findViewById(R.id.customerAddressPreference);
                        final CheckBox setupBoxNumberPreference = (CheckBox) mView.findViewById(R.id.setupBoxNumberPreference);
                        final CheckBox viewingCardNumberPreference = (CheckBox) mView.findViewById(R.id.viewingCardNumberPreference);
                        final CheckBox gstinPreference = (CheckBox) mView.findViewById(R.id.GSTINPreference);
                        final CheckBox gstPreference = (CheckBox) mView.findViewById(R.id.GSTPreference);
                        final CheckBox supportNumberPreference = (CheckBox) mView.findViewById(R.id.supportNumberPreference);
                        final CheckBox endDatePreference = (CheckBox) mView.findViewById(R.id.endDatePreference);
                        final CheckBox Invoice = (CheckBox) mView.findViewById(R.id.inv);
                        final EditText customMessagePreference = (EditText) mView.findViewById(R.id.customMessagePreference);

                        // Each block sets a checkbox to its stored value by toggling only when the
                        // two differ, which gives the same result as setChecked(stored). Example:
                        // a box that starts checked, with the stored string false, is toggled off.
                        // A missing value also parses as false.
                        boolean isOperatorAddressEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "operatorAddressPreference"));
                        if ((operatorAddressPreference.isChecked() && !isOperatorAddressEnabled) || (!operatorAddressPreference.isChecked() && isOperatorAddressEnabled)) {
                            operatorAddressPreference.toggle();
                        }
                        boolean isEndDatePreferenceEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "endDatePreference"));
                        if ((endDatePreference.isChecked() && !isEndDatePreferenceEnabled) || (!endDatePreference.isChecked() && isEndDatePreferenceEnabled)) {
                            endDatePreference.toggle();
                        }
                        boolean isCustomerAddressEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "customerAddressPreference"));
                        if ((customerAddressPreference.isChecked() && !isCustomerAddressEnabled) || (!customerAddressPreference.isChecked() && isCustomerAddressEnabled)) {
                            customerAddressPreference.toggle();
                        }
                        // The invoice box is stored under the key invoice, not a name ending in
                        // Preference. Loading and saving must use the same string.
                        boolean isInvoiceEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "invoice"));
                        if ((Invoice.isChecked() && !isInvoiceEnabled) || (!Invoice.isChecked() && isInvoiceEnabled)) {
                            Invoice.toggle();
                        }
                        boolean isSetupBoxNumberEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "setupBoxNumberPreference"));
                        if ((setupBoxNumberPreference.isChecked() && !isSetupBoxNumberEnabled) || (!setupBoxNumberPreference.isChecked() && isSetupBoxNumberEnabled)) {
                            setupBoxNumberPreference.toggle();
                        }

                        boolean isViewingCardNumberEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "viewingCardNumberPreference"));
                        if ((viewingCardNumberPreference.isChecked() && !isViewingCardNumberEnabled) || (!viewingCardNumberPreference.isChecked() && isViewingCardNumberEnabled)) {
                            viewingCardNumberPreference.toggle();
                        }

                        boolean isGSTINPreferenceEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "GSTINPreference"));
                        if ((gstinPreference.isChecked() && !isGSTINPreferenceEnabled) || (!gstinPreference.isChecked() && isGSTINPreferenceEnabled)) {
                            gstinPreference.toggle();
                        }
                        boolean isGSTPreferenceEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "GSTPreference"));
                        if ((gstPreference.isChecked() && !isGSTPreferenceEnabled) || (!gstPreference.isChecked() && isGSTPreferenceEnabled)) {
                            gstPreference.toggle();
                        }
                        boolean isSupportNumberPreferenceEnabled = Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "supportNumberPreference"));
                        if ((supportNumberPreference.isChecked() && !isSupportNumberPreferenceEnabled) || (!supportNumberPreference.isChecked() && isSupportNumberPreferenceEnabled)) {
                            supportNumberPreference.toggle();
                        }
                        // The message box shows the stored text as it is. Whatever the box holds
                        // on Save, including an empty string, is written back.
                        customMessagePreference.setText(SoldaZaDatabase.getPreference(getContext(), "customMessagePreference"));
                        Button savePrintPreference = (Button) mView.findViewById(R.id.savePrintPreference);
                        // Writes the nine checkbox states as true or false strings, plus the
                        // message text, under the same keys the loading code reads. It then closes
                        // the dialog and shows a confirmation toast.
                        savePrintPreference.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoldaZaDatabase.savePreference(getContext(), "operatorAddressPreference", String.valueOf(operatorAddressPreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "customerAddressPreference", String.valueOf(customerAddressPreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "setupBoxNumberPreference", String.valueOf(setupBoxNumberPreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "viewingCardNumberPreference", String.valueOf(viewingCardNumberPreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "GSTINPreference", String.valueOf(gstinPreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "GSTPreference", String.valueOf(gstPreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "supportNumberPreference", String.valueOf(supportNumberPreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "customMessagePreference", customMessagePreference.getText().toString());
                                SoldaZaDatabase.savePreference(getContext(), "endDatePreference", String.valueOf(endDatePreference.isChecked()));
                                SoldaZaDatabase.savePreference(getContext(), "invoice", String.valueOf(Invoice.isChecked()));

                                alertDialogAndroid.dismiss();
                                Toast.makeText(getContext(), "Preferences saved successfully.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }
        });
        ImageView pbd = rootView.findViewById(R.id.hide_img);
        TextView txt_sync = rootView.findViewById(R.id.hide_txt);
        // Customer down-sync. It posts the stored agentId to down-sync-offline, and on success
        // replaces the stored customers with the results array and shows a completion dialog. On a
        // network error it shows a failure dialog instead.
        sync_cust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    JSONObject jsonBody = new JSONObject();
                    // The spinner replaces the icon and label before the request exists. Each
                    // response path below (success, parse failure or network error) swaps them
                    // back.
                    pb.setVisibility(View.VISIBLE);
                    pbd.setVisibility(View.GONE);
                    txt_sync.setVisibility(View.GONE);
                    JsonObjectRequest request;
                    try {
                        // Keyed by agentId, where the channel sync uses operatorId.
                        String agentId = SoldaZaDatabase.getPreference(getContext(), "agentId");
                        jsonBody.put("agentId", agentId);
                        String url = "https://api.example/prod/" + "down-sync-offline";

                        request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.i("Response", response.toString());
                                        try {
                                            // results is read before the database is opened, so a
                                            // response without it leaves the stored customers.
                                            JSONArray results = response.getJSONArray("results");
                                            // create an instance of the database
                                            SoldaZaDatabase db = new SoldaZaDatabase(getContext());
                                            // open the database
                                            db.openDatabase();

                                            // Clearing first makes the reply replace the stored
                                            // customers rather than add to them.
                                            db.clearCustomers();

                                            db.insertCustomers(results);

                                            db.close();
                                            // The spinner is restored only after the customer
                                            // table is rewritten and the database closed.
                                            pb.setVisibility(View.GONE);
                                            pbd.setVisibility(View.VISIBLE);
                                            txt_sync.setVisibility(View.VISIBLE);
                                            Dialog d = new Dialog(getContext(), R.style.Dialog);
                                            d.setContentView(R.layout.status);
                                            d.setTitle("Sync Status");
                                            d.setCancelable(true);

                                            TextView txt = d.findViewById(R.id.comp_id);
                                            Button dis = d.findViewById(R.id.dis);
                                            txt.setText("Sync Completed");
                                            d.show();
                                            // As in the channel sync, this passes the anonymous
                                            // Response.Listener, not the fragment, to
                                            // SettingsDialogDismissListener.
                                            dis.setOnClickListener(new SettingsDialogDismissListener(this, d));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            pb.setVisibility(View.GONE);
                                            pbd.setVisibility(View.VISIBLE);
                                            txt_sync.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Network failures reset the spinner before anything that can
                                // throw, so the card is restored even when the failure dialog
                                // cannot be built.
                                VolleyLog.e("Error (Down Sync) : ", error.getMessage());
                                pb.setVisibility(View.GONE);
                                pbd.setVisibility(View.VISIBLE);
                                txt_sync.setVisibility(View.VISIBLE);
                                try {
                                    // Objects.requireNonNull throws if getContext() returns null. The
                                    // failure dialog is then skipped and the exception is only
                                    // printed.
                                    final Dialog d = new Dialog(Objects.requireNonNull(getContext()), R.style.Dialog);
                                    d.setContentView(R.layout.status);
                                    d.setTitle("Sync Status");
                                    d.setCancelable(true);

                                    TextView txt = d.findViewById(R.id.comp_id);
                                    Button dis = d.findViewById(R.id.dis);
                                    txt.setText("Sync Failed");
                                    d.show();
                                    dis.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            d.dismiss();
                                        }
                                    });

                                } catch (Exception anr) {
                                    anr.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing is queued when the body or the request cannot be built; the
                        // exception is only printed.
                        return;
                    }
                    try {
                        // Uses the context field captured in onCreateView rather than
                        // getContext(). An exception while building or starting the queue is
                        // caught silently and the request is not sent.
                        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 0);
                        BasicNetwork network = new BasicNetwork(new HurlStack());
                        RequestQueue requestQueue = new RequestQueue(cache, network);
                        requestQueue.start();
                        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
                        requestQueue.add(request);
                    } catch (Exception e) {

                    }
                }
            }
        });

        macAddressText = (TextView) rootView.findViewById(R.id.displayMACAddress);
        testPrintButton = (Button) rootView.findViewById(R.id.testPrintForMAC);

        // An empty stored MAC means no printer has been picked, so test print starts hidden until
        // a device row is tapped or discovery finishes.
        if (!SoldaZaDatabase.getPreference(context, "printerMACAddress").isEmpty()) {
            macAddressText.setText(SoldaZaDatabase.getPreference(context, "printerMACAddress"));
        } else {
            testPrintButton.setVisibility(View.INVISIBLE);
        }

        macAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                try {
                    // The layout stays unclickable until a device row is tapped in addDeviceEntry,
                    // discovery finishes, or no discovery is started. This keeps a second list and
                    // a second discovery receiver from starting while one is showing.
                    macAddressLayout.setClickable(false);
                    bluetoothDevicesLayout.setVisibility(View.VISIBLE);
                    // Old rows are removed first, so a repeated tap rebuilds the list instead of
                    // appending duplicate rows.
                    bluetoothDevicesLayout.removeAllViews();

                    // Paired devices are listed at once, before the permission check, so they
                    // appear even when scanning is not allowed.
                    final Set<BluetoothDevice> devices = MainActivity.printerThread.getPairedDevices();

                    //Display list of devices that are already paired.
                    if (devices.size() > 0) {
                        for (BluetoothDevice device : devices) {
                            addDeviceEntry(device.getName(), device.getAddress());
                        }
                    }

                    // From API level 23 (M), discovery results need coarse location permission.
                    // Without it the permission is requested, no scan starts, and the layout is
                    // made clickable again so the user can tap once more after granting it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationPermissionRequestCode);
                        Toast.makeText(context, "Location permission required if you want to scan for bluetooth devices.", Toast.LENGTH_SHORT).show();
                        macAddressLayout.setClickable(true);
                    } else {
                        // The receiver lasts for a single scan. It adds rows as devices are found,
                        // and on the finished broadcast it unregisters itself and frees the layout
                        // for another tap.
                        final BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public synchronized void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                // When discovery finds a device
                                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                    // Get the BluetoothDevice object from the Intent
                                    try {
                                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                        if (device != null) {
                                            String deviceName = device.getName();
                                            String deviceAddress = device.getAddress();
                                            // devices starts as the paired set, so a paired device
                                            // reported again by discovery, or a device found
                                            // twice, gets a single row. contains relies on
                                            // BluetoothDevice equality, which compares addresses.
                                            if (!devices.contains(device)) {
                                                addDeviceEntry(deviceName, deviceAddress);
                                                devices.add(device);
                                            }
                                        }
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                                    Toast.makeText(context, "Started Discovery", Toast.LENGTH_LONG).show();
                                    // Test print is hidden while a scan runs and brought back when
                                    // it ends, even if no device was picked; its click handler
                                    // checks for a stored MAC.
                                    testPrintButton.setVisibility(View.INVISIBLE);

                                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                                    Toast.makeText(context, "Done Discovery", Toast.LENGTH_LONG).show();

                                    testPrintButton.setVisibility(View.VISIBLE);
                                    // Unregistering here means the next tap registers a fresh
                                    // receiver instead of adding a second one on top of this one.
                                    context.unregisterReceiver(this);
                                    macAddressLayout.setClickable(true);
                                }
                            }
                        };
                        // One filter covers found devices and the start and end of discovery, the
                        // three actions onReceive checks.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        context.registerReceiver(receiver, filter);
                        // The receiver is registered just above, before discovery is started, so
                        // it is already listening for this scan's started broadcast and its first
                        // results.
                        MainActivity.printerThread.cancelDiscovery();
                        MainActivity.printerThread.startDiscovery();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Prints a short sample receipt through printerThread, then, if the device list is still
        // showing, asks whether to keep using this printer.
        testPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // Handles taps made before any device is picked, which can happen because the end
                // of discovery makes the button visible.
                if (SoldaZaDatabase.getPreference(context, "printerMACAddress").isEmpty()) {
                    Toast.makeText(context, "Please select a device to continue...", Toast.LENGTH_LONG).show();
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(MainActivity.centerText("Test Print", false));
                    builder.append("\r\n");
                    // Twelve-hour time with an AM/PM marker, then day-month-year, formatted in the
                    // device's default locale, so the marker text follows the device language.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault());
                    String currentTime = simpleDateFormat.format(new Date());
                    builder.append(MainActivity.centerText(currentTime, false));
                    builder.append("\r\n");
                    String line = "";
                    // Builds a rule of 32 dashes between the header and the greeting.
                    for (int i = 0; i < 32; i++) {
                        line += "-";
                    }
                    builder.append(line);
                    builder.append("\r\n");
                    // Objects.requireNonNull throws a NullPointerException here if the fragment
                    // has no context at tap time. The stored agentName is printed as it is.
                    builder.append("Dear ").append(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentName"));
                    builder.append("\r\n");
                    builder.append("Printing test complete.");
                    builder.append("\r\n");
                    builder.append("\r\n");
                    builder.append("\r\n");
                    // Printing happens before the confirm dialog, so the sample goes out whichever
                    // button is chosen afterwards.
                    MainActivity.printerThread.print(builder.toString());
                    // A visible list means the user has just been choosing a device. Okay hides
                    // and empties it, and No leaves it open. The MAC was already saved when the
                    // row was tapped, so neither button changes the stored printer.
                    if (bluetoothDevicesLayout.getVisibility() == View.VISIBLE) {
                        new AlertDialog.Builder(context).setMessage("Confirm using this device ? ").setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bluetoothDevicesLayout.setVisibility(View.GONE);
                                bluetoothDevicesLayout.removeAllViews();
                            }
                        }).setNegativeButton("No", null).show();
                    }


                }
            }
        });

        return rootView;
    }

    /**
     * Appends one tappable row for a device to bluetoothDevicesLayout; it is called for each
     * paired device and for each new discovery result. Tapping the row makes that device the
     * printer: it stores the MAC under printerMACAddress, shows it, makes the device list tappable
     * again, shows test print and asks printerThread to connect.
     */
    public final void addDeviceEntry(String deviceName, final String deviceAddress) {
        TextView name = new TextView(context);
        TextView address = new TextView(context);

        // getDimension returns pixels as a float, cast to int here, so both text views get the
        // same padding on all four sides.
        name.setPadding(
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding));
        address.setPadding(
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding),
                (int) getResources().getDimension(R.dimen.textViewPadding));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        name.setText(deviceName);
        // The name is shown at 20sp with the address at 12sp beside it in a horizontal row. A null
        // device name leaves the name view empty.
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        ll.addView(name);

        address.setText(deviceAddress);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ll.addView(address);

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is saved before connecting, so it is kept even if the connection
                // fails. Tapping a row neither stops discovery nor unregisters the receiver, so
                // more rows can still appear.
                SoldaZaDatabase.savePreference(context, "printerMACAddress", deviceAddress);
                macAddressText.setText(deviceAddress);
                macAddressLayout.setClickable(true);
                testPrintButton.setVisibility(View.VISIBLE);
                // connect receives only the MAC string; the device name is not stored anywhere.
                MainActivity.printerThread.connect(deviceAddress);
            }
        });
        bluetoothDevicesLayout.addView(ll);
    }

}
