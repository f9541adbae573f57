package app.login;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import c.a.b.q;
import c.a.b.u;
import c.a.b.v;

import java.util.Objects;

 /**
  * Error path of the sales-form request. It logs, shows a toast and hides the progress bar.
  */
 public class RegisterErrorListener implements q.a_2 {
     public final RegisterFragment fragment;
     public final ProgressBar progressBar;
     public RegisterErrorListener(RegisterFragment fragment, ProgressBar progressBar){
         this.fragment=fragment;
         this.progressBar=progressBar;
     }
     @Override
     public void a(u error) {
         v.b("Error (Register Customer) : ", error.getMessage());
         // requireNonNull throws if the fragment was detached before the error arrived.
         Toast.makeText(Objects.requireNonNull(fragment.g()).getApplicationContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
         progressBar.setVisibility(View.GONE);
     }
 }
