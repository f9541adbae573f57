/*
 * Shows one customer's transaction history from a billing API and lets the user print it. On view
 * creation it checks connectivity. If there is no connection, it shows a toast and adds the
 * payment collection fragment over the customer container. Online, it fills the name and ID
 * headers from customerJson, posts the customer ID through a single-use Volley queue, and handles
 * the reply. An empty list falls back to the payment collection fragment. Otherwise each
 * transaction JSON object is rewritten in place into display strings, bound to a RecyclerView, and
 * reused by the print button's handler, so printed values match the screen.
 */
package app.customer.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryFragment extends Fragment {

    /**
     * Customer record read for customerName, managedCustomerId and customerId; it is also handed
     * to PaymentCollectionFragment on both fallback paths.
     */
    public JSONObject customerJson;

    /**
     * Leaves customerJson null, so onCreateView throws at the first customerJson.getString; the
     * catch only logs it, no request is enqueued and the bare layout is returned.
     */
    public TransactionHistoryFragment() {
    }

    public TransactionHistoryFragment(JSONObject customerJson) {
        this.customerJson = customerJson;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_transaction_history, container, false);

        // Any failure below is only logged, and the inflated view is still returned at the end, so
        // the fragment never fails to produce a view.
        try{
            // Declared final so the response listener and the print handler can reach it; it stays
            // hidden until at least one transaction arrives.
            final Button printTransactionsButton = view.findViewById(R.id.printTransactionsButton);

            // requireNonNull throws if the fragment is not attached to a context; the outer catch
            // absorbs that.
            if(MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext()))){
                // A private queue per view with a zero-byte cache limit, so replies are not meant
                // to be kept on disk between visits.
                DiskBasedCache cache = new DiskBasedCache(getContext().getCacheDir(), 0);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                RequestQueue queue = new RequestQueue(cache, network);
                queue.start();
                // Registered before the request is enqueued, so the queue stops after its only
                // request finishes, whether it succeeded or failed, and its dispatcher threads do
                // not outlive the call.
                queue.addRequestFinishedListener(request -> queue.stop());

                JSONObject requestJson = new JSONObject();
                try {
                    String url = "https://api.billing.example/prod/"+"getcustomerbillhistory";
                    TextView customerNameTextView = view.findViewById(R.id.customerNameTextView);
                    TextView customerIDTextView = view.findViewById(R.id.customerIDTextView);

                    // Headers are filled before the request is sent; if either key is missing,
                    // getString throws a JSONException and the request is never enqueued.
                    customerNameTextView.setText(customerJson.getString("customerName"));
                    customerIDTextView.setText(customerJson.getString("managedCustomerId"));

                    // The POST body carries only the customer ID, as {"customerId": ...}, even
                    // though the header shows managedCustomerId.
                    requestJson.put("customerId", customerJson.getString("customerId"));

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, requestJson,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public synchronized void onResponse(JSONObject response) {
                                    try {
                                        // A reply without customerTranList throws here; the outer
                                        // catch logs it and the screen stays empty with the print
                                        // button hidden.
                                        final JSONArray transactionArray = response.getJSONArray("customerTranList");
                                        // An empty list shows a toast and adds the payment
                                        // collection fragment with add rather than replace, so
                                        // this fragment remains underneath it.
                                        if(transactionArray.length()==0){
                                            try{
                                                Toast.makeText(getContext(), "No Transaction to display...", Toast.LENGTH_LONG).show();
                                                // The reply can arrive after the fragment is
                                                // detached; requireNonNull then throws and the local
                                                // catch only logs it.
                                                FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                                                transaction.add(R.id.main_activity_customer_fragment, new PaymentCollectionFragment(customerJson), "PaymentCollectionPage");
                                                transaction.commit();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }else {
                                            printTransactionsButton.setVisibility(View.VISIBLE);
                                            RecyclerView transactionHistoryRecyclerView = view.findViewById(R.id.transactionHistoryRecyclerView);
                                            transactionHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                                            // Populate the ArrayList
                                            final ArrayList<TransactionRow> transactionRowArrayList = new ArrayList<>();
                                            final String[] paymentTypes = {"Cash", "Cheque", "Online Payment", "UPI", "Card", "DD", "Accounts", "Net Banking", "Other", "Rebate", "Opening", "Non Payment"};

                                            // Each element is rewritten in place inside
                                            // transactionArray. A row that fails to parse is
                                            // skipped from the list, but fields already rewritten
                                            // before the failure stay changed for printing.
                                            for (int i = 0; i < transactionArray.length(); i++) {
                                                try {
                                                    JSONObject collection = transactionArray.getJSONObject(i);

                                                    // The 'Z' is matched as a literal character and no
                                                    // time zone is set, so the clock value is kept as
                                                    // is. For example, a time part of 14:30:00.000
                                                    // becomes "02:30 PM" followed by day-month-year.
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                                    SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.US);
                                                    // A timestamp not matching the pattern throws a
                                                    // ParseException, and that row is skipped.
                                                    String date = sdf2.format(Objects.requireNonNull((sdf.parse(collection.getString("transactionTime")))));
                                                    collection.put("transactionTime",date);
                                                    // This rebate check has to run before the type is
                                                    // relabelled below, because after that the value is
                                                    // "Rebate" and no longer matches. The amount is
                                                    // parsed as a float and formatted with two decimals:
                                                    // "150.5" becomes "(-) ₹ 150.50" for a rebate and "₹
                                                    // 150.50" otherwise.
                                                    if(collection.getString("transactionType").equals("rebate"))
                                                        collection.put("collectedAmount", String.format(Locale.getDefault(), "(-) \u20B9 %.2f", Float.parseFloat(collection.getString("collectedAmount"))));
                                                    else
                                                        collection.put("collectedAmount", String.format(Locale.getDefault(), "\u20B9 %.2f", Float.parseFloat(collection.getString("collectedAmount"))));
                                                    // A non-numeric balance throws a
                                                    // NumberFormatException and the row is skipped; the
                                                    // decimal separator follows the device locale.
                                                    collection.put("balanceAmount", String.format(Locale.getDefault(), "\u20B9 %.2f", Float.parseFloat(collection.getString("balanceAmount"))));
                                                    // Known raw type codes get readable labels; any
                                                    // other code is left unchanged.
                                                    if(collection.getString("transactionType").equals("mobile_collection"))
                                                        collection.put("transactionType", "Mobile Collection");
                                                    else if(collection.getString("transactionType").equals("collection"))
                                                            collection.put("transactionType", "Collection");
                                                    else if(collection.getString("transactionType").equals("rebate"))
                                                        collection.put("transactionType", "Rebate");
                                                    else if(collection.getString("transactionType").equals("opening"))
                                                        collection.put("transactionType", "Opening");
                                                    collection.put("modeOfPayment", collection.getString("modeOfPayment"));

                                                    // Built from the rewritten values, so the adapter
                                                    // receives display strings only.
                                                    transactionRowArrayList.add(new TransactionRow(
                                                            collection.getString("transactionId"),
                                                            collection.getString("transactionTime"),
                                                            collection.getString("transactionType"),
                                                            collection.getString("modeOfPayment"),
                                                            collection.getString("collectedAmount"),
                                                            collection.getString("balanceAmount")));
                                                } catch (NumberFormatException | JSONException | ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            TransactionListAdapter mAdapter = new TransactionListAdapter(transactionRowArrayList);
                                            transactionHistoryRecyclerView.setAdapter(mAdapter);

                                            // Print button
                                            printTransactionsButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // One buffer is used for two print jobs: the header
                                                        // is printed first, then the buffer is cleared and
                                                        // refilled with the transaction lines.
                                                        final StringBuilder printData = new StringBuilder();

                                                        // Throws if the fragment has lost its context by the
                                                        // time of the click; the catch at the end of this
                                                        // handler then stops printing before anything is
                                                        // sent.
                                                        String operatorName = SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName");
                                                        printData.append(MainActivity.centerText(operatorName, true)).append("\r\n");
                                                        for (int i = 0; i < 32; i++)
                                                            printData.append("-");
                                                        printData.append("\r\n");
                                                        printData.append(MainActivity.centerText("Payment History", false)).append("\r\n");
                                                        printData.append(MainActivity.centerText(new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault()).format(new Date()), false)).append("\r\n");
                                                        for (int i = 0; i < 32; i++)
                                                            printData.append("-");
                                                        printData.append("\r\n");
                                                        printData.append(MainActivity.wrapWithIndent("Customer ID   : ",customerJson.getString("managedCustomerId"))).append("\r\n");
                                                        printData.append(MainActivity.wrapWithIndent("Customer Name : ",customerJson.getString("customerName"))).append("\r\n");

                                                        for (int i = 0; i < 32; i++)
                                                            printData.append("-");
                                                        // The header goes to the printer first, and
                                                        // setLength(0) empties the buffer so the second job
                                                        // carries only transactions.
                                                        MainActivity.printerThread.print(printData.toString());
                                                        printData.setLength(0);
                                                        // The transaction lines are built on a separate
                                                        // thread, but join is called right after start. The
                                                        // click handler therefore blocks until it ends, and
                                                        // the join makes the thread's writes to printData
                                                        // visible before the read below.
                                                        Thread t = new Thread(new Runnable() {
                                                            @Override
                                                            public synchronized void run() {
                                                                try {
                                                                    // This reads the in-place rewritten array, so time,
                                                                    // type and amounts are already formatted the same
                                                                    // way as on screen.
                                                                    for(int i=0;i<transactionArray.length();i++) {
                                                                        JSONObject object = transactionArray.getJSONObject(i);
                                                                        printData.append(MainActivity.wrapWithIndent("T_ID : ",object.getString("transactionId"))).append("\r\n");
                                                                        printData.append(MainActivity.wrapWithIndent("T_Time : ",object.getString("transactionTime"))).append("\r\n");
                                                                        printData.append(MainActivity.wrapWithIndent("T_Type : ",object.getString("transactionType"))).append("\r\n");
                                                                        printData.append(MainActivity.wrapWithIndent("Payment Mode : ",object.getString("modeOfPayment"))).append("\r\n");
                                                                        // Removing the rupee sign keeps any rebate prefix:
                                                                        // "(-) ₹ 150.50" prints as "(-)  150.50", and "₹
                                                                        // 150.50" prints as " 150.50".
                                                                        printData.append(MainActivity.padRight("Transaction Amount : ",(object.getString("collectedAmount")).replace("\u20B9",""))).append("\r\n");
                                                                        printData.append(MainActivity.padRight("Balance Amount : ",(object.getString("balanceAmount")).replace("\u20B9",""))).append("\r\n");
                                                                        for (int i1 = 0; i1 < 32; i1++)
                                                                            printData.append("-");
                                                                    }
                                                                } catch (Exception e) {
                                                                    // A bad element ends the loop early, but the
                                                                    // trailing blank lines are still added and the lines
                                                                    // built so far are still printed.
                                                                    e.printStackTrace();
                                                                }
                                                                printData.append("\r\n\r\n\r\n");
                                                            }
                                                        });
                                                        t.start();
                                                        // If the wait is interrupted, the handler's catch is
                                                        // reached and the transaction part is not printed.
                                                        t.join();
                                                        MainActivity.printerThread.print(printData.toString());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try{
                                VolleyLog.e("Error (Bill History API) : ", error.getMessage());
                                // getContext can be null if the fragment has detached;
                                // Toast.makeText then throws, and the exception is deliberately
                                // swallowed.
                                Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                            }catch (Exception ignored){

                            }
                        }
                    });
                    // The queue was already started above, so the request is dispatched as soon as
                    // it is added.
                    queue.add(jsonObjectRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    Toast.makeText(getContext(), "Connect to internet and try again...", Toast.LENGTH_LONG).show();
                    FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    // Same fallback as an empty history: it is added over the customer container
                    // with the same tag, keeping this fragment underneath.
                    transaction.add(R.id.main_activity_customer_fragment, new PaymentCollectionFragment(customerJson), "PaymentCollectionPage");
                    transaction.commit();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Returned on every path, including the offline and error paths, where it shows only the
        // static layout.
        return view;
    }
}
