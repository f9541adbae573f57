/*
 * Edit form for one customer passed in as a JSONObject. onCreateView fills the name, phone and
 * address fields and the area and status spinners from that object and from the local database.
 * The submit button checks the input and posts an edit request through Volley. On a success flag,
 * a second request fetches the customer again, writes the returned fields to the local database
 * and passes the updated object to DashboardFragment. Without a network connection, a payment
 * collection fragment is added instead of wiring up the form. The request queue created here is
 * stopped in onDestroyView.
 */
package app.customer.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.soldaza.data.SoldaZaDatabase;
import app.util.InputHelper;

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

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCustomerFragment extends Fragment {

    /**
     * Customer being edited. The keys read are status, customerName, phone, address and
     * customerId. After a successful fetch this same object is changed in place and handed to
     * DashboardFragment.updateCustomerStatus.
     */
    public JSONObject customer;
    /** The page's queue, stopped when its view is destroyed. */
    public RequestQueue pageQueue;
    /**
     * Created only by the one-argument constructor. It gathers the fields of each fetched row, and
     * each row overwrites the keys written by the row before it.
     */
    public JSONObject modifiedCustomer;
    /**
     * Array from the most recent fetch response. It is replaced on each successful fetch.
     */
    public JSONArray detailsList;
    /**
     * Starts as the first area name from the database and follows the area spinner. It is sent as
     * "Area".
     */
    public String areaName;
    /**
     * Set only when the area spinner reports a selection, from the same position as areaName. It
     * is sent as "AreaId". Android's JSONObject.put drops the key when the value is null.
     */
    public String areaId;
    /**
     * Set only by the status spinner's selection callback. It is sent as "status" and later
     * written back into customer.
     */
    public String statusName;
    /**
     * Spinner position of the customer's current status in the three-entry list. It stays 0
     * (Active) when the status key is missing, and becomes -1 for a value outside the list, such
     * as "Disconnected".
     */
    public int statusIndex;

    /**
     * The framework uses a public no-argument constructor when it recreates a fragment. Created
     * this way, customer and modifiedCustomer stay null, so the first log call in onCreateView
     * throws into its outer catch and only the bare layout is returned.
     */
    public EditCustomerFragment() {
    }

    /**
     * The only constructor that sets customer and creates modifiedCustomer.
     */
    public EditCustomerFragment(JSONObject customer) {
        modifiedCustomer = new JSONObject();
        this.customer = customer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        final View rootView = inflater.inflate(R.layout.fragment_edit_customer, container, false);
        // This outer catch discards every error silently. rootView is returned either way,
        // possibly with the form only partly filled.
        try {
            Log.i("Edit", customer.toString());
            // requireNonNull throws if the fragment is not attached, and that throw ends in the
            // outer catch.
            if (MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext()))) {
                // A zero-byte limit, so Volley keeps no responses on disk for this queue.
                DiskBasedCache cache = new DiskBasedCache(getContext().getCacheDir(), 0);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                RequestQueue requestQueue = new RequestQueue(cache, network);
                // A queue must be started before it dispatches anything. It is also stored in
                // pageQueue so onDestroyView can stop it, while the listeners below use the local
                // variable.
                requestQueue.start();
                pageQueue = requestQueue;

                //status spinner
                ArrayList<String> statusList = new ArrayList();
                // List order fixes the spinner positions: 0 Active, 1 Suspend, 2 Cancelled.
                statusList.add("Active");
                statusList.add("Suspend");
                statusList.add("Cancelled");
                try {
                    // getString throws when the key is missing, and the catch leaves statusIndex
                    // at its default of 0.
                    statusIndex=statusList.indexOf(customer.getString("status"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Spinner areaSpinner = rootView.findViewById(R.id.area_spinner);
                Spinner statusSpinner = rootView.findViewById(R.id.cust_status);

                final EditText nameEdit = rootView.findViewById(R.id.addCustomerName);
                // Logs the field before it is filled, so this shows the layout's initial text.
                Log.i("ADD",nameEdit.getText().toString());
                // Any throw from here onward, such as a missing "phone" key or an empty area
                // table, skips the rest of the setup. If it happens before the submit listener is
                // set, the button does nothing.
                try {
                    nameEdit.setText(customer.getString("customerName"));
                    final EditText phoneEdit = rootView.findViewById(R.id.addCustomerPhone);
                    phoneEdit.setText(customer.getString("phone"));
                    final EditText addressEdit = rootView.findViewById(R.id.addCustomerAddress);
                    addressEdit.setText(customer.getString("address"));
                    Button btnSubmit = rootView.findViewById(R.id.signUpButton);
                    SoldaZaDatabase database = new SoldaZaDatabase(getContext());
                    database.openDatabase();
                    // The two lists are read as parallel: spinner position i stands for name
                    // areaList[i] and id areaIds[i].
                    ArrayList<String> areaList = database.getAreaNames();
                    final ArrayList<String> areaIds = database.getAreaIds();
                    Log.i("areaId",areaIds.toString());
                    // Throws IndexOutOfBoundsException when the database holds no areas, which
                    // ends setup in the catch below.
                    areaName = areaList.get(0);
                    ArrayAdapter<String> adpFrom = new ArrayAdapter<>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, areaList);
                    adpFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    areaSpinner.setAdapter(adpFrom);
                    // Preselects the area stored in the "area" preference. A name not found in the
                    // list gives position -1.
                    areaSpinner.setSelection(areaList.indexOf(SoldaZaDatabase.getPreference(getContext(), "area")));
                    areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The name and the id come from the same position, which keeps the two
                            // values paired.
                            areaName = parent.getItemAtPosition(position).toString();
                            areaId = areaIds.get(position).toString();

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    ArrayAdapter<String> adpFrom1 = new ArrayAdapter<>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, statusList);
                    adpFrom1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    statusSpinner.setAdapter(adpFrom1);
                    // Uses the index worked out from the customer's status above.
                    statusSpinner.setSelection(statusIndex);
                    statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            statusName = parent.getItemAtPosition(position).toString();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    // The edit is queued and the main view is shown at once, without waiting. Both
                    // response callbacks run later and still use this fragment's fields, views and
                    // getContext().
                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // All four checks must pass. The phone must be exactly ten digits, the
                            // first one 6 to 9, because matches tests the whole string:
                            // "9876543210" passes, while "5876543210" and "987654321" fail.
                            if (!InputHelper.isEmpty(nameEdit) &&
                                !InputHelper.isEmpty(phoneEdit) &&
                                phoneEdit.getText().toString().matches("[6-9][0-9]{9}") &&
                                !InputHelper.isEmpty(addressEdit)) {
                                // Request body. The customer id comes from the original object,
                                // and the agent and operator ids come from stored preferences.
                                final JSONObject jsonBody = new JSONObject();
                                try {
                                    jsonBody.put("customer_id", customer.getString("customerId"));
                                    jsonBody.put("agent_id",SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"agentId"));
                                    jsonBody.put("operator_id",SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"operatorId"));
                                    jsonBody.put("customer_name", nameEdit.getText().toString());
                                    jsonBody.put("customer_phone", phoneEdit.getText().toString());
                                    jsonBody.put("customer_address", addressEdit.getText().toString());
                                    // These three values are whatever the spinners last reported,
                                    // not values read again from the views.
                                    jsonBody.put("status", statusName);
                                    jsonBody.put("Area", areaName);
                                    jsonBody.put("AreaId", areaId);
                                    jsonBody.put("flag", "test");
                                    Log.i("details after response", String.valueOf(jsonBody));
                                    // Volley delivers both listeners on the main thread once the
                                    // response or error arrives.
                                    JsonObjectRequest editCustomerRequest = new JsonObjectRequest(
                                            Request.Method.POST,
                                            "https://api.example/prod/mobileeditcustomer",
                                            jsonBody,
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public synchronized void onResponse(JSONObject response) {
                                                    Log.i("Response", response.toString());
                                                    try {


                                                        // Only "S", in any case, counts as success. Any
                                                        // other value leaves local data unchanged and shows the
                                                        // server's message. A missing key throws and is caught below.
                                                        if (response.getString("p_out_mssg_flg").equalsIgnoreCase("S")) {
                                                            // Stores the "isupdated" preference as "no" before
                                                            // the fetch is sent.
                                                            SoldaZaDatabase.savePreference(getContext(),"isupdated","no");
                                                            // Body for the fetch: the same customer id plus the
                                                            // stored operator and agent ids.
                                                            JSONObject customerJson = new JSONObject();
                                                            customerJson.put("customerId", customer.getString("customerId"));
                                                            customerJson.put("operatorId", SoldaZaDatabase.getPreference(getContext(), "operatorId"));
                                                            customerJson.put("agentId", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));

                                                            Log.i("fetch", customerJson.toString());
                                                            // Reload the edited customer and update the local copy
                                                            try {
                                                                // Queued on the same requestQueue as the edit
                                                                // request.
                                                                JsonObjectRequest customerRequest = new JsonObjectRequest(
                                                                        Request.Method.POST, "https://api.example/prod/mobile-data-fetch-test", customerJson,
                                                                        new Response.Listener<JSONObject>() {
                                                                            @Override
                                                                            public synchronized void onResponse(JSONObject response) {
                                                                                Log.i("Response", response.toString());
                                                                                try {
                                                                                    Log.i(" response", String.valueOf(response));
                                                                                    // getJSONArray throws when "customerDetailsList" is
                                                                                    // missing. The catch below logs it, and nothing
                                                                                    // local is updated.
                                                                                    detailsList = response.getJSONArray("customerDetailsList");
                                                                                    if (detailsList.length()==-100) {
                                                                                        Log.i("empty","empty");
                                                                                        SoldaZaDatabase database = new SoldaZaDatabase(getContext());
                                                                                        database.openDatabase();
                                                                                        database.deleteCustomer(customer);
                                                                                        database.close();
                                                                                        DashboardFragment.removeCustomer(customer);
                                                                                    } else {
                                                                                        // Each row repeats the whole local update. An empty
                                                                                        // array updates nothing, and with one row there is
                                                                                        // one database write and one dashboard update. A row
                                                                                        // missing any of the sixteen fields read below
                                                                                        // throws out of the loop into the outer catch, so
                                                                                        // later rows are skipped.
                                                                                        for (int i = 0; i < detailsList.length(); i++) {
                                                                                            JSONObject packDetails = detailsList.getJSONObject(i);
                                                                                            modifiedCustomer.put("customerName", packDetails.getString("customerName"));
                                                                                            modifiedCustomer.put("customerId", packDetails.getString("customerId"));
                                                                                            modifiedCustomer.put("managedCustomerId", packDetails.getString("managedCustomerId"));
                                                                                            modifiedCustomer.put("totalPayableAmount", packDetails.getString("totalPayableAmount"));
                                                                                            modifiedCustomer.put("endDate", packDetails.getString("endDate"));
                                                                                            modifiedCustomer.put("previousPendingAmount", packDetails.getString("previousPendingAmount"));
                                                                                            modifiedCustomer.put("monthId", packDetails.getString("monthId"));
                                                                                            modifiedCustomer.put("baseBillAmount", packDetails.getString("baseBillAmount"));
                                                                                            modifiedCustomer.put("taxBillAmount", packDetails.getString("taxBillAmount"));
                                                                                            modifiedCustomer.put("amountCollected", packDetails.getString("amountCollected"));
                                                                                            modifiedCustomer.put("phone", packDetails.getString("phone"));
                                                                                            modifiedCustomer.put("address", packDetails.getString("address"));
                                                                                            modifiedCustomer.put("stbNumber", packDetails.getString("stbNumber"));
                                                                                            modifiedCustomer.put("vcNumber", packDetails.getString("vcNumber"));
                                                                                            modifiedCustomer.put("status", packDetails.getString("status"));
                                                                                            modifiedCustomer.put("area", packDetails.getString("area"));
                                                                                            Log.i("after Modify Pack", modifiedCustomer.toString());

                                                                                            // Only these seven keys are passed to the database
                                                                                            // update.
                                                                                            JSONObject customerDetails = new JSONObject();
                                                                                            try {
                                                                                                customerDetails.put("customerId", modifiedCustomer.getString("customerId"));
                                                                                                customerDetails.put("customerName", modifiedCustomer.getString("customerName"));
                                                                                                customerDetails.put("phone", modifiedCustomer.getString("phone"));
                                                                                                customerDetails.put("address", modifiedCustomer.getString("address"));
                                                                                                customerDetails.put("endDate", modifiedCustomer.getString("endDate"));
                                                                                                customerDetails.put("area", modifiedCustomer.getString("area"));
                                                                                                customerDetails.put("status", modifiedCustomer.getString("status"));


                                                                                                // A fresh database handle is opened and closed
                                                                                                // around the single update for this row.
                                                                                                SoldaZaDatabase database = new SoldaZaDatabase(getContext());
                                                                                                database.openDatabase();

                                                                                                database.updateCustomerStatus(customerDetails);
                                                                                                database.close();
                                                                                                // The shown customer is updated from the form's own
                                                                                                // values, not from the server's row. Only endDate
                                                                                                // comes from the fetch. The address is written under
                                                                                                // both "customerAddress" and "address".
                                                                                                customer.put("customerId", customer.getString("customerId"));
                                                                                                customer.put("customerName", nameEdit.getText().toString());
                                                                                                customer.put("customerAddress", addressEdit.getText().toString());
                                                                                                customer.put("address", addressEdit.getText().toString());
                                                                                                customer.put("phone", phoneEdit.getText().toString());
                                                                                                customer.put("status",statusName);
                                                                                                customer.put("area", areaName);
                                                                                                customer.put("endDate",modifiedCustomer.getString("endDate"));
                                                                                                // Passes the changed customer object on so the
                                                                                                // dashboard list can reflect it.
                                                                                                DashboardFragment.updateCustomerStatus(customer);
                                                                                            } catch (Exception e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                    }


                                                                                } catch (Exception e) {

                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }, new Response.ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError error) {
                                                                        // Covers network and HTTP errors of the fetch. They
                                                                        // are logged, and the same long toast as for the
                                                                        // edit request is shown.
                                                                        VolleyLog.e("Error (Edit Customer API) : ",error.getMessage());
                                                                        Toast.makeText(getContext(),
                                                                                "Request couldn't be processed. Please try after some time.",
                                                                                Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                                requestQueue.add(customerRequest);
                                                            } catch (Exception ex) {
                                                            }
                                                        } else if (getContext() != null) {
                                                            Toast.makeText(getContext(), response.optString("p_out_mssg", "Request couldn't be processed. Please try after some time."), Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Covers network and HTTP errors of the edit request.
                                            // Local data is not touched.
                                            VolleyLog.e("Error (Edit Customer API) : ",error.getMessage());
                                            Toast.makeText(getContext(),
                                                    "Request couldn't be processed. Please try after some time.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    requestQueue.add(editCustomerRequest);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Placed after the try, so it runs even when building the body
                                // threw and nothing was queued.
                                MainActivity.showMainView();
                            } else {
                                // Each failing field gets its own error, so several can show at
                                // once.
                                if (InputHelper.isEmpty(nameEdit)) {
                                    nameEdit.setError("CustomerName is mandatory");
                                }

                                // An empty phone gets the mandatory message. Only a non-empty
                                // phone that fails the pattern gets the validity message.
                                if (InputHelper.isEmpty(phoneEdit)) {
                                    phoneEdit.setError("PhoneNumber is mandatory");
                                } else if (!phoneEdit.getText().toString().matches("[6-9][0-9]{9}")) {
                                    phoneEdit.setError("Enter valid Contact Number");
                                }
                                if (InputHelper.isEmpty(addressEdit)) {
                                    addressEdit.setError("Address is mandatory");
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Offline path: the form is left unwired, and a payment collection fragment for
                // the same customer is added on top.
                Toast.makeText(getContext(), "Connect to internet and try again...", Toast.LENGTH_LONG).show();
                PaymentCollectionFragment pc = new PaymentCollectionFragment(customer);
                FragmentTransaction fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                // add keeps this fragment in place and puts the new one into the main customer
                // container under the tag "PaymentCollectionPage".
                fm.add(R.id.main_activity_customer_fragment, pc, "PaymentCollectionPage");
                fm.commit();
            }
        }catch (Exception e){}

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pageQueue is null on the offline path and when setup failed before the queue was stored.
        if (pageQueue != null) {
            pageQueue.stop();
        }
    }
}
