/*
 * Handles a tap on one complaint card by opening a dialog. The dialog shows that complaint's id,
 * date, type and description, a spinner of four statuses, and a text box, and its button posts the
 * status update. The listener keeps the adapter, the card's position and the card's id view.
 * Through its fragment field, the adapter supplies the context, the activity for alerts, and the
 * shared complaintType that the spinner writes. Starting a submit saves "no" under as_comp, which
 * blocks every card until a failure resets it or a successful reply adds a fresh CompListFragment.
 */
package app.customer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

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

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class ComplaintClickListener implements View.OnClickListener {
    public final CompListFragment.ComplaintAdapter adapter;
    /**
     * Index into adapter.complaints captured when the card was bound.
     */
    public final int position;
    /**
     * The card's customer id view; it is written only when filling the dialog fails.
     */
    public final TextView idView;

    public ComplaintClickListener(CompListFragment.ComplaintAdapter complaintAdapter, int i, TextView textView) {
        this.adapter = complaintAdapter;
        this.position = i;
        this.idView = textView;
    }

    public void onClick(View view) {
        // "as_comp" stays "no" from the moment a status submit starts until its reply arrives: a
        // failed, rejected or unsent submit sets it back to "yes", a successful one adds a new
        // CompListFragment, whose creation does. Until then every card shows this error.
        if (!SoldaZaDatabase.getPreference(this.adapter.fragment.getContext(), "as_comp").equals("yes")) {
            new AlertDialog.Builder(this.adapter.fragment.activity).setMessage("Your Recent Submitted Data is Processing.Try Again").setTitle("Error").setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).show();
            return;
        }
        this.adapter.complaints.get(this.position).status.toString();
        // A new dialog for each tap; its views are looked up after setContentView, which must run
        // first or findViewById finds nothing.
        final Dialog dialog = new Dialog(this.adapter.fragment.getContext(), R.style.Dialog);
        dialog.setContentView(R.layout.complaintdetail);
        dialog.setTitle("Complaint Management");
        dialog.setCancelable(true);
        final Spinner spinner = dialog.findViewById(R.id.comp_type);
        final TextView idTextView = dialog.findViewById(R.id.comp_id);
        final TextView typeTextView = dialog.findViewById(R.id.comp_type1);
        final TextView dateTextView = dialog.findViewById(R.id.comp_date);
        final TextView problemTextView = dialog.findViewById(R.id.comp_problem);
        final EditText editText = dialog.findViewById(R.id.ct_message);
        dialog.findViewById(R.id.raiseComplaintButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is set before the request is built; each failure below sets it back to
                // "yes", so cards are blocked only while the submit is under way.
                SoldaZaDatabase.savePreference(adapter.fragment.getContext(), "as_comp", "no");
                try {
                    // Each submit gets its own queue, which the finished listener stops once the
                    // single request completes.
                    RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(Objects.requireNonNull(adapter.fragment.getContext()).getCacheDir(), 2), new BasicNetwork(new HurlStack()));
                    requestQueue.start();
                    requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                    JSONObject requestBody = new JSONObject();
                    try {
                        // The body holds the complaint's id, the status last picked in a spinner,
                        // the saved operatorId and the typed note.
                        requestBody.put("mcomp_id", adapter.complaints.get(position).complaintId);
                        // complaintType lives on the fragment, so it holds whatever spinner
                        // reported last; if none has, JSONObject.put with a null value leaves this
                        // key out.
                        requestBody.put("mcmp_Type", adapter.fragment.complaintType);
                        requestBody.put("operatorId", SoldaZaDatabase.getPreference(adapter.fragment.getContext(), "operatorId"));
                        requestBody.put("mcmp_detail", editText.getText().toString());
                        Log.i("Comp Close", requestBody.toString());
                        requestQueue.add(new JsonObjectRequest(Request.Method.POST, "https://status-updates.example/production/updatecomplaintstatus", requestBody, new Response.Listener<JSONObject>() {
                            @Override
                            public synchronized void onResponse(JSONObject response) {
                                try {
                                    // Only a flag of "S" in any case refreshes the list. Any other
                                    // flag, or none, frees the cards and shows the error message.
                                    if (response.getString("p_out_mssg_flg").equalsIgnoreCase("S")) {
                                        MainActivity.showCustomerView();
                                        FragmentTransaction transaction = Objects.requireNonNull(adapter.fragment.getActivity()).getSupportFragmentManager().beginTransaction();
                                        // The new list is added on top of the current one rather
                                        // than replacing it; its onCreateView saves "yes" under
                                        // as_comp again and loads the updated statuses.
                                        transaction.add(R.id.main_activity_customer_fragment, new CompListFragment(), "comp_list");
                                        transaction.commit();
                                    } else {
                                        // view here is the dialog's submit button, used only for
                                        // its context.
                                        SoldaZaDatabase.savePreference(view.getContext(), "as_comp", "yes");
                                        Toast.makeText(view.getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SoldaZaDatabase.savePreference(view.getContext(), "as_comp", "yes");
                                    Toast.makeText(view.getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.e("Error (data API) : ", error.getMessage());
                                SoldaZaDatabase.savePreference(view.getContext(), "as_comp", "yes");
                                Toast.makeText(view.getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                error.printStackTrace();
                            }
                        }));
                        // The dialog closes as soon as the request is queued; the reply is handled
                        // later by the listeners above.
                        dialog.dismiss();
                    } catch (Exception e) {
                        // Nothing was queued on this path, so the finished listener never fires
                        // and the queue is stopped here instead.
                        requestQueue.stop();
                        SoldaZaDatabase.savePreference(view.getContext(), "as_comp", "yes");
                        dialog.dismiss();
                        new AlertDialog.Builder(adapter.fragment.activity).setMessage("Try Again....").setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // Reached when the queue cannot be built, for example when the fragment has no
                    // context; the cards are freed and the agent is asked to retry.
                    SoldaZaDatabase.savePreference(view.getContext(), "as_comp", "yes");
                    dialog.dismiss();
                    new AlertDialog.Builder(adapter.fragment.activity).setMessage("Try Again....").setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                }
            }
        });
        // The labels are padded with spaces so the four lines line up in the dialog.
        String idText = "CMP ID       : " + this.adapter.complaints.get(this.position).complaintId;
        String dateText = "CMP DATE : " + this.adapter.complaints.get(this.position).date;
        String typeText = "CMP TYPE : " + this.adapter.complaints.get(this.position).type;
        String detailText = "CMP DESP : " + this.adapter.complaints.get(this.position).detail;
        try {
            idTextView.setText(idText);
            dateTextView.setText(dateText);
            typeTextView.setText(typeText);
            problemTextView.setText(detailText);
        } catch (Exception e) {
            // If any dialog text view is missing, the card's own id view shows Error instead, and
            // the dialog still opens.
            this.idView.setText("Error");
        }
        // The statuses an agent may send, in spinner order.
        ArrayList arrayList = new ArrayList();
        arrayList.add("ON PROCESS");
        arrayList.add("CLOSED");
        arrayList.add("NOT ABLE TO FIX");
        arrayList.add("OTHERS");
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.adapter.fragment.getContext(), android.R.layout.simple_spinner_item, arrayList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // Stored on the fragment rather than the dialog, and read when the submit body is
                // built.
                adapter.fragment.complaintType = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        dialog.show();
    }
}
