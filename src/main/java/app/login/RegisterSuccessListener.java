package app.login;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Handles the sales-form response. The progress bar is hidden on both the success and the failure
  * flag.
  */
 public class RegisterSuccessListener implements Response.Listener<JSONObject> {

     public final RegisterFragment fragment;
     public final ProgressBar progressBar;
     public RegisterSuccessListener(RegisterFragment fragment, ProgressBar progressBar){
         this.fragment=fragment;
         this.progressBar=progressBar;
     }
     @Override
     public void onResponse(JSONObject response) {
         JSONObject jsObj = (JSONObject) response;
         Log.i(" RESPONSE API", String.valueOf(response));
         try {
             // Only "S", in any case, counts as success. A missing key throws JSONException, which
             // is caught below and only logged.
             if (jsObj.getString("p_out_mssg_flg").equalsIgnoreCase("S")) {
                 // requireNonNull throws if the fragment is detached by the time the response
                 // arrives.
                 Toast.makeText(Objects.requireNonNull(fragment.getActivity()).getApplicationContext(), "Request has been registered. We shall contact you soon.", Toast.LENGTH_LONG).show();
                 progressBar.setVisibility(View.GONE);
             } else {
                 Toast.makeText(Objects.requireNonNull(fragment.getActivity()).getApplicationContext(), "Error Please Try Again!.......", Toast.LENGTH_LONG).show();
                 progressBar.setVisibility(View.GONE);
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }
     }
 }
