/*
 * Handles the login endpoint's reply. On a success flag it copies the submitted credentials and
 * the agent, operator, payment and status fields into preferences. On the first successful login
 * it also seeds default settings, records the date and queues the packs request, whose listener
 * then fetches areas. It then either shows the inactive-payment screen or, when Google Play
 * Services is available, starts a sync, schedules periodic syncs, may ask to turn on Bluetooth and
 * opens MainActivity after a delay. Unauthorized and other replies show a toast and hide the
 * progress bar.
 */
package app.login;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.soldaza.data.SoldaZaDatabase;

import com.google.android.gms.common.GooglePlayServicesUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.mb.sp.vkdigital.JavaClass.SyncService;
import com.mb.sp.vkdigital.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * clickListener is package-private because PacksResponseListener and MainActivityStarter reach the
 * fragment and context through it.
 */
class LoginResponseListener implements Response.Listener<JSONObject> {
    final LoginClickListener clickListener;
    /**
     * The JSON that LoginClickListener posted, kept so the stored username and password are the
     * ones actually sent.
     */
    private final JSONObject requestBody;
    /**
     * The queue that carried the login request; it is reused for the packs request.
     */
    private final RequestQueue requestQueue;

    LoginResponseListener(LoginClickListener clickListener,
                          JSONObject requestBody,
                          RequestQueue requestQueue) {
        this.clickListener = clickListener;
        this.requestBody = requestBody;
        this.requestQueue = requestQueue;
    }

