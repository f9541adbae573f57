/*
 * Runs a sign-in attempt when the sign-in button is tapped. If both fields are filled and a
 * network is present, it hides the keyboard, shows the progress bar and posts the credentials, the
 * saved device ID and a fresh-install flag on a private Volley queue. LoginResponseListener and
 * LoginErrorListener then take over, and they reach the fragment, context and progress bar through
 * this object's package-private fields. Without a network it only shows a toast, and empty fields
 * get inline errors instead.
 */
package app.login;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.soldaza.data.SoldaZaDatabase;
import app.util.InputHelper;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import com.mb.sp.vkdigital.LoginActivity;
import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class LoginClickListener implements View.OnClickListener {
    /**
     * fragment, progressBar and context are package-private because the response, error and
     * starter classes use them through this listener.
     */
    final LoginFragment fragment;
    private final Button deviceInfoButton;
    private final Button signInButton;
    private final EditText usernameField;
    private final EditText passwordField;
    final ProgressBar progressBar;
    final Context context;

    public void onClick(View v) {
        this.deviceInfoButton.setVisibility(View.VISIBLE);
        this.signInButton.setVisibility(View.VISIBLE);

        // Both fields must pass InputHelper.isEmpty as non-empty. Otherwise the else branch marks
        // each empty field and no request is made.
        if (!InputHelper.isEmpty(this.usernameField) && !InputHelper.isEmpty(this.passwordField)) {
            ((InputMethodManager) Objects.requireNonNull(Objects.requireNonNull(this.fragment.getActivity())
                    .getSystemService(Context.INPUT_METHOD_SERVICE)))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);

            this.signInButton.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);

            if (LoginActivity.isNetworkAvailable(this.context)) {
                // A new queue is built on every tap, with a cache size limit of 0 bytes, and it
                // must be started before the added request can run.
                Cache cache = new DiskBasedCache(this.context.getCacheDir(), 0);
                Network network = new BasicNetwork(new HurlStack());
                RequestQueue requestQueue = new RequestQueue(cache, network);
                requestQueue.start();
                // A fresh install's login reply adds the packs request to this queue, so it stops
                // once no request is left in it.
                MainActivity.stopWhenIdle(requestQueue);

                JSONObject signInDetails = new JSONObject();

                try {
                    signInDetails.put("username", this.usernameField.getText().toString());
                    signInDetails.put("password", this.passwordField.getText().toString());
                    signInDetails.put("MSO_ID", "1");
                    // DeviceID is the preference that LoginFragment's validate flow writes once
                    // the server accepts this device.
                    signInDetails.put("device_id", SoldaZaDatabase.getPreference(this.context, "DeviceID"));

                    // freshInstall stays empty until LoginResponseListener stores a date there on
                    // the first successful login. Until then the request says Y and includes
                    // appVersion; afterwards it says N and omits appVersion.
                    if (SoldaZaDatabase.getPreference(this.context, "freshInstall").isEmpty()) {
                        signInDetails.put("freshInstall", "Y");
                        signInDetails.put("appVersion", this.fragment.getResources().getString(R.string.version_code));
                    } else {
                        signInDetails.put("freshInstall", "N");
                    }

                    // The request body goes to LoginResponseListener so it can save the username
                    // and password that were actually sent. The queue goes too, so it can add the
                    // packs request to it on a fresh install.
                    requestQueue.add(new JsonObjectRequest(Request.Method.POST, (
                            "https://backend.example/prod/"
                                    + "soldaza2-mobile-user-login-vk"),
                            signInDetails, new LoginResponseListener(this, signInDetails,
                            requestQueue),
                            new LoginErrorListener(this)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!SoldaZaDatabase.getPreference(this.context, "lastLoginDate")
                    .equalsIgnoreCase(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                            .format(new Date()))
                    && !SoldaZaDatabase.getPreference(this.context, "lastLoginDate")
                    .isEmpty()) {
                // Both offline branches hide the progress bar shown above, because no network
                // callback will come to hide it.
                this.progressBar.setVisibility(View.GONE);
                Toast.makeText(this.context, "Login with an active Internet connection.",
                        Toast.LENGTH_LONG).show();
            } else {
                this.progressBar.setVisibility(View.GONE);
                Toast.makeText(this.context, "Invalid Credentials", Toast.LENGTH_LONG).show();
            }
        } else {

            // Each empty field gets its own error, so both can be flagged on one tap.
            if (InputHelper.isEmpty(this.usernameField)) {
                this.usernameField.setError("Username is mandatory");
            }

            if (InputHelper.isEmpty(this.passwordField)) {
                this.passwordField.setError("Password is mandatory");
            }

        }
    }

    /**
     * The argument order differs from the field order: context comes before progressBar.
     */
    LoginClickListener(LoginFragment fragment, Button deviceInfoButton,
                       Button signInButton, EditText usernameField,
                       EditText passwordField,
                       Context context, ProgressBar progressBar) {
        this.fragment = fragment;
        this.deviceInfoButton = deviceInfoButton;
        this.signInButton = signInButton;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.context = context;
        this.progressBar = progressBar;
    }
}
