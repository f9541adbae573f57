/*
 * Collects a new customer's details in a form and posts them as JSON to a remote endpoint, and
 * wires the form only while the network is available. onCreateView builds the whole form. It fills
 * the area spinner from SoldaZaDatabase, keeps the chosen area in selectedArea, and attaches a
 * click handler that checks the fields. When the checks pass, the handler sends the request on a
 * queue of its own; otherwise it marks each failing field with an error. A successful reply
 * records a preference, starts an offline down-sync and returns to the main view, and the queue
 * kept in formQueue is stopped in onDestroyView.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;

import app.util.InputHelper;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mb.sp.vkdigital.JavaClass.SyncService;
import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomerFragment extends Fragment {

    /**
     * Starts as the first area read from the database and then follows the spinner. It is read at
     * click time for customer_area, so the value sent is the last selection made before the button
     * was pressed.
     */
    public String selectedArea;

    /** The form's queue, stopped when its view is destroyed. */
    public RequestQueue formQueue;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the container already holds more than one child, the child at index 0 is removed
        // before this form's view is added. A container with zero or one child is left as it is.
        if (container.getChildCount() > 1){
            container.removeViewAt(0);
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_customer, container, false);
        // Any exception in the setup below is swallowed by the outer catch and the view is still
        // returned, but without whatever adapters and listeners had not yet been attached.
        try {
        final Spinner spinner = (Spinner) view.findViewById(R.id.area_spinner);

        // When offline, none of the form is wired: only a toast is shown, and formQueue stays
        // null.
        if(MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext()))){
            // Instantiate the cache
            Cache cache = new DiskBasedCache(getContext().getCacheDir(), 0);

// Set up the network to use HttpURLConnection as the HTTP client.
            Network network = new BasicNetwork(new HurlStack());

// Instantiate the RequestQueue with the cache and network. Start the queue.
            final RequestQueue mRequestQueue = new RequestQueue(cache, network);
// Start the queue
            mRequestQueue.start();
            // Kept only so onDestroyView can stop it; the sign-up click builds a separate queue
            // for each submission.
            formQueue = mRequestQueue;


        final EditText addCustomerName = (EditText) view.findViewById(R.id.addCustomerName);
        final EditText addCustomerId = (EditText) view.findViewById(R.id.addCustomerId);
        final EditText addCustomerPhone = (EditText) view.findViewById(R.id.addCustomerPhone);
        final EditText addCustomerAddress = (EditText) view.findViewById(R.id.addCustomerAddress);
        final EditText addCustomerOpenBalance = (EditText) view.findViewById(R.id.addCustomerOpenBalance);
        final EditText addCustomerSTBNo = (EditText) view.findViewById(R.id.addCustomerSTBNo);
        final EditText addCustomerVCNo = (EditText) view.findViewById(R.id.addCustomerVCNo);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGrp);
        final EditText state = (EditText) view.findViewById(R.id.state);
        final EditText city = (EditText) view.findViewById(R.id.city);


        Button signup = (Button) view.findViewById(R.id.signUpButton);

