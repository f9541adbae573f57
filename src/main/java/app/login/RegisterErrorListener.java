/*
 * Volley error callback for the follow-up request that RegisterFragment sends. It logs the error
 * message, shows a long toast asking the user to retry later, and hides the progress bar it was
 * given, so the spinner stops.
 */
package app.login;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

 public class RegisterErrorListener implements Response.ErrorListener {
     public final RegisterFragment fragment;
     public final ProgressBar progressBar;
     public RegisterErrorListener(RegisterFragment fragment, ProgressBar progressBar){
         this.fragment=fragment;
         this.progressBar=progressBar;
     }
     @Override
     public void onErrorResponse(VolleyError error) {
         VolleyLog.e("Error (Register Customer) : ", error.getMessage());
         // The toast uses the application context reached through the progress bar, so no activity
         // reference is needed.
         Toast.makeText(progressBar.getContext().getApplicationContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
         progressBar.setVisibility(View.GONE);
     }
 }
