/*
 * On a failed request, logs the error's message through VolleyLog and shows a long toast in the
 * context of the fragment reached through the stored LoginResponseListener's click listener. Any
 * exception on that path, including a null step in the chain, is caught and only printed.
 */
package app.login;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

class PacksErrorListener implements Response.ErrorListener {
    private final LoginResponseListener responseListener;

    PacksErrorListener(LoginResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            VolleyLog.e("Error (Collection Report API) : ", error.getMessage());
            Toast.makeText(this.responseListener.clickListener.fragment.getContext(),
                    "Request couldn't be processed. Please try after some time.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