//       spinner

                SoldaZaDatabase soldaZaDatabase = new SoldaZaDatabase(getContext());
                soldaZaDatabase.openDatabase();
            ArrayList<String> areasList = soldaZaDatabase.getAreas();
        // An empty area list makes get(0) throw. The outer catch absorbs that, leaving the spinner
        // without an adapter and the sign-up button without a listener.
        this.selectedArea = areasList.get(0);
            Log.i("areaArraylist", String.valueOf(areasList));

        //creating an array-adapter
        ArrayAdapter<String> areaArrayAdapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, areasList);
        areaArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(areaArrayAdapter);

        //setting up item selected listener
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // If reading the item fails, the exception is ignored and selectedArea keeps
                    // its previous value.
                    selectedArea = parent.getItemAtPosition(position).toString();
                }catch (Exception e){

                }
            }

            // With nothing selected, selectedArea keeps whatever it last held.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A request is sent only when InputHelper.isEmpty is false for all nine fields. The opening
                // balance is part of this check and is sent as customer_open_balance. The phone must also
                // match the pattern further down, whose error the else branch shows.
                if(!InputHelper.isEmpty(addCustomerName) && !InputHelper.isEmpty(addCustomerId) && !InputHelper.isEmpty(addCustomerPhone) && !InputHelper.isEmpty(addCustomerAddress) && !InputHelper.isEmpty(addCustomerOpenBalance) && !InputHelper.isEmpty(addCustomerSTBNo) && !InputHelper.isEmpty(addCustomerVCNo) && !InputHelper.isEmpty(city) && !InputHelper.isEmpty(state) && addCustomerPhone.getText().toString().matches("[6-9][0-9]{9}")) {

                    JSONObject jsonBody = new JSONObject();
                    try {
                        // agent_id and operator_id come from stored preferences, not from the
                        // form.
                        jsonBody.put("agent_id", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));
                        jsonBody.put("operator_id", SoldaZaDatabase.getPreference(getContext(), "operatorId"));
                        jsonBody.put("customer_name", addCustomerName.getText().toString());
                        jsonBody.put("customer_managed_id", addCustomerId.getText().toString());
                        jsonBody.put("customer_phone", addCustomerPhone.getText().toString());
                        jsonBody.put("customer_address", addCustomerAddress.getText().toString());
                        jsonBody.put("customer_open_balance", addCustomerOpenBalance.getText().toString());
                        jsonBody.put("customer_stb", addCustomerSTBNo.getText().toString());
                        jsonBody.put("customer_vc", addCustomerVCNo.getText().toString());
                        // the gender is read from the radio button checked at the time of the click
                        jsonBody.put("customer_gender", ((RadioButton) view.findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString());
                        // The area comes from the field updated by the spinner listener, not from
                        // a text box.
                        jsonBody.put("customer_area", selectedArea);
                        jsonBody.put("customer_state", state.getText().toString());
                        jsonBody.put("customer_city", city.getText().toString());
                        // The remaining four keys are the same constants for every new customer.
                        jsonBody.put("customer_update_flag", "Y");
                        jsonBody.put("customer_autobill_flag", "N");
                        jsonBody.put("subs_plan_id", "0");
                        jsonBody.put("status", "Active");
                        Log.i("details for ADD", String.valueOf(jsonBody));

                        String urlAdd = "https://api.example/prod/addcustomertest";
                        // POST with jsonBody as the request body. Volley calls exactly one of the
                        // two listeners below, on the main thread.
                        JsonObjectRequest jsonObjReq3 = new JsonObjectRequest(Request.Method.POST, urlAdd, jsonBody,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        try {
                                            Log.i("details after response",String.valueOf(response));
                                            // getString throws JSONException when p_out_mssg_flg
                                            // is absent. The catch then only prints the stack
                                            // trace, so the user sees no toast.
                                            String body = response.getString("p_out_mssg_flg");
                                            // Only "S", in any case, counts as success. Any other
                                            // flag shows the server's message.
                                            if (body.equalsIgnoreCase("S")) {
                                                // isupdated is reset to no before the down-sync is
                                                // started and the main view is shown.
                                                SoldaZaDatabase.savePreference(getContext(), "isupdated", "no");
                                                SyncService.downSyncOffline(getContext());
                                                MainActivity.showMainView();
                                                Toast.makeText(getContext(), "Successfully Updated", Toast.LENGTH_LONG).show();
                                            } else if (getContext() != null) {
                                                // optString falls back to the default text when the
                                                // reply has no p_out_mssg.
                                                Toast.makeText(getContext(), response.optString("p_out_mssg", "Request couldn't be processed. Please try after some time."), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.d("Error (Register Customer) : ", error.getMessage());
                                String body = "Request couldn't be processed. Please try after some time.";
                                // Uses the activity's application context; requireNonNull throws
                                // if the fragment is no longer attached to an activity.
                                Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), body, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Instantiate the cache
                        Cache cache = new DiskBasedCache(Objects.requireNonNull(getActivity()).getApplicationContext().getCacheDir(), 0);

// Set up the network to use HttpURLConnection as the HTTP client.
                        Network network = new BasicNetwork(new HurlStack());

// Instantiate the RequestQueue with the cache and network. Start the queue.
                        RequestQueue mRequestQueue2 = new RequestQueue(cache, network);
// Start the queue
                        mRequestQueue2.start();
                        // The listener is registered before the request is added, and Volley
                        // signals a finished request on both success and error. The queue
                        // therefore stops itself after its single request, so each submission's
                        // queue does not outlive that request.
                        mRequestQueue2.addRequestFinishedListener(request -> mRequestQueue2.stop());
                        // Adding the request to the started queue is what actually sends it.
                        mRequestQueue2.add(jsonObjReq3);

                    } catch (JSONException e) {
                        // Reached only if a put fails, which happens before any queue is created,
                        // so no request is sent.
                        e.printStackTrace();
                    }


                } else {
                    // Each check is independent, so every empty field is marked at once instead of
                    // only the first one.
                    if (InputHelper.isEmpty(addCustomerName)) {
                        addCustomerName.setError("CustomerName is mandatory");
                    }
                    if (InputHelper.isEmpty(addCustomerId)) {
                        addCustomerId.setError("CustomerId is mandatory");
                    }
                    if (InputHelper.isEmpty(addCustomerPhone)) {
                        addCustomerPhone.setError("PhoneNumber is mandatory");
                    }
                    else if(!addCustomerPhone.getText().toString().matches("[6-9][0-9]{9}")){
                        addCustomerPhone.setError("Enter valid Contact Number");
                    }
                    if (InputHelper.isEmpty(addCustomerAddress)) {
                        addCustomerAddress.setError("Address is mandatory");
                    }
                    if (InputHelper.isEmpty(addCustomerOpenBalance)) {
                        addCustomerOpenBalance.setError("OpeningBalance is mandatory");
                    }
                    if (InputHelper.isEmpty(addCustomerSTBNo)) {
                        addCustomerSTBNo.setError("STBNO is mandatory");
                    }
                    if (InputHelper.isEmpty(addCustomerVCNo)) {
                        addCustomerVCNo.setError("STBNO is mandatory");
                    }
                    if (InputHelper.isEmpty(city)) {
                        city.setError("City is mandatory");
                    }
                    if (InputHelper.isEmpty(state)) {
                        state.setError("STBNO is mandatory");
                    }
                }
            }
        });
        }else{
            // The offline path leaves every field unwired, so the user has to reopen the form once
            // connected.
            Toast.makeText(getContext(), "Connect to internet and try again...", Toast.LENGTH_LONG).show();
        }
    }catch (Exception e){
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // formQueue is null when the view was built offline, hence the check.
        if (formQueue != null) {
            formQueue.stop();
        }
    }
}
