/*
 * Builds a registration screen that first takes a Yes/No choice and then shows either a sign-up
 * form or a thank-you note. Sign-up runs in two steps. The form is validated and posted as a JSON
 * body, and only when the reply's "response" field is SUCCESS is a second JSON body with the same
 * details posted; RegisterSuccessListener and RegisterErrorListener handle that second result.
 * Each request gets its own Volley queue, which stops once its one request ends. A single progress
 * bar is shared by both steps and by the listeners, which hide it when a step finishes.
 */
package app.login;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import com.mb.sp.vkdigital.LoginActivity;
import com.mb.sp.vkdigital.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_register, container, false);

        // The question section is hidden as soon as any choice is made, and one of the other two
        // sections is shown depending on that choice.
        LinearLayout checkIfOperatornew = rootView.findViewById(R.id.checkIfOperator);
        LinearLayout layoutRegisterForDemo = rootView.findViewById(R.id.layout_RegisterForDemo);
        LinearLayout whenCustomerConfirm = rootView.findViewById(R.id.whenCustomerConfirm);



        Button butSignUp = rootView.findViewById(R.id.signUpButton);
        EditText registerName = rootView.findViewById(R.id.registerName);
        EditText companyName = rootView.findViewById(R.id.registerCompanyName);
        EditText registerContactNumber = rootView.findViewById(R.id.registerContactNumber);
        EditText city = rootView.findViewById(R.id.registerCity);
        AutoCompleteTextView registerState = rootView.findViewById(R.id.registerState);
        // Fixed list offered as suggestions only. The field stays free text, so validation checks
        // only that it is not empty, not that it matches an entry.
        String[] statesArray =  new String[] {"Andaman and Nicobar Islands","Andhra Pradesh","Arunachal Pradesh","Assam","Bihar","Chandigarh","Chhattisgarh","Dadra and Nagar Haveli and Daman and Diu","Delhi","Goa","Gujarat","Haryana","Himachal Pradesh","Jammu and Kashmir","Jharkhand","Karnataka","Kerala","Ladakh","Lakshadweep","Madhya Pradesh","Maharashtra","Manipur","Meghalaya","Mizoram","Nagaland","Odisha","Puducherry","Punjab","Rajasthan","Sikkim","Tamil Nadu","Telangana","Tripura","Uttar Pradesh","Uttarakhand","West Bengal"};
        registerState.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, statesArray));

        AutoCompleteTextView registerlang = rootView.findViewById(R.id.registerlang);
        // The chosen language is never validated and is sent only in the second request.
        String[] langArray = new String[] {"English","Hindi","Kannada","Tamil","Telugu","Malayalam","Marathi"};
        registerlang.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, langArray));

        EditText message = rootView.findViewById(R.id.registerMessage);

        RadioGroup checkIfOperator = rootView.findViewById(R.id.checkYesNo);

        ProgressBar progressBar = rootView.findViewById(R.id.progress_circular);
        // The bar shows activity without progress; it is made visible just before the first
        // request is queued.
        progressBar.setIndeterminate(true);

        // Runs again on every change of the choice, so choosing Yes twice replaces the sign-up
        // click listener rather than adding a second one.
        checkIfOperator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkIfOperatornew.setVisibility(View.GONE);
                RadioButton radioButton = group.findViewById(checkedId);
                // Compares the button's exact, case-sensitive label; any other checked button,
                // such as No, takes the thank-you branch.
                if(radioButton.getText().toString().equals("Yes")){
                    layoutRegisterForDemo.setVisibility(View.VISIBLE);
                    // The button does nothing until Yes is chosen, because this is the only place
                    // its click listener is set.
                    butSignUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // All five required fields must be filled, and the number must be ten
                            // digits starting with 6 to 9. For example, 9876543210 passes, while
                            // 5876543210 and 987654321 fail. Language and message are optional.
                            if(!InputHelper.isEmpty(registerName) && !InputHelper.isEmpty(companyName)
                                && !InputHelper.isEmpty(registerContactNumber) && !InputHelper.isEmpty(city)
                                && !registerState.getText().toString().isEmpty() && registerContactNumber.getText().toString().matches("[6-9][0-9]{9}")){

                                // When offline, nothing is sent and only a toast is shown; the
                                // progress bar is left as it was.
                                if(LoginActivity.isNetworkAvailable(Objects.requireNonNull(getActivity()).getApplicationContext())) {
                                    //Here is the code to do the API call
                                    JSONObject loginJSON = new JSONObject();
                                    try {
                                        // First request body. Its keys differ from the second
                                        // body's (customer_name and company_name here, name and
                                        // network_name there).
                                        loginJSON.put("customer_name", registerName.getText().toString());
                                        loginJSON.put("company_name", companyName.getText().toString());
                                        loginJSON.put("phone", registerContactNumber.getText().toString());
                                        loginJSON.put("city", city.getText().toString());
                                        loginJSON.put("state", registerState.getText().toString());
                                        loginJSON.put("type", "LCO");
                                        // remarks is empty only when the message field is null;
                                        // otherwise its typed text is sent, which may itself be
                                        // empty.
                                        String remarks=String.valueOf(message).equals("null") ? "" : message.getText().toString();
                                        loginJSON.put("remarks", remarks);

                                        JsonObjectRequest async;
                                        async = new JsonObjectRequest(Request.Method.POST, "https://api.example/prod/user-register-sms", loginJSON, new Response.Listener<JSONObject>() {
                                            // Runs when the first request succeeds at HTTP level;
                                            // the body's response field then decides whether the
                                            // second step runs.
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                Log.i(" RESPONSE API", String.valueOf(response));

                                                try {
                                                    // Any other response value sends nothing further; the user is told and the
                                                    // spinner hidden.
                                                    if (response.getString("response").equalsIgnoreCase("SUCCESS")) {

                                                        // Rebuilt from the fields' current values when the
                                                        // first reply arrives, so edits made while waiting
                                                        // are included.
                                                        JSONObject formloginJSON = new JSONObject();
                                                        formloginJSON.put("name", registerName.getText().toString());
                                                        formloginJSON.put("network_name", companyName.getText().toString());
                                                        formloginJSON.put("phone", registerContactNumber.getText().toString());
                                                        formloginJSON.put("city",city.getText().toString());
                                                        formloginJSON.put("type", "LCO");
                                                        formloginJSON.put("state", registerState.getText().toString());
                                                        formloginJSON.put("language",registerlang.getText().toString());
                                                        // product_type and remark are constants here; the
                                                        // message the user typed goes only into the first
                                                        // request.
                                                        formloginJSON.put("product_type","Example Product");
                                                        formloginJSON.put("remark","demo");
                                                        Log.i("request",formloginJSON.toString());

                                                        // The follow-up outcome, including hiding the bar,
                                                        // is left to the two listener classes, which receive
                                                        // the same bar.
                                                        JsonObjectRequest formReq = new JsonObjectRequest(Request.Method.POST, "https://api.example/prod/sales-form", formloginJSON, new RegisterSuccessListener(RegisterFragment.this, progressBar), new RegisterErrorListener(RegisterFragment.this, progressBar));
                                                        // A cache limit of 0 bytes leaves no room for cached
                                                        // responses; the directory comes from the progress
                                                        // bar's context.
                                                        DiskBasedCache cache = new DiskBasedCache(progressBar.getContext().getApplicationContext().getCacheDir(), 0);
                                                        BasicNetwork network = new BasicNetwork(new HurlStack());
                                                        RequestQueue examplequeue = new RequestQueue(cache, network);
                                                        examplequeue.start();
                                                        // Stops this queue once its only request ends,
                                                        // success or failure. It is registered before add()
                                                        // so that a request that finishes quickly still
                                                        // stops the queue.
                                                        examplequeue.addRequestFinishedListener(request -> examplequeue.stop());
                                                        // Add the request to the RequestQueue.
                                                        examplequeue.add(formReq);
                                                    } else {
                                                        // A reply other than SUCCESS ends the flow here, so
                                                        // the bar is hidden directly.
                                                        Toast.makeText(progressBar.getContext().getApplicationContext(), "Error Please Try Again!.......", Toast.LENGTH_LONG).show();
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }, new Response.ErrorListener() {
                                            // Handles network and HTTP errors on the first request
                                            // the same way RegisterErrorListener handles them on
                                            // the second.
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                VolleyLog.e("Error (Register Customer) : ", error.getMessage());
                                                Toast.makeText(progressBar.getContext().getApplicationContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        Log.i("  API", String.valueOf(loginJSON));
                                        progressBar.setIndeterminate(true);
                                        // The bar appears only after validation and the network
                                        // check have passed and the request is built.
                                        progressBar.setVisibility(View.VISIBLE);

                                        // Uses the same one-request queue pattern as the second
                                        // step; requireNonNull throws if the fragment was detached
                                        // by the time of the click.
                                        DiskBasedCache cache = new DiskBasedCache(Objects.requireNonNull(getActivity()).getApplicationContext().getCacheDir(), 0);
                                        BasicNetwork network = new BasicNetwork(new HurlStack());
                                        RequestQueue examplequeue = new RequestQueue(cache, network);
                                        examplequeue.start();
                                        examplequeue.addRequestFinishedListener(request -> examplequeue.stop());
                                        // Add the request to the RequestQueue.
                                        examplequeue.add(async);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    // No retry is scheduled; the user must press sign-up again.
                                    Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), "Please connect to the internet and try again...", Toast.LENGTH_LONG).show();
                                }
                            }
                            else{
                                // Each check runs on its own, so every missing field shows its
                                // error at once. The number gets either the mandatory error or the
                                // format error, never both.
                                if(InputHelper.isEmpty(registerName)) {
                                    registerName.setError("Name is mandatory");
                                }if(InputHelper.isEmpty(companyName)) {
                                    companyName.setError("Company Name is mandatory");
                                }if(InputHelper.isEmpty(registerContactNumber)) {
                                    registerContactNumber.setError("Contact Number is mandatory");
                                }else if(!registerContactNumber.getText().toString().matches("[6-9][0-9]{9}")) {
                                    registerContactNumber.setError("Enter valid Contact Number");
                                }if(InputHelper.isEmpty(city)) {
                                    city.setError("City is mandatory");
                                }if(registerState.getText().toString().isEmpty()) {
                                    registerState.setError("State is mandatory");
                                }


                            }
                        }
                    });
                }else{
                    // Any choice other than Yes only shows a fixed message; no request is made.
                    whenCustomerConfirm.setVisibility(View.VISIBLE);
                    TextView thankYou = rootView.findViewById(R.id.messageForCustomer);
                    String message = "Thank you for your interest. Please ask your cable operator to use our service.";
                    thankYou.setText(message);
                }

            }
        });


        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
