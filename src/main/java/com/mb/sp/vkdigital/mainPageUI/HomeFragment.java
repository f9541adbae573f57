package com.mb.sp.vkdigital.mainPageUI;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.customer.data.CustomerDatabase;

import c.a.b.p;
import c.a.b.q;
import c.a.b.u;
import c.a.b.v;
import c.a.b.w.b_2;
import c.a.b.w.g;

import com.mb.sp.vkdigital.R;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home dashboard. It shows operator and agent names from preferences and fills the summary fields
 * from the getagentsummary response.
 */
public class HomeFragment extends Fragment {
    /**
     * Holds the last "report" array received. It is null until the first response and replaced on
     * each one.
     */
    public JSONArray reportArray;
    public HomeFragment() {
        // A fragment needs a public no-argument constructor; the JSONObject made here is
        // discarded.
        new JSONObject();
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       View view =inflater.inflate(R.layout.fragment_home,container,false);
        try {

            final TextView name, bname,collectedAmount,houseCompleted,pendingAmount,housesPending,time,totalCust;
            final TextView m,version;
            name = view.findViewById(R.id.operatorNameTextView);
            bname = view.findViewById(R.id.agentNameTextView);
            collectedAmount=view.findViewById(R.id.collectionAmountCollected);
            houseCompleted=view.findViewById(R.id.housesCompletedCollection);
            pendingAmount=view.findViewById(R.id.collectionAmountPending);
            housesPending=view.findViewById(R.id.housesPendingCollection);
            time=view.findViewById(R.id.time);
            totalCust=view.findViewById(R.id.tcust);
            m=view.findViewById(R.id.msg);
            version=view.findViewById(R.id.version_v);

            // requireNonNull throws when the fragment has no context. The outer catch swallows
            // that, so the view is returned with no data loaded.
            c.a.b.w.d_2 cache = new c.a.b.w.d_2(Objects.requireNonNull(n()).getCacheDir(), 0);
            b_2 network = new b_2(new c.a.b.w.f());
            final p requestQueue = new p(cache, network);
            requestQueue.a();

            CardView pen_cust=view.findViewById(R.id.pen_cust);

            // Names come from local preferences, so they show even if the request below fails. Any
            // exception here is ignored so the request is still sent.
            try {
                CustomerDatabase db=new CustomerDatabase(n());
                db.openDatabase();
                db.searchCustomers("All Areas","","managedCustomerId");
                db.close();
                name.setText(CustomerDatabase.getPreference(Objects.requireNonNull(n()),"operatorName"));
                bname.setText(CustomerDatabase.getPreference(n(),"agentName"));
            }
            catch (Exception rr)
            {
            }

            JSONObject jsonObject = new JSONObject();
            try {
                // The request body key is "agent_id", while the preference it reads is stored
                // under "agentId".
                jsonObject.put("agent_id", CustomerDatabase.getPreference(n(), "agentId"));
                Log.i(" data", String.valueOf(jsonObject));
                requestQueue.a(new g(1 /* POST */, "https://backend.example/api/" + "getagentsummary", jsonObject, new q.b_2<JSONObject>() {

                    @Override
                    public synchronized void a(JSONObject response) {

                        try {


                            reportArray = response.getJSONArray("report");
                            Log.i(" data", String.valueOf(reportArray));

                            // Every row writes to the same views, so with several rows only the
                            // last stays visible. An empty array leaves the layout's text
                            // unchanged.
                            for (int j = 0; j < reportArray.length(); j++) {
                                JSONObject root1 = reportArray.getJSONObject(j);
                                // Amounts arrive as strings; for example "1250.5" is shown as "₹
                                // 1250.50". A non-numeric value throws and stops the loop, leaving
                                // later fields unset.
                                collectedAmount.setText(String.format(Locale.ENGLISH, "\u20b9 %.2f", Float.parseFloat(root1.getString("collected_amount"))));
                                houseCompleted.setText(root1.getString("no_of_transactions"));
                                pendingAmount.setText(String.format(Locale.ENGLISH, "\u20b9 %.2f", Float.parseFloat(root1.getString("pending_amount"))));
                                housesPending.setText(root1.getString("pending_customers"));
                                time.setText(root1.getString("last_updated_time"));
                                totalCust.setText(root1.getString("total_customers"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, new q.a_2() {

                    @Override
                    public void a(u error) {
                        try {

                            v.b("Error (data API) : ", error.getMessage());
                            // The catch keeps any failure here, such as a missing context after
                            // detach, from escaping the callback.
                            Toast.makeText(n(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
            } catch (Exception er) {
                er.printStackTrace();
            }

        }
        catch (Exception err)
        {

        }

        return view;
    }
}
