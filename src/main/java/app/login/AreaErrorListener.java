/*
 * Handles a failed area-and-agent-list request by logging the Volley error message, showing a long
 * retry toast and printing the stack trace. It reaches the fragment's activity through the chain
 * of listener fields that leads back to the login click listener.
 */
package app.login;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.Objects;

class AreaErrorListener implements Response.ErrorListener {
    final PacksResponseListener packsListener;

    AreaErrorListener(PacksResponseListener packsListener) {
        this.packsListener = packsListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        //Error handling
        VolleyLog.e("Error (Register Customer) : ", error.getMessage());
        // requireNonNull throws if the fragment is no longer attached to an activity, so the toast
        // appears only while the login screen is still attached.
        Toast.makeText(Objects.requireNonNull(packsListener.responseListener.clickListener.fragment.getActivity())
                .getApplicationContext(), "Request couldn't be processed. Please try after some time.",
                Toast.LENGTH_LONG).show();

        error.printStackTrace();
    }
}
