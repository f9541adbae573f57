/*
 * Fetches the complaints assigned to the agent saved under agentId and shows them as cards in a
 * list. When a network is available, onCreateView posts the agent id once. The reply's complaints
 * become Complaint objects, each with its date reformatted, and these go to a ComplaintAdapter.
 * Each bound card gets a ComplaintClickListener that holds the adapter and the card's position.
 * The fragment and the listener share three things: the adapter's list, the fragment's activity,
 * and the complaintType field. With no network, only a message is shown and no list is loaded.
 */
package app.customer.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompListFragment extends Fragment {

    /**
     * Set from getActivity when the view is created; ComplaintClickListener builds its alert
     * dialogs on it.
     */
    public FragmentActivity activity;
    /**
     * Assigned only when a non-empty reply arrives, so it stays null while loading, when offline,
     * or when the reply holds no complaints.
     */
    public RecyclerView complaintsRecycler;
    /**
     * Status picked in a card dialog's spinner; ComplaintClickListener writes it on each selection
     * and sends it with the status submit, and it is null until some spinner reports a selection.
     */
    public String complaintType;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, final Bundle bundle) {
        final View rootView = layoutInflater.inflate(R.layout.assignedcomplaintslist, viewGroup, false);
        this.activity = getActivity();
        // A value of "yes" lets cards open their dialog. The status submit in
        // ComplaintClickListener sets it to "no"; a failed submit or a newly created list sets it back.
        SoldaZaDatabase.savePreference(getContext(), "as_comp", "yes");
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("View Complaints");
        toolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.white));
        Button printComplaintsButton = rootView.findViewById(R.id.printComplaintsButton);
        final ProgressBar progressBar = rootView.findViewById(R.id.progress_circular5);
        if (MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext()))) {
            // A fresh queue for this view; the finished listener below stops it once its one
            // request ends, whether it succeeded or not, so its threads do not keep running.
            RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(getContext().getCacheDir(), 0), new BasicNetwork(new HurlStack()));
            requestQueue.start();
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            // Hidden again only after the adapter has been set from a non-empty reply.
            progressBar.setVisibility(View.VISIBLE);
            JSONObject requestBody = new JSONObject();
            try {
                // The body carries only agent_id, read from the saved agentId value.
                requestBody.put("agent_id", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));
                requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://complaints.example/prod/getmobileassignedcomplaints", requestBody, new Response.Listener<JSONObject>() {
                    @Override
                    public synchronized void onResponse(JSONObject response) {
                        // A list left before its reply arrives has no context to show it in.
                        if (CompListFragment.this.getContext() == null) {
                            return;
                        }
                        try {
                            // A reply without a complaints array throws here, and the outer catch
                            // only logs it, so no list is shown.
                            JSONArray complaintsArray = response.getJSONArray("complaints");
                            Log.i("COMPLAINT response", String.valueOf(complaintsArray));
                            // An empty array only shows a message and returns before any adapter
                            // is set.
                            if (complaintsArray.length() == 0) {
                                Toast.makeText(CompListFragment.this.getContext(), "No Complaints to display...", Toast.LENGTH_LONG).show();
                                Objects.requireNonNull(CompListFragment.this.getActivity()).getSupportFragmentManager().beginTransaction().commit();
                                return;
                            }
                            RecyclerView recyclerView = rootView.findViewById(R.id.complaintList_recyclerView);
                            CompListFragment.this.complaintsRecycler = recyclerView;
                            CompListFragment.this.complaintsRecycler.setLayoutManager(new LinearLayoutManager(CompListFragment.this.getContext()));
                            ArrayList<Complaint> complaints = new ArrayList<>();
                            for (int i = 0; i < complaintsArray.length(); i++) {
                                try {
                                    JSONObject item = complaintsArray.getJSONObject(i);
                                    // COMP_DATE arrives in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form
                                    // and is overwritten in the item with the hh:mm aaa dd-MM-yyyy
                                    // form before the Complaint is built, so Complaint.date holds
                                    // display text.
                                    item.put("COMP_DATE", new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.US).format(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(item.getString("COMP_DATE")))));
                                    complaints.add(new Complaint(item.getString("NAME"), item.getString("CUSTOMER_ID"), item.getString("ADDRESS"), item.getString("COMP_STATUS"), item.getString("COMP_DATE"), item.getString("COMP_ID"), item.getString("CMP_TYPE"), item.getString("CMP_DETAIL")));
                                } catch (Exception e) {
                                    // An item with a missing field or an unparseable date is
                                    // skipped with a short toast while the loop goes on, so the
                                    // list can hold fewer complaints than the array.
                                    e.printStackTrace();
                                    Toast.makeText(CompListFragment.this.getContext(), "e2", Toast.LENGTH_LONG).show();
                                }
                            }
                            CompListFragment.this.complaintsRecycler.setAdapter(new ComplaintAdapter(complaints));
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }


                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error (Bill History API) : ", error.getMessage());
                        if (CompListFragment.this.getContext() != null) {
                            // Checked like the success path, so a list left before the failure
                            // shows no toast.
                            Toast.makeText(CompListFragment.this.getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                        }
                    }
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getContext(), "Connect to internet and try again...", Toast.LENGTH_LONG).show();
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().commit();
        }
        return rootView;
    }

    /**
     * Binds the Complaint list built from the reply to card views; as an inner class it reaches
     * the enclosing fragment, which its fragment field hands to ComplaintClickListener.
     */
    public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintViewHolder> {

        /**
         * Read by ComplaintClickListener by position to fill its dialog and to build the status
         * submit.
         */
        public ArrayList<Complaint> complaints;

        // Enclosing fragment, used by ComplaintClickListener
        public final CompListFragment fragment = CompListFragment.this;

        public ComplaintAdapter(ArrayList<Complaint> arrayList) {
            this.complaints = arrayList;
        }

        @Override
        public int getItemCount() {
            return this.complaints.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ComplaintViewHolder complaintViewHolder, int i) {
            TextView nameView = complaintViewHolder.nameView;
            TextView idView = complaintViewHolder.idView;
            TextView addressView = complaintViewHolder.addressView;
            TextView statusView = complaintViewHolder.statusView;
            TextView dateView = complaintViewHolder.dateView;
            FrameLayout cardView = complaintViewHolder.cardView;
            nameView.setText(this.complaints.get(i).name);
            idView.setText(this.complaints.get(i).customerId);
            // Every comma gets a line break after it, so an address "a,b,c" shows on three lines.
            addressView.setText(this.complaints.get(i).address.replaceAll(",", ",\n"));
            statusView.setText(this.complaints.get(i).status);
            // A new listener carrying this position is attached on every bind, so a recycled card
            // opens the complaint it now shows.
            cardView.setOnClickListener(new ComplaintClickListener(this, i, idView));
            // NOT ABLE TO FIX is red, REGISTERED and CLOSED are green, and every other status,
            // such as ON PROCESS, is blue; matching is exact and case-sensitive.
            statusView.setTextColor("NOT ABLE TO FIX".equals(this.complaints.get(i).status)?Color.rgb(255, 0, 0): "REGISTERED".equals(this.complaints.get(i).status) || "CLOSED".equals(this.complaints.get(i).status) ? Color.rgb(1, 120, 17) : Color.rgb(0, 0, 255));
            dateView.setText(this.complaints.get(i).getDisplayDate());
        }

        @NonNull
        @Override
        public ComplaintViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new ComplaintViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_card_complaint_list, viewGroup, false));
        }

        /**
         * Looks up the card's views once per inflated card, so a bind only sets text, colour and
         * the click listener.
         */
        public class ComplaintViewHolder extends RecyclerView.ViewHolder {
            public TextView addressView;
            public CardView cardView;
            public TextView dateView;
            public TextView idView;
            public TextView nameView;
            public TextView statusView;

            public ComplaintViewHolder(View view) {
                super(view);
                this.nameView = view.findViewById(R.id.customerNameTextView);
                this.idView = view.findViewById(R.id.customerIDTextView);
                this.addressView = view.findViewById(R.id.customerAddressTextView);
                this.statusView = view.findViewById(R.id.complaintstatus);
                this.dateView = view.findViewById(R.id.customerEndDateTextView);
                // This card root is the view whose clicks open the complaint dialog.
                this.cardView = view.findViewById(R.id.assig_comp);
            }
        }

    }
}
