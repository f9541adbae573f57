/*
 * Shows the agent's stored ID and name with a timestamp, lets the agent open a scanner activity,
 * and posts a visit record for the scanned customer. The scanned ID is read from the static
 * barcodeTextView, so the add button sends only once that view's text differs from its "Customer
 * ID" placeholder. On a send, a one-off Volley queue posts customerId, agentId, operatorId and the
 * timestamp as JSON, and the response's flag field picks a success or error dialog.
 * MainActivity.showMainView runs as soon as the request is queued, without waiting for the reply.
 */
package app.customer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;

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
import com.mb.sp.vkdigital.scanner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanBarcodeFragment extends Fragment {

    public Button scanButton;
    /**
     * Public and static, so code without a reference to this fragment can read or set the scanned
     * customer ID; the click handler below also reads it through the class name. Each onCreateView
     * call rebinds it to the newest inflated view.
     */
    public static TextView barcodeTextView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_scan_barcode, container, false);
        barcodeTextView = rootView.findViewById(R.id.barcodetextview);

        scanButton = rootView.findViewById(R.id.buttonscan);
        TextView agentId = rootView.findViewById(R.id.ee1);
        TextView agentName = rootView.findViewById(R.id.ee2);
        TextView dateTime = rootView.findViewById(R.id.ee3);
        Button add_data=rootView.findViewById(R.id.Add_Button);


        // The timestamp is taken once per view creation, in 24-hour year-month-day
        // hour:minute:second form; the same value is shown in dateTime and sent with every visit
        // posted from this view, however much later the button is pressed.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateAndTime3 = sdf2.format(Calendar.getInstance().getTime());

        // Both preferences are read when the view is built, but agentId is read again at click
        // time, so a change in between makes the shown and sent values differ.
        agentId.setText(SoldaZaDatabase.getPreference(getContext(), "agentId"));
        agentName.setText(SoldaZaDatabase.getPreference(getContext(), "agentName"));
        dateTime.setText(currentDateAndTime3);

        add_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison is exact and case-sensitive: any text other than the literal
                // placeholder, including an empty string, counts as a scanned ID and is sent.
                if (!ScanBarcodeFragment.barcodeTextView.getText().toString().equals("Customer ID")){
                    JSONObject visitJson=new JSONObject();
                    try {
                        visitJson.put("customerId", ScanBarcodeFragment.barcodeTextView.getText().toString());
                        visitJson.put("agentId", SoldaZaDatabase.getPreference(getContext(),"agentId"));
                        visitJson.put("operatorId", SoldaZaDatabase.getPreference(getContext(),"operatorId"));
                        visitJson.put("dateTime", currentDateAndTime3);

                        // Throws NullPointerException if getContext() returns null. When the network is
                        // unavailable, nothing is sent and no message is shown.
                        if (MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext()))) {
                            // A new queue is built per click, with a disk cache capped at zero
                            // bytes and its own dispatcher threads started by start().
                            Cache cache = new DiskBasedCache(getContext().getCacheDir(), 0);
                            Network network = new BasicNetwork(new HurlStack());
                            RequestQueue requestQueue = new RequestQueue(cache, network);
                            requestQueue.start();
                            // Stops the queue once its single request finishes, on success or
                            // error, so the threads started above do not outlive this one send.
                            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                            Log.i("details after response", String.valueOf(visitJson));
                            JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example/prod/visit-log", visitJson,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public synchronized void onResponse(JSONObject response) {

                                            Log.i("Response", response.toString());
                                            AlertDialog.Builder alertDialog;
                                            try {
                                                // Only a flag of "S" in either case counts as
                                                // success; any other value gives the error dialog,
                                                // and a missing flag throws JSONException, caught
                                                // below, so no dialog appears.
                                                if (response.getString("p_out_mssg_flg").equalsIgnoreCase("S")) {
                                                    alertDialog = new AlertDialog.Builder(getContext());
                                                    alertDialog.setMessage("Visited Record Successfully Inserted");
                                                    alertDialog.setCancelable(false);

                                                    alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                        }
                                                    });

                                                }
                                                else {
                                                    alertDialog = new AlertDialog.Builder(getContext());
                                                    alertDialog.setMessage("Error!!!!!");
                                                    alertDialog.setCancelable(false);

                                                    alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                        }
                                                    });
                                                }
                                                // Both branches assign alertDialog, so it is always
                                                // set here; the Okay buttons only dismiss the
                                                // dialog.
                                                alertDialog.show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            VolleyLog.e("Error (Edit Customer API) : ", error.getMessage());
                                            // The reply may arrive after the fragment has left its
                                            // host, so the toast is shown only while a context is
                                            // still attached.
                                            if (getContext() != null) {
                                                Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                            requestQueue.add(stringRequest);
                        }
                        // Runs right after the request is queued and also when the network check
                        // fails, so it never waits for the server's answer.
                        MainActivity.showMainView();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Reached while the text still equals the placeholder; the dialog cannot be
                    // cancelled by back or outside taps and closes only through Okay.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setMessage("Scan the Barcode");
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    alertDialog.show();
                }

            }

        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the scanner activity with no options bundle; this fragment takes nothing
                // back through a result.
                Intent intent = new Intent(getActivity(), scanner.class);
                startActivity(intent, null);
            }

        });
        return rootView;
    }
}
