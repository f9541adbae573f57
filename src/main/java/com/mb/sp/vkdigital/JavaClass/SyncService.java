package com.mb.sp.vkdigital.JavaClass;

import android.content.Context;
import android.util.Log;

import app.customer.data.CustomerDatabase;

import c.a.b.p;
import c.a.b.q;
import c.a.b.u;
import c.a.b.v;
import c.a.b.w.d_2;
import c.a.b.w.f;
import c.a.b.w.g;
import c.b.a.a.e.b_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides a(...) to run one full sync with the application context; the params argument is never
 * read.
 */
public class SyncService extends b_2 {

    public SyncService() {
    }

    @Override
    public int a(c.b.a.a.e.d_2 params) {
        runSync(getApplicationContext());
        // Always returns 0 whatever happens, since both requests are only queued here and finish
        // later.
        return 0;
    }

     /**
      * Replaces the local customer table with the server's "results" list for the stored agentId.
      * It returns before any response arrives.
      */
     public static synchronized void downSyncOffline (Context context)
    {
        final JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("agentId", CustomerDatabase.getPreference(context,"agentId"));
            // 1 = POST
            final g jsonObjectRequest=new g(1, "https://backend.example/api/"+"down-sync-offline",jsonObject,new q.b_2<JSONObject>() {
                @Override
                public void a(JSONObject response) {
                    Log.i("Response",response.toString());
                    try {
                        CustomerDatabase db=new CustomerDatabase(context);
                        db.openDatabase();
                        // Clearing before inserting makes the table mirror the response. If
                        // "results" is missing, getJSONArray throws after the clear, so the table
                        // is left empty.
                        db.clearCustomers();
                        db.insertCustomers(response.getJSONArray("results"));
                        db.close();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            },new q.a_2() {
                @Override
                public void a(u error) {
                    v.b("Error (Down Sync) : ", error.getMessage());
                }
            });
            // A new queue with its own cache is built and started on every call.
            c.a.b.w.d_2 cache = new d_2(context.getCacheDir(), 0);
            c.a.b.w.b_2 network = new c.a.b.w.b_2(new f());
            p requestQueue = new p(cache, network);
            requestQueue.a();
            requestQueue.a(jsonObjectRequest);
        }catch (JSONException  jsone)
        {
            jsone.printStackTrace();
        }

    }

    /**
     * Uploads stored collection transactions. They are cleared only when the server answers result
     * "SUCCESS" in any letter case, so on any other answer or an error they stay for the next run.
     */
    public static synchronized void uploadCollectBills( final Context context)
    {
        CustomerDatabase customerDatabase=new CustomerDatabase(context);
        customerDatabase.openDatabase();
        customerDatabase.clearCustomers();
        JSONObject object=customerDatabase.getCollectionTransactions();
        customerDatabase.close();
        try {
            // Nothing is sent when collectBillList is empty. A missing key throws JSONException,
            // which is only printed.
            if (object.getJSONArray("collectBillList").length()>0) {
                // 1 = POST
                final g jsonObjectRequest = new g(1, "https://backend.example/api/" + "appupsync", object, new q.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        try {
                            if (response.getString("result").equalsIgnoreCase("SUCCESS")) {
                                // Uploaded: clear the stored payment transactions.
                                CustomerDatabase cabledb = new CustomerDatabase(context);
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
                }, new q.a_2() {
                    @Override
                    public void a(u error) {
                        v.b("Error (Down Sync) : ", error.getMessage());
                    }
                });
                c.a.b.w.d_2 cache = new d_2(context.getCacheDir(), 0);
                c.a.b.w.b_2 network = new c.a.b.w.b_2(new f());
                p requestQueue = new p(cache, network);
                requestQueue.a();
                requestQueue.a(jsonObjectRequest);
            }
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
        }

    }

    /**
     * Upload is queued before the download, but each uses its own queue, so the two responses may
     * arrive in either order.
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