    @Override
    public synchronized void onResponse(JSONObject jsonObject) {

        Log.i("  sms",jsonObject.optString("messageFlag"));


        try {


            // getString throws JSONException when messageFlag is absent, and the outer catch then
            // shows the generic error.
            String status = jsonObject.getString("messageFlag");

            // "S", compared without regard to case, is the only success flag. Every field below is
            // read with getString, so one missing key stops the sequence and leaves the
            // preferences already written in place.
            if (status.equalsIgnoreCase("S")) {
                SoldaZaDatabase.savePreference(clickListener.
                        context,"username", requestBody.getString("username"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"password", requestBody.getString("password"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"agentName", jsonObject.getString("agentName"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"agentId", jsonObject.getString("agentId"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"agentPhone", jsonObject.getString("agentPhone"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"Phone", jsonObject.getString("agentPhone"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"offlineLimit", jsonObject.getString("offlineLimit"));
                // usableOfflineLimit is reset to the full offlineLimit on every successful login.
                SoldaZaDatabase.savePreference(clickListener.
                        context,"usableOfflineLimit", jsonObject.getString("offlineLimit"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"operatorId", jsonObject.getString("operatorId"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"operatorName", jsonObject.getString("operatorName"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"operatorGSTIN", jsonObject.getString("operatorGSTIN"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"merchantId", jsonObject.getString("merchantId"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"apiKey", jsonObject.getString("apiKey"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"gatewayName", jsonObject.getString("gatewayName"));
                SoldaZaDatabase.savePreference(clickListener.
                        context,"operatorSupportNumber", jsonObject.getString("operatorSupport"));
                SoldaZaDatabase.savePreference(clickListener.context,
                        "operatorAddress", jsonObject.getString("operatorAddress"));
                SoldaZaDatabase.savePreference(clickListener.context,
                        "editPermission", jsonObject.getString("editPermission"));
                SoldaZaDatabase.savePreference(clickListener.context,
                        "remainingBalance", jsonObject.getString("remainingBalance"));
                SoldaZaDatabase.savePreference(clickListener.context,
                        "companyStatus", jsonObject.getString("companyStatus"));
                SoldaZaDatabase.savePreference(clickListener.context,
                        "operatorSendSMS", jsonObject.getString("operatorSendSMS"));
                // isupdated and sms are reset on every successful login, not only on the first
                // one.
                SoldaZaDatabase.savePreference(clickListener.context, "isupdated", "no");
                SoldaZaDatabase.savePreference(clickListener.context, "sms", "mms");
                SoldaZaDatabase.savePreference(clickListener.context,
                        "AppVersion", clickListener.fragment.getResources()
                                .getString(R.string.version_code));
                SoldaZaDatabase.savePreference(clickListener.context, "as_comp","no");

                SoldaZaDatabase.savePreference(clickListener.context,
                        "AppVersion", clickListener.fragment.getResources()
                                .getString(R.string.version_code));





                // freshInstall is empty only before the first successful login, and this matches
                // the Y flag LoginClickListener sent. Once this block stores a date there, later
                // logins skip the block.
                if (SoldaZaDatabase.getPreference(clickListener.context,
                        "freshInstall").isEmpty()) {
                    SoldaZaDatabase.savePreference(clickListener.context,
                            "AppVersion", clickListener.fragment.getResources()
                                    .getString(R.string.version_code));

                    // The stored value is today's date as dd-MM-yyyy in Locale.US.
                    // LoginClickListener and this block only check whether it is empty.
                    SoldaZaDatabase.savePreference(
                            Objects.requireNonNull(clickListener.fragment.getContext()), "freshInstall",
                            new SimpleDateFormat("dd-MM-yyyy", Locale.US)
                                    .format(new Date()));



                    // These are the default settings for a new install: every flag is false except
                    // allCustomerPreference, the custom message is empty, sorting is by endDate,
                    // and the area filter is All Areas at position 0.
                    SoldaZaDatabase.savePreference(clickListener.context,
                            "operatorAddressPreference", String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "customerAddressPreference", String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context, "setupBoxNumberPreference",
                            String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "viewingCardNumberPreference", String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context, "GSTINPreference",
                            String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context, "GSTPreference",
                            String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "supportNumberPreference", String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "customMessagePreference", "");

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "statusCustomerPreference", String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "paidCustomerPreference", String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "unpaidCustomerPreference", String.valueOf(false));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "allCustomerPreference", String.valueOf(true));

                    SoldaZaDatabase.savePreference(clickListener.context,
                            "sortByPreference", "endDate");

                    SoldaZaDatabase.savePreference(clickListener.context, "area", "All Areas");

                    SoldaZaDatabase.savePreference(clickListener.context, "Area_Position", "0");

                    SoldaZaDatabase.savePreference(clickListener.context, "re", "n");

                    SoldaZaDatabase.savePreference(clickListener.context, "isupdated", "no");

                    SoldaZaDatabase.savePreference(clickListener.context, "fresh", "yes");


                    SoldaZaDatabase.savePreference(clickListener.context,"merchantId", jsonObject.getString("merchantId"));
                    SoldaZaDatabase.savePreference(clickListener.context,"apiKey", jsonObject.getString("apiKey"));
                    SoldaZaDatabase.savePreference(clickListener.context,"gatewayName", jsonObject.getString("gatewayName"));



                    SoldaZaDatabase.savePreference(clickListener.context, "sms", "mms");






                    // Packs (and then areas) are only downloaded on a fresh install
                    JSONObject getPack = new JSONObject();

                    try {
                        // operatorId was saved from this same response a few lines above, so
                        // reading it back here gives the current operator.
                        getPack.put("operatorId", SoldaZaDatabase.getPreference(
                                clickListener.fragment.getContext(), "operatorId"));

                        // PacksResponseListener stores the packs and then starts the area request.
                        // Both downloads run in the background while the code below continues
                        // without waiting.
                        JsonObjectRequest packsRequest = new JsonObjectRequest(Request.Method.POST, (
                                "https://backend.example/prod/"
                                        + "soldaza-mobile-all-packs"),
                                getPack,
                                new PacksResponseListener(this),
                                new PacksErrorListener(this));
                        requestQueue.add(packsRequest);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // companyStatus was just saved from this reply. "Inactive", in any letter case,
                // shows InactivePaymentFragment and skips the sync and the main screen.
                if(SoldaZaDatabase.getPreference(clickListener.context,
                        "companyStatus").equalsIgnoreCase("Inactive"))
                {

                    clickListener.progressBar.setVisibility(View.GONE);

                    FragmentTransaction fragmentTransaction= Objects.requireNonNull(clickListener.fragment.getActivity()).getSupportFragmentManager().beginTransaction();
                    // Added over the login fragment in the same container, with no tag.
                    fragmentTransaction.add(R.id.login_activity_fragment,new InactivePaymentFragment());
                    fragmentTransaction.commit();


                }
                else {

                    try {
                        // A status of 0 is ConnectionResult.SUCCESS; any other status only shows
                        // the toast below.
                        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(clickListener.context);

                        if (playServicesStatus != 0) {
                            Toast.makeText(clickListener.context, "Google Play Services required " +
                                    "to use the application.", Toast.LENGTH_LONG).show();
                        } else {
                            try{
                                SyncService.runSync(clickListener.context);

                                // Saved only after runSync returns, so if runSync throws, the
                                // previous lastLoginDate stays. LoginClickListener compares this
                                // value with today's date when there is no network.
                                SoldaZaDatabase.savePreference(clickListener.context,
                                        "lastLoginDate",
                                        new SimpleDateFormat("dd-MM-yyyy",
                                                Locale.US).format(new Date()));
                                GcmNetworkManager gcmNetworkManager =
                                        GcmNetworkManager.getInstance(clickListener.context);
                                PeriodicTask.Builder task =
                                        new PeriodicTask.Builder();
                                task.setService(SyncService.class);
                                // SyncService is scheduled to run every 600 seconds and is
                                // persisted across reboots.
                                task.setPeriod(600L);
                                task.setPersisted(true);
                                task.setTag("SoldaZa Periodic Task");
                                task.setRequiredNetwork(0);
                                task.setRequiresCharging(false);
                                gcmNetworkManager.schedule(task.build());}
                            catch (Exception e)
                            {

                            }
                            Toast.makeText(clickListener.context, "Getting information from" +
                                    " Online. Please wait...", Toast.LENGTH_LONG).show();

                            // Nothing is done when the device has no Bluetooth adapter or it is
                            // already on. Otherwise the system enable prompt is started from the
                            // fragment with request code 500.
                            if (BluetoothAdapter.getDefaultAdapter() == null
                                    || BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                            } else {
                                Intent enableBT = new Intent(BluetoothAdapter
                                        .ACTION_REQUEST_ENABLE);
                                clickListener.fragment.startActivityForResult(enableBT, 500);

                            }

                            // The Handler posts to the looper of the thread delivering this
                            // response, which for Volley is the main thread. MainActivityStarter
                            // then runs 4500 ms later.
                            new Handler().postDelayed(new MainActivityStarter(this), 4500);


                        }
                    } catch (Exception e) {
                        // Failures while starting the sync or the main screen are ignored
                    }
                }
            }

            else if(jsonObject.getString("messageText").equals("UNAUTHORIZED"))
            {
                // Reached when the flag is not S and messageText equals "UNAUTHORIZED" exactly,
                // with letter case mattering, unlike the flag check. A reply without messageText
                // goes to the catch block instead.
                Toast.makeText(clickListener.context, "Invalid Credentials",
                        Toast.LENGTH_LONG).show();
                clickListener.progressBar.setVisibility(View.GONE);
            }

            else {
                // Every other non-success reply ends here, with the progress bar hidden so the
                // user can retry.
                Toast.makeText(clickListener.context,
                        "Error! Please try again later...", Toast.LENGTH_LONG).show();
                clickListener.progressBar.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            // Covers a missing messageFlag or any missing field in the success branch; some
            // preferences may already have been written.
            e.printStackTrace();
            Toast.makeText(clickListener.context,
                    "Error! Please try again later...", Toast.LENGTH_LONG).show();
            clickListener.progressBar.setVisibility(View.GONE);
        }
    }
}
