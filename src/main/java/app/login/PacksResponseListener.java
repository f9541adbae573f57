/*
 * Second step of a fresh-install login. It stores the "all_packs" array on the fragment and
 * replaces the local packs table with it. It then posts the operatorId to the area-and-agent
 * endpoint on a new queue, whose reply goes to AreaResponseListener or AreaErrorListener. Any
 * exception is only printed, so the login flow in LoginResponseListener continues either way.
 */
package app.login;

import android.util.Log;

import app.soldaza.data.SoldaZaDatabase;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class PacksResponseListener implements Response.Listener<JSONObject> {
    final LoginResponseListener responseListener;

    PacksResponseListener(LoginResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    public synchronized void onResponse(JSONObject jsonObject) {
        try {
            Log.i("res", jsonObject.toString());
            Log.i("channel", "done");

            // getJSONArray throws when "all_packs" is missing, which skips both the table rewrite
            // and the area request.
            this.responseListener.clickListener.fragment.packs = jsonObject
                    .getJSONArray("all_packs");
            SoldaZaDatabase databaseHelper =
                    new SoldaZaDatabase(this.responseListener.clickListener.fragment.getContext());

            databaseHelper.openDatabase();
            // Clearing first makes each response replace the stored packs rather than add to them.
            databaseHelper.clearPacks();
            databaseHelper.insertChannelPacks(
                    this.responseListener.clickListener.fragment.packs
            );
            databaseHelper.close();

            JSONObject getAgent = new JSONObject();

            try {
                // Read from the preference that LoginResponseListener saved before it queued the
                // packs request.
                getAgent.put("operatorId",
                        SoldaZaDatabase.getPreference(this.responseListener.clickListener.fragment.getContext()
                                , "operatorId"));


                Log.i("details for get Agent", String.valueOf(getAgent));




                // This listener passes itself so the area listeners can reach the fragment through
                // responseListener.clickListener.
                JsonObjectRequest areaRequest = new JsonObjectRequest(Request.Method.POST, (
                        "https://backend.example/prod/"
                                + "soldaza2-get-area-and-agent-list"),
                        getAgent,
                        new AreaResponseListener(this),
                        new AreaErrorListener(this));
                // The area request gets its own queue with a 0-byte cache limit instead of the
                // login queue.
                Cache cache = new DiskBasedCache(Objects.requireNonNull(
                        this.responseListener.clickListener.fragment.getActivity())
                        .getApplicationContext().getCacheDir(), 0);
                Network networkForAgent = new BasicNetwork(new HurlStack());
                RequestQueue requestQueueForAgent = new RequestQueue(cache, networkForAgent);
                requestQueueForAgent.start();
                // This queue only ever receives the area request, so the first finish notification
                // stops it.
                requestQueueForAgent.addRequestFinishedListener(request -> requestQueueForAgent.stop());
                requestQueueForAgent.add(areaRequest);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
