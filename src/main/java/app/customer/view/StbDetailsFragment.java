/*
 * Shows one customer's name and ID from the JSON handed to the constructor, then posts that
 * customer's ID to the STB details service and lists the returned boxes in a RecyclerView. Each
 * returned entry becomes an StbDetail whose amount is monthly fee plus tax; entries that fail to
 * parse are skipped. StbAdapter binds those entries to tiles and gives each tile an
 * StbItemClickListener, which reads the adapter's list and the fragment's customerJson to open the
 * pack-change screen.
 */
package app.customer.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StbDetailsFragment extends Fragment {

    public RecyclerView stbRecyclerView;
    /**
     * Customer record passed in by the caller; read here for the header and the request, and later
     * by StbItemClickListener when it opens ModifyPacksFragment.
     */
    public JSONObject customerJson;

    /**
     * With this constructor customerJson stays null. onCreateView then leaves the header unset and
     * sends no request, as the handlers below catch the NullPointerException of the first getString.
     */
    public StbDetailsFragment() {
    }

    public StbDetailsFragment(JSONObject customerJson) {
        this.customerJson = customerJson;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Both header fields share one try block, so if customerName is missing the ID text is not
        // set either.
        View view = inflater.inflate(R.layout.chk_stb, container, false);
        TextView customerName = view.findViewById(R.id.customerNameTextView);
        try {
            customerName.setText(customerJson.getString("customerName"));
            TextView customerId = view.findViewById(R.id.customerIDTextView);
            customerId.setText(customerJson.getString("managedCustomerId"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // requireNonNull makes this throw if the fragment has no context when its view is created.
        if (MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext()))) {
            // Same one-off queue pattern as the scan screen: zero-byte disk cache, its own
            // threads, stopped by the listener once its one request finishes.
            Cache cache = new DiskBasedCache(getContext().getCacheDir(), 0);
            Network network = new BasicNetwork(new HurlStack());
            RequestQueue requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

            JSONObject customerDetailJson = new JSONObject();

            try {
                // The request uses customerId while the header shows managedCustomerId; a missing
                // customerId throws here and the catch below stops the queue without sending.
                customerDetailJson.put("customer_num", customerJson.getString("customerId"));

                JsonObjectRequest stbRequest = new JsonObjectRequest(Request.Method.POST,
                        "https://api.example/prod/stb-details", customerDetailJson,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public synchronized void onResponse(JSONObject response) {

                                try {
                                    // A response without stbList throws JSONException, caught by
                                    // the outer catch, so nothing is shown and no toast appears.
                                    JSONArray jsonArray = response.getJSONArray("stbList");

                                    Log.i("COMPLAINT response", String.valueOf(jsonArray));
                                    // An empty list shows a toast and no adapter is set, leaving
                                    // the RecyclerView empty.
                                    if(jsonArray.length()==0){
                                        Toast.makeText(getContext(), "No Complaints to display...", Toast.LENGTH_LONG).show();
                                        Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().commit();
                                    }
                                    else {
                                        // The RecyclerView is looked up inside the callback, from
                                        // the view returned by onCreateView, so the field is set
                                        // only once a non-empty reply arrives.
                                        stbRecyclerView = view.findViewById(R.id.transactionHistoryRecyclerView);
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                                        stbRecyclerView.setLayoutManager(layoutManager);

                                        ArrayList<StbDetail> stbList = new ArrayList<>();
                                        JSONObject object;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            try {
                                                object = jsonArray.getJSONObject(i);
                                                // Both fields arrive as strings and are parsed as
                                                // floats, so monthly "100" and tax "18" give 118.0,
                                                // stored as "118.0"; a non-numeric value throws
                                                // NumberFormatException and drops this entry.
                                                float amt = (Float.parseFloat(object.getString("monthly")))+ (Float.parseFloat(object.getString("tax")));
                                                StbDetail r = new StbDetail(object.getString("STB_ID"),
                                                        object.getString("STB_NUMBER"),
                                                        object.getString("VC_NUMBER"),
                                                        object.getString("SERVICE_STATUS"),
                                                        object.getString("PRE_START_DATE"),
                                                        object.getString("PRE_END_DATE"),
                                                        String.valueOf(amt));
                                                stbList.add(r);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getContext(), "e2", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        // The adapter keeps a reference to this list and is set
                                        // once per successful reply.
                                        StbAdapter adapter = new StbAdapter(stbList);
                                        stbRecyclerView.setAdapter(adapter);

                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Error path for network or HTTP failures; the toast is skipped if
                                // the fragment has already detached.
                                VolleyLog.e("Error (Bill History API) : ", error.getMessage());
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                requestQueue.add(stbRequest);

            } catch (Exception e) {
                e.printStackTrace();
                // Reached when the request body cannot be built, so no request finishes and the
                // finished-listener would never stop the queue; it is stopped here instead.
                requestQueue.stop();
            }
        }else {
            // Without a network the view is still returned with its header set, but the list stays
            // empty.
            Toast.makeText(getContext(), "Connect to internet and try again...", Toast.LENGTH_LONG).show();
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().commit();
        }

        return view;
    }

    /**
     * Raw RecyclerView.Adapter, so onBindViewHolder casts each holder to StbViewHolder, which
     * holds because onCreateViewHolder creates only that type.
     */
    public class StbAdapter extends RecyclerView.Adapter {

        public ArrayList<StbDetail> stbList;
        // Enclosing fragment, used by StbItemClickListener
        final StbDetailsFragment fragment = StbDetailsFragment.this;

        public StbAdapter(ArrayList<StbDetail> stbList) {
            this.stbList = stbList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View tile = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stb_detail, parent, false);
            return new StbViewHolder(tile);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            StbViewHolder holder = (StbViewHolder) viewHolder;
            TextView customerName = holder.customerNameText;
            TextView customerId = holder.customerIdText;
            TextView paymentAmount = holder.paymentAmountText;
            TextView serviceStatus = holder.serviceStatusText;
            TextView endDate = holder.endDateText;
            // A new listener per bind captures this adapter and the bound position, so a recycled
            // tile always refers to its latest row.
            holder.detailLayout.setOnClickListener(new StbItemClickListener(this, position));

            // Fields go to views by this mapping: STB number to the name view, VC number to the
            // end-date view, end date to the amount view and amount to the ID view. Any exception
            // is dropped, leaving the tile's earlier text.
            try {
                customerName.setText(stbList.get(position).stbNumber);
                endDate.setText(stbList.get(position).vcNumber);
                paymentAmount.setText(stbList.get(position).endDate);
                customerId.setText(stbList.get(position).amount);
            } catch (Exception e) { }
        }

        @Override
        public int getItemCount() {
            return stbList.size();
        }

        public class StbViewHolder extends RecyclerView.ViewHolder {
            public TextView customerNameText;
            public TextView customerIdText;
            public TextView serviceStatusText;
            public TextView endDateText;
            public TextView paymentAmountText;
            public CardView cardView;
            public LinearLayout detailLayout;

            /**
             * Looks up four text views and the clickable layout from each stb_detail tile.
             */
            public StbViewHolder(View tile) {
                super(tile);
                customerNameText = tile.findViewById(R.id.customerNameTextView);
                endDateText = tile.findViewById(R.id.customerEndDateTextView);
                customerIdText = tile.findViewById(R.id.customerIDTextView);
                paymentAmountText = tile.findViewById(R.id.paymentAmountTextView);
                detailLayout = tile.findViewById(R.id.check_stb_detail);
            }
        }
    }
}
