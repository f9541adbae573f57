/*
 * Builds the home dashboard: it shows the operator and agent names from stored preferences and
 * fills the collection summary from the backend's getagentsummary reply. onCreateView inflates the
 * layout, looks up the text views and creates a one-request Volley queue that stops itself after
 * the request finishes. It then posts the agent id, and the response callback writes amounts and
 * counts into the views captured at creation. Exceptions during setup are swallowed, so the
 * inflated layout is returned even when nothing could be filled in.
 */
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

import com.mb.sp.vkdigital.R;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Holds the last "report" array received. It is set only from the summary callback and stays
     * null until a reply arrives.
     */
    public JSONArray reportArray;
    public HomeFragment() {
        // A fragment needs a public no-argument constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

            // requireNonNull throws if the fragment has no context. The outer catch then skips all
            // filling, and the bare layout is returned.
            DiskBasedCache cache = new DiskBasedCache(Objects.requireNonNull(getContext()).getCacheDir(), 0);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            final RequestQueue requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

            CardView pen_cust=view.findViewById(R.id.pen_cust);

            // The names are set in their own try block. A database or preference failure leaves
            // them at their layout text but still lets the summary request be sent.
            try {
                SoldaZaDatabase db=new SoldaZaDatabase(getContext());
                db.openDatabase();
                db.searchCustomers("All Areas","","managedCustomerId");
                db.close();
                name.setText(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()),"operatorName"));
                bname.setText(SoldaZaDatabase.getPreference(getContext(),"agentName"));
            }
            catch (Exception rr)
            {
            }

            JSONObject jsonObject = new JSONObject();
            try {
                // The request body key is agent_id, while the preference it reads is stored as
                // agentId.
                jsonObject.put("agent_id", SoldaZaDatabase.getPreference(getContext(), "agentId"));
                Log.i(" data", String.valueOf(jsonObject));
                requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://backend.example/api/" + "getagentsummary", jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public synchronized void onResponse(JSONObject response) {

                        try {


                            reportArray = response.getJSONArray("report");
                            Log.i(" data", String.valueOf(reportArray));

                            // Each entry overwrites the same views, so with several entries only
                            // the last one stays shown. An empty array leaves the layout text
                            // unchanged.
                            for (int j = 0; j < reportArray.length(); j++) {
                                JSONObject summary = reportArray.getJSONObject(j);
                                // Amounts arrive as strings, are parsed to float and printed with
                                // two decimals under Locale.ENGLISH so the separator is a dot:
                                // "1250.5" shows as the rupee sign followed by 1250.50. A value
                                // that does not parse throws NumberFormatException, which the
                                // catch below logs; the remaining fields and any later entries are
                                // then not updated.
                                collectedAmount.setText(String.format(Locale.ENGLISH, "\u20b9 %.2f", Float.parseFloat(summary.getString("collected_amount"))));
                                houseCompleted.setText(summary.getString("no_of_transactions"));
                                pendingAmount.setText(String.format(Locale.ENGLISH, "\u20b9 %.2f", Float.parseFloat(summary.getString("pending_amount"))));
                                housesPending.setText(summary.getString("pending_customers"));
                                time.setText(summary.getString("last_updated_time"));
                                totalCust.setText(summary.getString("total_customers"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The try keeps any exception from the toast, such as when the fragment no
                        // longer has a context, from leaving the callback.
                        try {

                            VolleyLog.e("Error (data API) : ", error.getMessage());
                            Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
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
