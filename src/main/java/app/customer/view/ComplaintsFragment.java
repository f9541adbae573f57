/*
 * Lets an agent raise a complaint for one customer and then moves on to payment collection. On
 * submit it posts the chosen category and typed details with a generated id, the customer's ids
 * and phone, the agent and operator ids, and the current time. A reply flagged S prints a text
 * receipt through MainActivity.printerThread and adds a PaymentCollectionFragment for the same
 * customer; a reply flagged E shows a failure message. All submits of one view share the
 * requestQueue built in onCreateView, which runs until onDestroyView stops it. Without a network
 * the page shows a message and goes straight to the payment page.
 */
package app.customer.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class ComplaintsFragment extends Fragment {

    /**
     * Customer record handed in by the caller; the submit reads managedCustomerId, customerId and
     * phone, and the receipt reads managedCustomerId and customerName, and a missing key throws so
     * no request goes out.
     */
    public JSONObject customer;
    // Submits of this view go through this queue; it is stopped when the view goes.
    public RequestQueue requestQueue;

    /**
     * For the system to recreate the page; customer then stays null and a submit sends nothing.
     */
    public ComplaintsFragment() {
    }

    public ComplaintsFragment(JSONObject customer) {
        this.customer = customer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the view was built offline or setup failed before the queue was created.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View customerPayment = inflater.inflate(R.layout.fragment_customer_complaint, container, false);
        try {
            if (MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext()))) {
                // Unlike the complaint list's queue, this one has no finished listener, so it
                // serves every submit on this page until onDestroyView.
                final RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(getContext().getCacheDir(), 0), new BasicNetwork(new HurlStack()));
                requestQueue.start();
                this.requestQueue = requestQueue;
                final Spinner complaintTypeSpinner = customerPayment.findViewById(R.id.complaintTypeSpinner);
                List<String> categories = new ArrayList<>();
                categories.add("Cable Issue");
                categories.add("No Signal");
                categories.add("Box Not On");
                categories.add("Only Few Channel");
                categories.add("Channel Stuck");
                categories.add("Payment Issue");
                categories.add("Setup Box Issue");
                categories.add("Setup Box Repair");
                categories.add("Package Change Request");
                categories.add("Request Stop Service");
                categories.add("Request Start Service");
                categories.add("Request Pause Service");
                categories.add("Others");
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, categories);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                complaintTypeSpinner.setAdapter(dataAdapter);
                final EditText details = customerPayment.findViewById(R.id.complaintDetails);
                Button submit = customerPayment.findViewById(R.id.raiseComplaintButton);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Built fresh for each tap and kept by the reply listener, which reads the
                        // complaint id, type and details back from it for the receipt.
                        final JSONObject jsonData = new JSONObject();
                        try {
                            // Complaint id: timestamp + last two digits of the agent id + managed customer id
                            String suffixRandom = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date()) +
                                    String.valueOf(Integer.parseInt(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId")) % 100);
                            // The modulo keeps at most two digits, without zero padding: agent id
                            // 1234 adds 34, but 1205 adds 5, so id lengths vary; a non-numeric
                            // agentId throws, the handler's catch logs it, and nothing is sent.
                            String mcomp_id = suffixRandom + customer.getString("managedCustomerId");
                            jsonData.put("complaintId", mcomp_id);
                            jsonData.put("customerId", customer.getString("customerId"));
                            jsonData.put("complaintType", complaintTypeSpinner.getSelectedItem().toString());
                            jsonData.put("complaintDetails", details.getText().toString());
                            jsonData.put("agentId", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                    Locale.getDefault());
                            String mcmp_date = simpleDateFormat.format(new Date());
                            // Sent as yyyy-MM-dd HH:mm:ss in the device's default zone, unlike the
                            // 12-hour form printed on the receipt.
                            jsonData.put("complaintDate", mcmp_date);
                            jsonData.put("customerPhone", customer.getString("phone"));
                            jsonData.put("operatorId",
                                    SoldaZaDatabase.getPreference(ComplaintsFragment.this.getContext(), "operatorId"));

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (
                                    Request.Method.POST,
                                    "https://complaints.example/prod/" + "managecomplaints",
                                    jsonData,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public synchronized void onResponse(JSONObject response) {
                                            try {
                                                // Flags are compared ignoring case; any flag other
                                                // than E or S shows nothing and stays on this page,
                                                // and a reply without messageFlag throws and is only
                                                // logged.
                                                if (response.getString("messageFlag").equalsIgnoreCase("E")) {
                                                    Toast.makeText(getContext(), "Failed to register complaint. Please try again.", Toast.LENGTH_LONG).show();
                                                } else if (response.getString("messageFlag").equalsIgnoreCase("S")) {
                                                    Toast.makeText(getContext(), "Complaint Registered Successfully", Toast.LENGTH_LONG).show();
                                                    StringBuilder content = new StringBuilder();
                                                    content.append(MainActivity.centerText(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName"), true) + "\r\n");
                                                    // Rows of 32 dashes separate the receipt's sections,
                                                    // and every line ends with CRLF.
                                                    for (int i = 0; i < 32; i++) content.append("-");
                                                    content.append("\r\n");
                                                    content.append(MainActivity.centerText("Register Complaint", false) + "\r\n");
                                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault());
                                                    String mcmp_date = simpleDateFormat.format(new Date());
                                                    content.append(MainActivity.centerText(mcmp_date, false) + "\r\n");
                                                    for (int i = 0; i < 32; i++) content.append("-");
                                                    content.append("\r\n");
                                                    // Each labelled field is passed through
                                                    // MainActivity.wrapWithIndent with its label as the
                                                    // first argument.
                                                    content.append(MainActivity.wrapWithIndent("Customer ID   : ", customer.getString("managedCustomerId")) + "\r\n");
                                                    content.append(MainActivity.wrapWithIndent("Customer Name : ", customer.getString("customerName")) + "\r\n");
                                                    content.append(MainActivity.wrapWithIndent("Complaint ID   : ", jsonData.getString("complaintId")) + "\r\n");
                                                    content.append(MainActivity.wrapWithIndent("Complaint Type : ", jsonData.getString("complaintType")) + "\r\n");
                                                    // The description block is printed only when details
                                                    // were typed, and it is written without
                                                    // wrapWithIndent.
                                                    if (jsonData.getString("complaintDetails").length() > 0) {
                                                        content.append("Complaint Description : \r\n");
                                                        content.append(jsonData.getString("complaintDetails") + "\r\n\r\n");
                                                    }
                                                    content.append("Complaint Raised Successfully\r\n");
                                                    content.append("Issue will be solved as soon\r\nas possible.\r\n");
                                                    for (int i = 0; i < 32; i++) content.append("-");
                                                    content.append("\r\n");
                                                    content.append(MainActivity.wrapWithIndent("Agent Name : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentName")) + "\r\n");
                                                    // Boolean.parseBoolean gives true only for "true" in
                                                    // any case, so any other or missing value leaves the
                                                    // support line out.
                                                    if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "supportNumberPreference"))) {
                                                        content.append(MainActivity.wrapWithIndent("Support Number : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorSupportNumber")) + "\r\n");
                                                    }
                                                    for (int i = 0; i < 32; i++) content.append("-");
                                                    // The closing line is followed by three line breaks
                                                    // after the centred text.
                                                    content.append("\r\n" + MainActivity.centerText("Thank You", false) + "\r\n\r\n\r\n");
                                                    // The whole receipt is handed to
                                                    // MainActivity.printerThread as one string.
                                                    MainActivity.printerThread.print(content.toString());
                                                    FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                                                    // After printing starts, the payment page for the
                                                    // same customer is added over this one.
                                                    transaction.add(R.id.main_activity_customer_fragment, new PaymentCollectionFragment(customer), "PaymentCollectionPage");
                                                    transaction.commit();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            VolleyLog.e("Error (Manage Complaints API) : ", error.getMessage());
                                            if (getContext() != null) {
                                                Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                            );
                            // Each tap queues its own request, and taps within the same second
                            // produce the same complaint id, since its time part only counts whole
                            // seconds.
                            requestQueue.add(jsonObjectRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Toast.makeText(getContext(), "Connect to internet and try again...", Toast.LENGTH_LONG).show();
                FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                // Offline, the same customer record is passed straight on to the payment page.
                transaction.add(R.id.main_activity_customer_fragment, new PaymentCollectionFragment(customer), "PaymentCollectionPage");
                transaction.commit();
            }
        } catch (Exception ignored) {}
        // Returned even when setup threw, since the catch above ignores every exception; the
        // layout then shows whatever had been set up before the failure.
        return customerPayment;
    }
}
