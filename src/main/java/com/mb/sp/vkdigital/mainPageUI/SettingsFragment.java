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

import app.client.core.common.data.LocalDatabase;
import app.customer.view.DialogDismissListener;
import app.customer.view.ScanBarcodeFragment;
import app.customer.view.SettingsDialogDismissListener;

import c.a.b.p;
import c.a.b.q;
import c.a.b.u;
import c.a.b.v;
import c.a.b.w.b_2;
import c.a.b.w.d_2;
import c.a.b.w.f;
import c.a.b.w.g;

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
 * LocalDatabase. It edits the sort and print preferences, stored as strings through
 * LocalDatabase.savePreference. It also picks the Bluetooth printer by MAC address and sends a
 * test print.
 */
public class SettingsFragment extends Fragment {

    public Context context;
    public LinearLayout macAddressLayout, bluetoothDevicesLayout;
    public TextView macAddressText;
    public Button testPrintButton;
    public JSONArray allPacks, allAgents, allAreas;

    /**
     * Passed with the coarse-location request made before Bluetooth discovery, so the permission
     * result can be matched to it.
     */
    public int locationPermissionRequestCode = 150;


    public SettingsFragment() {
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = n();
        g();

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
        sync_pack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only the pack request depends on this check. The area and agent request
                    // below sits outside it and is sent on every tap.
                    if (g() != null) {
                        pb_pack.setVisibility(View.VISIBLE);
                        pbd_pack.setVisibility(View.GONE);
                        txt_pack.setVisibility(View.GONE);
                        final d_2 cache = new d_2(Objects.requireNonNull(n()).getCacheDir(), 0);
                        b_2 network = new b_2(new f());

                        p requestQueue = new p(cache, network);
                        requestQueue.a();

                        JSONObject jsonBody = new JSONObject();
                        try {
                            // The pack and area requests are both keyed by the operatorId
                            // preference. The customer sync uses agentId instead.
                            String operatorId = LocalDatabase.getPreference(n(), "operatorId");
                            jsonBody.put("operatorId", operatorId);
                            String url = "https://api.example/prod/mobile-all-packs";

                            g request = new g(1, url, jsonBody,
                                    new q.b_2<JSONObject>() {
                                        @Override
                                        public synchronized void a(JSONObject response) {

                                            try {
                                                Log.i("res", response.toString());

                                                // all_packs is read before the database is opened.
                                                // getJSONArray throws when the key is absent, so
                                                // such a response leaves the stored packs untouched.
                                                allPacks = response.getJSONArray("all_packs");

                                                LocalDatabase db = new LocalDatabase(n());
                                                // open the database
                                                db.openDatabase();

                                                // Packs are replaced wholesale: the table is
                                                // cleared, then filled from the response.
                                                db.clearPacks();

                                                db.insertChannelPacks(allPacks);

                                                db.close();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new q.a_2() {
                                @Override
                                public void a(u error) {
                                    try {
                                        v.b("Error (Collection Report API) : ", error.getMessage());
                                        Toast.makeText(n(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                    } catch (Exception anr) {
                                        anr.printStackTrace();
                                    }
                                }
                            });
                            requestQueue.a(request);
                        } catch (JSONException | IndexOutOfBoundsException | NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                    // This request is built and queued on its own queue, separate from the pack
                    // request above.
                    JSONObject jsonBody = new JSONObject();
                    try {
                        String operatorID = LocalDatabase.getPreference(n(), "operatorId");

                        jsonBody.put("operatorId", operatorID);
                        String url = "https://api.example/prod/get-area-and-agent-list";
                        Log.i("details for get Agent", String.valueOf(jsonBody));

                        g request = new g(1, url, jsonBody,
                                new q.b_2() {
                                    @Override
                                    public void a(Object o) {
                                        JSONObject response = (JSONObject) o;
                                        try {
                                            Log.i("res", response.toString());

                                            // Both arrays are read before clearAreas runs, so a
                                            // response missing either key leaves the stored areas
                                            // as they are.
                                            allAreas = response.getJSONArray("all_areas");

                                            allAgents = response.getJSONArray("all_agents");

                                            // create an instance of the database
                                            LocalDatabase db = new LocalDatabase(n());
                                            // open the database
                                            db.openDatabase();

                                            db.clearAreas();
                                            if (allAreas != null) {
                                                db.insertAreas(allAreas);
                                            } else {
                                                Log.i("empty", "empty");
                                            }

                                            db.close();
                                            // The pack card returns to its idle look here, after
                                            // the area data is stored. The pack response handler
                                            // does not touch these views.
                                            pb_pack.setVisibility(View.GONE);
                                            pbd_pack.setVisibility(View.VISIBLE);
                                            txt_pack.setVisibility(View.VISIBLE);
                                            Dialog d = new Dialog(n(), R.style.Dialog);
                                            d.setContentView(R.layout.status);
                                            d.setTitle("Sync Channel Data Status");
                                            d.setCancelable(true);

                                            TextView txt = d.findViewById(R.id.comp_id);
                                            Button dis = d.findViewById(R.id.dis);
                                            txt.setText("Sync Channel Data Completed.");
                                            d.show();
                                            // Here this is the anonymous response listener, not
                                            // the fragment.
                                            dis.setOnClickListener(new DialogDismissListener(this, d));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new q.a_2() {
                            @Override
                            public void a(u error) {

                                v.b("Error (Register Customer) : ", error.getMessage());
                                Toast.makeText(Objects.requireNonNull(g()).getApplicationContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                error.printStackTrace();

                            }
                        });
                        final d_2 cache = new d_2(Objects.requireNonNull(g()).getApplicationContext().getCacheDir(), 0);
                        b_2 network = new b_2(new f());
                        p requestQueue = new p(cache, network);
                        requestQueue.a();
                        requestQueue.a(request);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (g() != null) {
                    try {
                        LayoutInflater layoutInflaterAndroid1 = LayoutInflater.from(n());
                        View mView1 = layoutInflaterAndroid1.inflate(R.layout.sort_dialog, null);
                        final AlertDialog alertDialogAndroid1 = new AlertDialog.Builder(n()).create();
                        alertDialogAndroid1.setView(mView1);

                        alertDialogAndroid1.show();


                        try {
                            // Status is saved on its own and does not affect the paid, unpaid and
                            // all switches.
                            final Switch sV = mView1.findViewById(R.id.statusCustomerPreference);
                            final Switch pV = mView1.findViewById(R.id.paidCustomerPreference);
                            final Switch uP = mView1.findViewById(R.id.unpaidCustomerPreference);
                            final Switch aL = mView1.findViewById(R.id.allCustomerPreference);
                            // The switches are set from stored values before any listener is
                            // attached, so restoring the saved state writes no preference and
                            // clears none of the other switches.
                            sV.setChecked(Boolean.parseBoolean(LocalDatabase.getPreference(n(), "statusCustomerPreference")));
                            pV.setChecked(Boolean.parseBoolean(LocalDatabase.getPreference(n(), "paidCustomerPreference")));
                            uP.setChecked(Boolean.parseBoolean(LocalDatabase.getPreference(n(), "unpaidCustomerPreference")));
                            aL.setChecked(Boolean.parseBoolean(LocalDatabase.getPreference(n(), "allCustomerPreference")));
                            sV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    LocalDatabase.savePreference(n(), "statusCustomerPreference", String.valueOf(b));
                                }
                            });
                            pV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    LocalDatabase.savePreference(n(), "paidCustomerPreference", String.valueOf(b));
                                    // Each change is saved at once. The other two filter switches
                                    // are then set off, and any of them that was on fires its own
                                    // listener in turn, which saves false and sets off its
                                    // partners.
                                    uP.setChecked(false);
                                    aL.setChecked(false);
                                }
                            });
                            uP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    LocalDatabase.savePreference(n(), "unpaidCustomerPreference", String.valueOf(b));
                                    pV.setChecked(false);
                                    aL.setChecked(false);
                                }
                            });
                            aL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    LocalDatabase.savePreference(n(), "allCustomerPreference", String.valueOf(b));
                                    pV.setChecked(false);
                                    uP.setChecked(false);
                                }
                            });
                        } catch (Exception e) {

                        }
                        final RadioGroup radioGroup = mView1.findViewById(R.id.orderByRadioGroup);
                        final RadioButton radioEndDate = mView1.findViewById(R.id.radio_endDate);
                        final RadioButton radioDueAmount = mView1.findViewById(R.id.radio_dueAmount);
                        final RadioButton radioCustomerNumber = mView1.findViewById(R.id.radio_custNum);
                        // The stored sort key is applied before the group listener is attached at
                        // 303, so showing the dialog does not save it again. A stored value other
                        // than these three keys leaves no radio button checked.
                        if (LocalDatabase.getPreference(n(), "sortByPreference").equalsIgnoreCase("endDate") && !radioEndDate.isChecked()) {
                            radioEndDate.toggle();
                        } else if (LocalDatabase.getPreference(n(), "sortByPreference").equalsIgnoreCase("totalPayableAmount") && !radioDueAmount.isChecked()) {
                            radioDueAmount.toggle();
                        } else if (LocalDatabase.getPreference(n(), "sortByPreference").equalsIgnoreCase("customerId") && !radioCustomerNumber.isChecked()) {
                            radioCustomerNumber.toggle();
                        }
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                switch (checkedId) {
                                    case R.id.radio_endDate:
                                        LocalDatabase.savePreference(n(), "sortByPreference", "endDate");
                                        break;
                                    case R.id.radio_dueAmount:
                                        LocalDatabase.savePreference(n(), "sortByPreference", "totalPayableAmount");
                                        break;
                                    case R.id.radio_custNum:
                                        LocalDatabase.savePreference(n(), "sortByPreference", "customerId");
                                        break;
                                }
                            }
                        });

                    } catch (Exception e) {

                    }
                }
            }
        });
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.showCustomerView();
                ScanBarcodeFragment scanBarcode = new ScanBarcodeFragment();
                b.k.a.q fragmentTransaction = Objects.requireNonNull(g()).g().a();
                fragmentTransaction.a(R.id.main_activity_customer_fragment, scanBarcode, "barcode");
                fragmentTransaction.a();
            }
        });
        final CardView sync_cust = rootView.findViewById(R.id.sync_click);
        CardView printPrefer = rootView.findViewById(R.id.print_click);
        printPrefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (g() != null) {
                    try {
                        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(n());
                        View mView = layoutInflaterAndroid.inflate(R.layout.print_dialog, null);
                        final AlertDialog alertDialogAndroid = new AlertDialog.Builder(n()).create();
                        alertDialogAndroid.setView(mView);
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

                        // Boolean.parseBoolean yields false for anything but "true" (case
                        // ignored), so a preference never saved shows unchecked.
                        boolean isOperatorAddressEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "operatorAddressPreference"));
                        // Each box is toggled only when its state differs from the stored value,
                        // so it ends up matching the saved preference.
                        if ((operatorAddressPreference.isChecked() && !isOperatorAddressEnabled) || (!operatorAddressPreference.isChecked() && isOperatorAddressEnabled)) {
                            operatorAddressPreference.toggle();
                        }
                        boolean isEndDatePreferenceEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "endDatePreference"));
                        if ((endDatePreference.isChecked() && !isEndDatePreferenceEnabled) || (!endDatePreference.isChecked() && isEndDatePreferenceEnabled)) {
                            endDatePreference.toggle();
                        }
                        boolean isCustomerAddressEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "customerAddressPreference"));
                        if ((customerAddressPreference.isChecked() && !isCustomerAddressEnabled) || (!customerAddressPreference.isChecked() && isCustomerAddressEnabled)) {
                            customerAddressPreference.toggle();
                        }
                        boolean isInvoiceEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "invoice"));
                        if ((Invoice.isChecked() && !isInvoiceEnabled) || (!Invoice.isChecked() && isInvoiceEnabled)) {
                            Invoice.toggle();
                        }
                        boolean isSetupBoxNumberEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "setupBoxNumberPreference"));
                        if ((setupBoxNumberPreference.isChecked() && !isSetupBoxNumberEnabled) || (!setupBoxNumberPreference.isChecked() && isSetupBoxNumberEnabled)) {
                            setupBoxNumberPreference.toggle();
                        }

                        boolean isViewingCardNumberEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "viewingCardNumberPreference"));
                        if ((viewingCardNumberPreference.isChecked() && !isViewingCardNumberEnabled) || (!viewingCardNumberPreference.isChecked() && isViewingCardNumberEnabled)) {
                            viewingCardNumberPreference.toggle();
                        }

                        boolean isGSTINPreferenceEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "GSTINPreference"));
                        if ((gstinPreference.isChecked() && !isGSTINPreferenceEnabled) || (!gstinPreference.isChecked() && isGSTINPreferenceEnabled)) {
                            gstinPreference.toggle();
                        }
                        boolean isGSTPreferenceEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "GSTPreference"));
                        if ((gstPreference.isChecked() && !isGSTPreferenceEnabled) || (!gstPreference.isChecked() && isGSTPreferenceEnabled)) {
                            gstPreference.toggle();
                        }
                        boolean isSupportNumberPreferenceEnabled = Boolean.parseBoolean(LocalDatabase.getPreference(n(), "supportNumberPreference"));
                        if ((supportNumberPreference.isChecked() && !isSupportNumberPreferenceEnabled) || (!supportNumberPreference.isChecked() && isSupportNumberPreferenceEnabled)) {
                            supportNumberPreference.toggle();
                        }
                        // The custom message is restored as the plain stored text.
                        customMessagePreference.setText(LocalDatabase.getPreference(n(), "customMessagePreference"));
                        Button savePrintPreference = (Button) mView.findViewById(R.id.savePrintPreference);
                        // Nothing is written until Save is pressed. Closing the dialog any other
                        // way discards the changes.
                        savePrintPreference.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LocalDatabase.savePreference(n(), "operatorAddressPreference", String.valueOf(operatorAddressPreference.isChecked()));
                                LocalDatabase.savePreference(n(), "customerAddressPreference", String.valueOf(customerAddressPreference.isChecked()));
                                LocalDatabase.savePreference(n(), "setupBoxNumberPreference", String.valueOf(setupBoxNumberPreference.isChecked()));
                                LocalDatabase.savePreference(n(), "viewingCardNumberPreference", String.valueOf(viewingCardNumberPreference.isChecked()));
                                LocalDatabase.savePreference(n(), "GSTINPreference", String.valueOf(gstinPreference.isChecked()));
                                LocalDatabase.savePreference(n(), "GSTPreference", String.valueOf(gstPreference.isChecked()));
                                LocalDatabase.savePreference(n(), "supportNumberPreference", String.valueOf(supportNumberPreference.isChecked()));
                                // The custom message is the only print preference stored as free
                                // text. The other nine are stored as "true" or "false".
                                LocalDatabase.savePreference(n(), "customMessagePreference", customMessagePreference.getText().toString());
                                LocalDatabase.savePreference(n(), "endDatePreference", String.valueOf(endDatePreference.isChecked()));
                                LocalDatabase.savePreference(n(), "invoice", String.valueOf(Invoice.isChecked()));

                                // The dialog is closed only after all ten preferences are written.
                                alertDialogAndroid.dismiss();
                                Toast.makeText(n(), "Preferences saved successfully.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }
        });
        ImageView pbd = rootView.findViewById(R.id.hide_img);
        TextView txt_sync = rootView.findViewById(R.id.hide_txt);
        sync_cust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (g() != null) {
                    JSONObject jsonBody = new JSONObject();
                    pb.setVisibility(View.VISIBLE);
                    pbd.setVisibility(View.GONE);
                    txt_sync.setVisibility(View.GONE);
                    g request;
                    try {
                        // The customer download is keyed by the agentId preference.
                        String agentId = LocalDatabase.getPreference(n(), "agentId");
                        jsonBody.put("agentId", agentId);
                        String url = "https://api.example/prod/" + "down-sync-offline";

                        request = new g(1, url, jsonBody,
                                new q.b_2() {
                                    @Override
                                    public void a(Object o) {
                                        JSONObject response = (JSONObject) o;
                                        Log.i("Response", response.toString());
                                        try {
                                            // create an instance of the database
                                            LocalDatabase db = new LocalDatabase(n());
                                            // open the database
                                            db.openDatabase();

                                            // Customers are replaced wholesale by the response's
                                            // results array.
                                            db.clearCustomers();

                                            db.insertCustomers(response.getJSONArray("results"));

                                            db.close();
                                            pb.setVisibility(View.GONE);
                                            pbd.setVisibility(View.VISIBLE);
                                            txt_sync.setVisibility(View.VISIBLE);
                                            Dialog d = new Dialog(n(), R.style.Dialog);
                                            d.setContentView(R.layout.status);
                                            d.setTitle("Sync Status");
                                            d.setCancelable(true);

                                            TextView txt = d.findViewById(R.id.comp_id);
                                            Button dis = d.findViewById(R.id.dis);
                                            txt.setText("Sync Completed");
                                            d.show();
                                            // Here this is the anonymous response listener, not
                                            // the fragment.
                                            dis.setOnClickListener(new SettingsDialogDismissListener(this, d));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new q.a_2() {
                            @Override
                            public void a(u error) {

                                v.b("Error (Down Sync) : ", error.getMessage());
                                try {
                                    // Objects.requireNonNull throws if n() returns null. The
                                    // failure dialog is then skipped and the exception is only
                                    // printed.
                                    final Dialog d = new Dialog(Objects.requireNonNull(n()), R.style.Dialog);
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
                        // No request was built, so nothing is queued.
                        return;
                    }
                    try {
                        // This uses the context captured in onCreateView.
                        d_2 cache = new d_2(context.getCacheDir(), 0);
                        b_2 network = new b_2(new f());
                        p requestQueue = new p(cache, network);
                        requestQueue.a();
                        requestQueue.a(request);
                    } catch (Exception e) {

                    }
                }
            }
        });

        macAddressText = (TextView) rootView.findViewById(R.id.displayMACAddress);
        testPrintButton = (Button) rootView.findViewById(R.id.testPrintForMAC);

        // getPreference must give a non-null string here. An empty printer address means no
        // printer has been chosen yet, so there is nothing to test.
        if (!LocalDatabase.getPreference(context, "printerMACAddress").isEmpty()) {
            macAddressText.setText(LocalDatabase.getPreference(context, "printerMACAddress"));
        } else {
            testPrintButton.setVisibility(View.INVISIBLE);
        }

        macAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                try {
                    // The layout stays unclickable until a device row is tapped in addDeviceEntry,
                    // which makes it clickable again. This keeps a second list and a second
                    // discovery receiver from starting while one is showing.
                    macAddressLayout.setClickable(false);
                    bluetoothDevicesLayout.setVisibility(View.VISIBLE);
                    bluetoothDevicesLayout.removeAllViews();

                    // Paired devices are listed first, before any discovery result arrives.
                    final Set<BluetoothDevice> devices = MainActivity.printerThread.getPairedDevices();

                    //Display list of devices that are already paired.
                    if (devices.size() > 0) {
                        for (BluetoothDevice device : devices) {
                            addDeviceEntry(device.getName(), device.getAddress());
                        }
                    }

                    // On Android M and later without coarse location, only paired devices are
                    // listed and discovery is not started on this tap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationPermissionRequestCode);
                        Toast.makeText(context, "Location permission required if you want to scan for bluetooth devices.", Toast.LENGTH_SHORT).show();
                    } else {
                        final BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public synchronized void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                // When discovery finds a device
                                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                    // Get the BluetoothDevice object from the Intent
                                    try {
                                        // Devices found by discovery are listed only if they are
                                        // not already in the paired set.
                                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                        if (device != null) {
                                            String deviceName = device.getName();
                                            String deviceAddress = device.getAddress();
                                            // The devices set lists each device only once. Paired
                                            // devices were added before discovery began, and each
                                            // found device joins the set when it is listed.
                                            // Repeated ACTION_FOUND broadcasts for the same device
                                            // therefore add no second row.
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
                                    // The test print button stays hidden while discovery runs and
                                    // comes back only when it finishes.
                                    testPrintButton.setVisibility(View.INVISIBLE);

                                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                                    Toast.makeText(context, "Done Discovery", Toast.LENGTH_LONG).show();

                                    testPrintButton.setVisibility(View.VISIBLE);
                                    // This receiver unregisters itself once discovery finishes.
                                    // Until then it keeps adding rows for newly found devices.
                                    context.unregisterReceiver(this);
                                }
                            }
                        };
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        // The receiver is registered before discovery starts so the
                        // DISCOVERY_STARTED broadcast is not missed. A new receiver is registered
                        // on every pass through this branch, and it removes itself only when
                        // discovery finishes.
                        context.registerReceiver(receiver, filter);
                        MainActivity.printerThread.cancelDiscovery();
                        MainActivity.printerThread.startDiscovery();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        testPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // An empty printer address means no device has been chosen in addDeviceEntry.
                if (LocalDatabase.getPreference(context, "printerMACAddress").isEmpty()) {
                    Toast.makeText(context, "Please select a device to continue...", Toast.LENGTH_LONG).show();
                } else {
                    // Lines are joined with CRLF. The three final breaks leave blank lines after
                    // the message.
                    StringBuilder builder = new StringBuilder();
                    builder.append(MainActivity.centerText("Test Print", false));
                    builder.append("\r\n");
                    // The pattern gives a 12-hour time with an AM/PM marker, followed by the date
                    // with the day first. The marker text follows the default locale.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault());
                    String currentTime = simpleDateFormat.format(new Date());
                    builder.append(MainActivity.centerText(currentTime, false));
                    builder.append("\r\n");
                    String line = "";
                    for (int i = 0; i < 32; i++) {
                        line += "-";
                    }
                    builder.append(line);
                    builder.append("\r\n");
                    builder.append("Dear ").append(LocalDatabase.getPreference(Objects.requireNonNull(n()), "agentName"));
                    builder.append("\r\n");
                    builder.append("Printing test complete.");
                    builder.append("\r\n");
                    builder.append("\r\n");
                    builder.append("\r\n");
                    MainActivity.printerThread.print(builder.toString());
                    // The test print has already been sent before this question is asked. The
                    // question appears only while the device list is still open. Okay closes and
                    // empties the list. No leaves it open so another device can be picked and
                    // tested.
                    if (bluetoothDevicesLayout.getVisibility() == View.VISIBLE) {
                        // setCancelable(false) makes the user pick Okay or No.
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
     * Adds one row for a device: its name at 20sp and its address at 12sp. Tapping the row makes
     * that device the printer.
     */
    public final void addDeviceEntry(String deviceName, final String deviceAddress) {
        TextView name = new TextView(context);
        TextView address = new TextView(context);

        // getDimension returns pixels as a float, and the cast drops the fraction. For example,
        // 10.5px becomes 10.
        name.setPadding(
                (int) B().getDimension(R.dimen.textViewPadding),
                (int) B().getDimension(R.dimen.textViewPadding),
                (int) B().getDimension(R.dimen.textViewPadding),
                (int) B().getDimension(R.dimen.textViewPadding));
        address.setPadding(
                (int) B().getDimension(R.dimen.textViewPadding),
                (int) B().getDimension(R.dimen.textViewPadding),
                (int) B().getDimension(R.dimen.textViewPadding),
                (int) B().getDimension(R.dimen.textViewPadding));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        // BluetoothDevice.getName can return null for a device whose name is unknown. The row then
        // shows only the address.
        name.setText(deviceName);
        // Sizes in SP scale with the user's font size setting.
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        ll.addView(name);

        address.setText(deviceAddress);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ll.addView(address);

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is saved first, so the test print button sees a non-empty
                // printerMACAddress once it is shown again.
                LocalDatabase.savePreference(context, "printerMACAddress", deviceAddress);
                macAddressText.setText(deviceAddress);
                // Re-enables the layout that was locked at the start of device selection.
                macAddressLayout.setClickable(true);
                testPrintButton.setVisibility(View.VISIBLE);
                MainActivity.printerThread.connect(deviceAddress);
            }
        });
        bluetoothDevicesLayout.addView(ll);
    }

}
