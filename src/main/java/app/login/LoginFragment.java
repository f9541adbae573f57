/*
 * Builds the login screen and switches it between two modes. In device validation mode, username,
 * password and phone are posted to a validation endpoint; in sign-in mode, LoginClickListener
 * handles the login. The mode depends on whether a username is stored and whether the stored
 * DeviceID equals this device's ANDROID_ID. The fragment also holds the packs and areas arrays
 * that the response listeners fill on a fresh-install login, opens the registration fragment, and
 * shows the device ID in a dialog.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.soldaza.data.SoldaZaDatabase;
import app.util.InputHelper;

import com.android.volley.Cache;
import com.android.volley.Network;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {


    /**
     * Assigned by PacksResponseListener from "all_packs" just before the packs are written to the
     * database.
     */
    public JSONArray packs;
    /**
     * Assigned by AreaResponseListener from "all_areas" and read back through getAreas.
     */
    public JSONArray areas;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Captured once so that the anonymous listeners below share it. getContext returns null
        // while the fragment is not attached.
        final Context context=getContext();
        View v = inflater.inflate(R.layout.fragment_sign2, container, false);


        final EditText usernameField = (EditText) v.findViewById(R.id.signInUsername);
        final EditText passwordField = (EditText)v.findViewById(R.id.editTextPassword) ;
        ProgressBar  progressBar= (ProgressBar)v.findViewById(R.id.progress_circular);
        final EditText phoneNumber = (EditText)v.findViewById(R.id.phone_number);
        final Button deviceId =(Button)v.findViewById(R.id.show_device_info);
        final Button validate=(Button)v.findViewById(R.id.validate);



        deviceId.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("HardwareIds")
            @Override
            public void onClick(View v) {

                // ANDROID_ID is read again on each tap and only displayed; nothing is stored here.
                String deviceid= Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);


                new AlertDialog.Builder(context)
                        .setMessage(deviceid)
                        .setTitle("Device ID")
                        .setCancelable(false)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            // Because setCancelable(false) blocks the back key and outside
                            // touches, this empty handler is the only way to dismiss the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
        });

        progressBar.setIndeterminate(true);

        SoldaZaDatabase.savePreference(getContext(),"app_check","y");

        Button signInButton = (Button) v.findViewById(R.id.signInButton);



        final TextView registerButton = (TextView) v.findViewById(R.id.registerButton);
        final  TextView hintView=(TextView)v.findViewById(R.id.hint1);


        // Without an activity no listeners are attached and the bare layout is returned, so none
        // of its buttons respond.
        if (getActivity() == null)
            return v;

        if(isAdded()) {
            // The listener gets this fragment so the response chain can reach getActivity,
            // resources and the packs and areas fields.
            signInButton.setOnClickListener(new LoginClickListener(this,deviceId,signInButton,usernameField,passwordField,context,progressBar));

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                   // The registration fragment is added over the login fragment in the same
                   // container instead of replacing it.
                   FragmentTransaction fragmentTransaction= Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.login_activity_fragment,new RegisterFragment(),"RegistrationFragment");
                    fragmentTransaction.commit();
                }
            });

            // LoginResponseListener saves the username after a successful login, so a stored
            // username hides the validation controls. Without one, the sign-in and device-ID
            // buttons stay hidden.
            if(!SoldaZaDatabase.getPreference(Objects.requireNonNull(context),"username").isEmpty()) {
                registerButton.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
                validate.setVisibility(View.GONE);
                phoneNumber.setVisibility(View.GONE);

            }
            else
            {
                deviceId.setVisibility(View.GONE);
                signInButton.setVisibility(View.GONE);

            }

            // This check runs after the username check, so it overrides it. For example, with no
            // username stored but a matching DeviceID, the screen still switches to sign-in mode.
            if(SoldaZaDatabase.getPreference(context,"DeviceID").equals(Settings. Secure. getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID)))
            {
                registerButton.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
                validate.setVisibility(View.GONE);
                phoneNumber.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                deviceId.setVisibility(View.VISIBLE);
            }




            validate.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("HardwareIds")
                @Override
                public void onClick(View v) {
                    // All three fields are required before the validation request is sent.
                    if(!InputHelper.isEmpty(usernameField)&&!InputHelper.isEmpty(passwordField)&&!InputHelper.isEmpty(phoneNumber)) {

                        String deviceIDS = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);







                        if (LoginActivity.isNetworkAvailable(context)) {
                            Toast.makeText(getContext() ,deviceIDS, Toast.LENGTH_LONG).show();
                            // Each tap builds a new queue with a 0-byte cache limit.
                            Cache cache=new DiskBasedCache(context.getCacheDir(),0);

                            Network network=new BasicNetwork(new HurlStack());
                            RequestQueue requestQueue = new RequestQueue(cache,network);

                            requestQueue.start();
                            // Only one request is ever added to this queue, so the first finish
                            // notification stops it.
                            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

                            JSONObject signInDetails = new JSONObject();

                            try {
                                // This endpoint takes "login_id" where the sign-in request uses
                                // "username".
                                signInDetails.put("login_id",usernameField.getText().toString());
                                signInDetails.put("password", passwordField.getText().toString() );
                                signInDetails.put("phone", phoneNumber.getText().toString() );
                                signInDetails.put("device_id", deviceIDS);

                                JsonObjectRequest auth_request = new JsonObjectRequest(Request.Method.POST, "https://backend.example/prod/soldaza2-validatenewuser", signInDetails, new Response.Listener<JSONObject>(){

                                    @Override
                                    public synchronized void onResponse(JSONObject jsonObject) {

                                        Log.i("res",jsonObject.toString());

                                        try {
                                            // getString throws when p_out_mssg_flg is missing; the
                                            // catch below only prints it and no toast is shown.
                                            String status = jsonObject.getString("p_out_mssg_flg");




                                            // Only "S", in any letter case, counts as success. Any
                                            // other flag shows the retry message and leaves the
                                            // validation form on screen.
                                            if (status.equalsIgnoreCase("S")) {
                                                // The device counts as validated only once the server has accepted it.
                                                SoldaZaDatabase.savePreference(context,"DeviceID",deviceIDS);
                                                Toast.makeText(context,"Authentication Successfull",Toast.LENGTH_LONG).show();
                                                // These are the same visibility changes made at view
                                                // creation for a matching DeviceID, switching to
                                                // sign-in mode without rebuilding the view.
                                                registerButton.setVisibility(View.GONE);
                                                hintView.setVisibility(View.GONE);
                                                validate.setVisibility(View.GONE);
                                                phoneNumber.setVisibility(View.GONE);
                                                signInButton.setVisibility(View.VISIBLE);
                                                deviceId.setVisibility(View.VISIBLE);


                                            }


                                            else {
                                                Toast.makeText(context,"Please enter Valid Information",Toast.LENGTH_LONG).show();
                                            }




                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        //Error handling
                                        VolleyLog.e("Error (Login API) : ", error.getMessage());
                                        Toast.makeText(context, "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();

                                        error.printStackTrace();
                                    }
                                });


                                requestQueue.add(auth_request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            Toast.makeText(context, "Please Check Your Network Connection", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {



                        // Every empty field gets its own error, and then one summary toast is
                        // shown.
                        if (InputHelper.isEmpty(usernameField)) {
                            usernameField.setError("Please Enter username");

                        }
                        if (InputHelper.isEmpty(passwordField)) {
                            passwordField.setError("Please Enter Password");

                        }
                        if (InputHelper.isEmpty(phoneNumber)) {
                            phoneNumber.setError("Please Enter Phone Number");

                        }
                        Toast.makeText(context, "Authentication Error", Toast.LENGTH_LONG).show();
                    }
                }
            });


        }



        return v;

    }

    /**
     * Returns the areas field, which stays null until an area response has been stored.
     */
    public static JSONArray getAreas(LoginFragment fragment) {
        return fragment.areas;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
