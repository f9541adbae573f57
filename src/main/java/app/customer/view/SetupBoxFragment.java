/*
 * Shows the set-top-box history of one customer, whose JSONObject is passed to the constructor.
 * onCreateView fills the header from that object and prepares a vertical list. When the network is
 * available, it posts the customer's id to a remote endpoint on a queue that stops itself after
 * the request. Each entry of the reply's stb_history array has two timestamps reformatted and is
 * turned into a ReportRow. The rows are handed to the inner StbHistoryAdapter, which binds each
 * one to a card and colours its status.
 */
package app.customer.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.soldaza.data.SoldaZaDatabase;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupBoxFragment extends Fragment {
    /**
     * Supplies customerName, managedCustomerId and customerId. It is null when the no-argument
     * constructor was used.
     */
    public JSONObject customer;
    //vars
    public RecyclerView stbRecyclerView;
    public SetupBoxFragment(JSONObject response) {
        customer = response;
    }

    /**
     * For the system to recreate the page; customer then stays null, the header stays unset and no
     * request is sent.
     */
    public SetupBoxFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stb_report, container, false);
        // A missing key or a null customer is caught here and printed, leaving the header text
        // unset; the rest of the view is still built.
        try {
            TextView textView = view.findViewById(R.id.customerNameTextView);
            textView.setText(this.customer.getString("customerName"));

            TextView addressTextView = view.findViewById(R.id.customerIDTextView);
            addressTextView.setText(this.customer.getString("managedCustomerId"));
        }catch (Exception e){
            e.printStackTrace();
        }

        //recyclerview
        try {
            this.stbRecyclerView = view.findViewById(R.id.stb_recyclerView);
            // LinearLayoutManager lays rows out vertically by default.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            stbRecyclerView.setLayoutManager(layoutManager);
        } catch (Exception e) {

        }

        try{
            if(MainActivity.isNetworkAvailable(Objects.requireNonNull(getActivity()))){
                // Instantiate the cache
                Cache cache = new DiskBasedCache(getActivity().getCacheDir(), 0);
// Set up the network to use HurlStack to perform requests
                Network network = new BasicNetwork(new HurlStack());
// Instantiate the RequestQueue with the cache and network.
                RequestQueue mRequestQueue = new RequestQueue(cache, network);
// Start the queue
                mRequestQueue.start();
                // Registered before the request is added, so the queue stops once its one request
                // finishes, whether with success or error.
                mRequestQueue.addRequestFinishedListener(request -> mRequestQueue.stop());

                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("operator_id", SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()), "operatorId"));
                    // cust_num is filled from customerId, not from the managedCustomerId shown in
                    // the header.
                    jsonBody.put("cust_num", this.customer.getString("customerId"));
                    jsonBody.put("flag", "Y");

                    String url = "https://api.example/prod/get-customer-stb-details";
                    JsonObjectRequest customerJsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                            new com.android.volley.Response.Listener<JSONObject>() {
                                @Override
                                public synchronized void onResponse(JSONObject response) {
                                    JSONArray stbHistory = null;
                                    int l = 0;
                                    try {
                                        stbHistory = response.getJSONArray("stb_history");
                                        Log.i("COMPLAINT" + " response", String.valueOf(stbHistory));
                                        l = stbHistory.length();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        // A reply without stb_history, or one that is not an
                                        // array, ends here and leaves the list without an adapter.
                                        return;
                                    }
                                    try {
                                        // An empty array shows a toast and sets no adapter.
                                        if (l == 0){
                                            if (getActivity() != null){
                                                Toast.makeText(Objects.requireNonNull(getActivity()), "No stb_details to display...", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            ArrayList<ReportRow> reportRowArrayList = new ArrayList<>();
                                            for (int i = 0; i < stbHistory.length(); i++) {
                                                try {
                                                    JSONObject stbEntry = stbHistory.getJSONObject(i);
                                                    // The 'Z' is matched as a literal, not as a zone, so
                                                    // parsing and formatting both use the device's
                                                    // default time zone and the clock time is unchanged.
                                                    // For example, 14:05:00.000 becomes 02:05 PM
                                                    // followed by day-month-year.
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                                    SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.US);
                                                    // The reformatted text replaces the original value
                                                    // in the entry before ReportRow reads it; a value
                                                    // that does not fit the input pattern throws
                                                    // ParseException.
                                                    stbEntry.put("START_END_DATE", sdf2.format(Objects.requireNonNull(sdf.parse(stbEntry.getString("START_END_DATE")))));
                                                    stbEntry.put("UPD_TIMESTAMP", sdf2.format(Objects.requireNonNull(sdf.parse(stbEntry.getString("UPD_TIMESTAMP")))));

                                                    ReportRow reportRow = new ReportRow(stbEntry.getString("STB_NUMBER"), stbEntry.getString("VC_NUMBER"), stbEntry.getString("CONNECTION_TYPE"), stbEntry.getString("START_END_DATE"), stbEntry.getString("UPD_TIMESTAMP"), stbEntry.getString("STATUS"));

                                                    reportRowArrayList.add(reportRow);

                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                    if (getActivity() != null){
                                                        Toast.makeText(Objects.requireNonNull(getActivity()), "e2", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                            // The adapter is set even when every entry failed,
                                            // which gives an empty list.
                                            StbHistoryAdapter stbHistoryAdapter = new StbHistoryAdapter(reportRowArrayList);
                                            stbRecyclerView.setAdapter(stbHistoryAdapter);
                                        }
                                    }catch (Exception e){
                                    }
                                }
                            }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The try keeps a failure to show the toast, such as a null activity
                            // after the fragment has been detached, from escaping the callback.
                            try {
                                VolleyLog.d("Error (Bill History API) : ", error.getMessage());
                                String body = "Request couldn't be processed. Please try after some time.";
                                Toast.makeText(getActivity(), body, Toast.LENGTH_LONG).show();
                            }catch (Exception e){
                            }
                        }
                    });
                    mRequestQueue.add(customerJsonObjReq);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when the body can't be built, for example with a null customer. No
                    // request will finish to stop the queue, so it is stopped here.
                    mRequestQueue.stop();
                }
            }else{
                Toast.makeText(getActivity(), "Connect to internet and try again...", Toast.LENGTH_LONG).show();
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().commit();
            }

        }catch (Exception e){

        }
        return view;
    }

    /**
     * Binds ReportRow fields to complaint-list cards. The layout's name, id and address views show
     * the row's name, customerId and phone.
     */
    public class StbHistoryAdapter extends RecyclerView.Adapter<StbHistoryAdapter.StbViewHolder>{

        public class StbViewHolder extends RecyclerView.ViewHolder {
            public TextView customerNameText, customerIdText, customerAddressText, statusText, endDateText;

            public StbViewHolder(View itemView){
                super(itemView);

                customerNameText = itemView.findViewById(R.id.customerNameTextView);
                customerIdText = itemView.findViewById(R.id.customerIDTextView);
                customerAddressText = itemView.findViewById(R.id.customerAddressTextView);
                statusText = itemView.findViewById(R.id.complaintstatus);
                endDateText = itemView.findViewById(R.id.customerEndDateTextView);
            }
        }

        public ArrayList<ReportRow> items;

        public StbHistoryAdapter(ArrayList<ReportRow> items){
            this.items = items;
        }

        @Override
        public StbViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each row is inflated from the complaint-card layout, whose view ids the holder looks
            // up once in its constructor.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_card_complaint_list, viewGroup, false);
            return new StbViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final StbViewHolder customerViewHolder, int pos) {
            try{
                final TextView customerNameText = customerViewHolder.customerNameText;
                final TextView customerIdText = customerViewHolder.customerIdText;
                final TextView customerAddressText = customerViewHolder.customerAddressText;
                final TextView statusText = customerViewHolder.statusText;
                final TextView endDateText = customerViewHolder.endDateText;
                customerNameText.setText(this.items.get(pos).name);
                customerIdText.setText(this.items.get(pos).customerId);
                customerAddressText.setText(this.items.get(pos).phone);
                // The phone text is always red and the end date always green.
                customerAddressText.setTextColor(Color.rgb(255, 0, 0));
                endDateText.setText(this.items.get(pos).endDate);
                endDateText.setTextColor(Color.rgb(1, 120, 17));
                // agentName holds the status shown on the card. Exactly "Active", case-sensitive,
                // is shown in green and anything else in red. A null value throws, and the catch
                // leaves the card with only the fields set before this check.
                if(this.items.get(pos).agentName.equals("Active")){
                    statusText.setText(this.items.get(pos).agentName);
                    statusText.setTextColor(Color.rgb(1, 120, 17));
                }else{
                    statusText.setText(this.items.get(pos).agentName);
                    statusText.setTextColor(Color.rgb(255, 0, 0));
                }
            }catch (Exception e){
            }
        }

        /**
         * Counts rows in the list given to the constructor, including an empty list when every
         * entry failed.
         */
        @Override
        public int getItemCount(){ return this.items.size(); }
    }
}
