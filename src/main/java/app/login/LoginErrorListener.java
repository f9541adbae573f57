/*
 * Reports a failed login request. It logs the Volley error message, shows a retry toast through
 * the click listener's context and hides the progress bar that onClick made visible, so the user
 * can tap sign-in again.
 */
package app.login;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

class LoginErrorListener implements Response.ErrorListener {
    private final LoginClickListener clickListener;

    LoginErrorListener(LoginClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        //Error handling
        VolleyLog.e("Error (Login API) : ", error.getMessage());
        Toast.makeText(this.clickListener.context,
                "Request couldn't be processed. Please try after some time.",
                Toast.LENGTH_LONG).show();
        this.clickListener.progressBar.setVisibility(View.GONE);
    }
}
