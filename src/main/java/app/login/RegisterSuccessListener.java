/*
 * Volley success callback for the follow-up registration request. It reads the p_out_mssg_flg
 * field of the JSON reply and shows either a confirmation toast or a retry toast. Every path,
 * including a reply that fails to parse, hides the shared progress bar, so the spinner
 * RegisterFragment started stops here.
 */
package app.login;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

 public class RegisterSuccessListener implements Response.Listener<JSONObject> {

     public final RegisterFragment fragment;
     public final ProgressBar progressBar;
     public RegisterSuccessListener(RegisterFragment fragment, ProgressBar progressBar){
         this.fragment=fragment;
         this.progressBar=progressBar;
     }
     @Override
     public void onResponse(JSONObject response) {
         Log.i(" RESPONSE API", String.valueOf(response));
         try {
             // Only "S", in any case, counts as success. A missing key throws JSONException, which
             // is caught below and shown as an error.
             if (response.getString("p_out_mssg_flg").equalsIgnoreCase("S")) {
                 // Success and failure differ only in the toast text; both branches hide the bar.
                 Toast.makeText(progressBar.getContext().getApplicationContext(), "Request has been registered. We shall contact you soon.", Toast.LENGTH_LONG).show();
                 progressBar.setVisibility(View.GONE);
             } else {
                 Toast.makeText(progressBar.getContext().getApplicationContext(), "Error Please Try Again!.......", Toast.LENGTH_LONG).show();
                 progressBar.setVisibility(View.GONE);
             }
         } catch (JSONException e) {
             e.printStackTrace();
             Toast.makeText(progressBar.getContext().getApplicationContext(), "Error Please Try Again!.......", Toast.LENGTH_LONG).show();
             progressBar.setVisibility(View.GONE);
         }
     }
 }
