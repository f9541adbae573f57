/*
 * Runs one offline sync for the stored agent. Pending bill collections in the local
 * SoldaZaDatabase are posted to the backend, then the agent's customer list is fetched and written
 * over the local customer table. onRunTask passes the application context to runSync, which calls
 * uploadCollectBills and then downSyncOffline. Each of those builds its own single-use Volley
 * queue and returns once the request is queued. The database writes for the replies happen later,
 * in Volley's response callbacks.
 */
package com.mb.sp.vkdigital.JavaClass;

import android.content.Context;
import android.util.Log;

import app.soldaza.data.SoldaZaDatabase;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides onRunTask(...) to run one full sync with the application context; the params
 * argument is never read.
 */
public class SyncService extends GcmTaskService {

    public SyncService() {
    }

    @Override
    public int onRunTask(TaskParams params) {
        runSync(getApplicationContext());
        // This is returned as soon as runSync has queued its requests, before any reply arrives,
        // so the task ends with 0 whether or not the upload and download later succeed.
        return 0;
    }

     /**
      * Posts the stored agentId to down-sync-offline and, on reply, replaces the local customers
      * with the reply's "results" array. The class lock is held only while the request is built
      * and queued, not while the reply is handled.
      */
     public static synchronized void downSyncOffline (Context context)
    {
        final JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("agentId", SoldaZaDatabase.getPreference(context,"agentId"));
            final JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, "https://backend.example/api/"+"down-sync-offline",jsonObject,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("Response",response.toString());
                    try {
                        // "results" is read before the database is opened, so a response
                        // without it throws here and the stored customers stay as they are.
                        JSONArray results = response.getJSONArray("results");
                        SoldaZaDatabase db=new SoldaZaDatabase(context);
                        db.openDatabase();
                        // Clearing before inserting makes the table mirror the response.
                        db.clearCustomers();
                        db.insertCustomers(results);
                        db.close();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error (Down Sync) : ", error.getMessage());
                }
            });
            // Each call builds a fresh queue over the cache directory with a 0-byte cache limit.
            // The listener added next stops the queue's threads once its single request finishes,
            // whether it succeeded or failed.
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 0);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            RequestQueue requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(jsonObjectRequest);
        }catch (JSONException  jsone)
        {
            jsone.printStackTrace();
        }

    }

    /**
     * Posts the stored collection transactions to appupsync when their "collectBillList" is
     * non-empty. The database is closed before sending and reopened in the callback to clear the
     * transactions.
     */
    public static synchronized void uploadCollectBills( final Context context)
    {
        SoldaZaDatabase customerDatabase=new SoldaZaDatabase(context);
        customerDatabase.openDatabase();
        JSONObject object=customerDatabase.getCollectionTransactions();
        customerDatabase.close();
        try {
            // A missing "collectBillList" key throws here and the catch below ends the call, so,
            // as with an empty list, nothing is sent.
            if (object.getJSONArray("collectBillList").length()>0) {
                final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://backend.example/api/" + "appupsync", object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The match ignores letter case. Any other result, or a reply without
                            // "result", leaves the transactions stored so the next sync sends them
                            // again.
                            if (response.getString("result").equalsIgnoreCase("SUCCESS")) {
                                // Uploaded: clear the stored payment transactions.
                                SoldaZaDatabase cabledb = new SoldaZaDatabase(context);
                                cabledb.openDatabase();
                                cabledb.clearTransactions();
                                cabledb.close();
                            }
                        }
                        catch (JSONException jse)
                        {
                            jse.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error (Down Sync) : ", error.getMessage());
                    }
                });
                DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 0);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                RequestQueue requestQueue = new RequestQueue(cache, network);
                requestQueue.start();
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                requestQueue.add(jsonObjectRequest);
            }
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
        }

    }

    /**
     * Each call uses its own queue and neither waits for the other's reply, so the customer
     * download may be answered before the bill upload.
     */
    public static synchronized int runSync(Context context)
    {
        uploadCollectBills(context);
        downSyncOffline(context);
        //Get all the agent payments & upload them first.
        //Then fetch all customers managed by the agent
            return 0;
    }
}
