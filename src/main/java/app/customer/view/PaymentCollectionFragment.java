/*
 * Shows one customer's billing summary, records a payment collected from them, and prints
 * receipts. onCreateView fills one shared customerDetails object. The local database fills it
 * first, and the server fetch overwrites it later when its response arrives. That same object
 * feeds the on-screen amounts, both printed slips and the collection payload. Tapping collect
 * validates the input, builds a payload that depends on the month check and on whether a new end
 * date was picked, and posts it. On SUCCESS it updates the local table, prints a receipt, starts a
 * two-step gateway request chain and can send an SMS. The other cards open sibling fragments for
 * the same customer.
 */
package app.customer.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.soldaza.data.SoldaZaDatabase;

import com.android.volley.CacheDispatcher;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;
import com.mb.sp.vkdigital.mainPageUI.DashboardFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets its customer through the one-argument constructor and builds everything else inside
 * onCreateView. The anonymous listeners created there capture local views and write the public
 * fields below as a collection moves from validation to the server reply.
 */
public class PaymentCollectionFragment extends Fragment {

    /**
     * The customer object handed in by the caller. Only its customerId is read to key the fetch,
     * the local lookup and the last-bill request, and its customerName starts the SMS text. The
     * object is passed unchanged to every fragment opened from this screen.
     */
    public JSONObject customer;
    /**
     * Merged customer record. The local row fills it synchronously, and the server fetch then
     * overwrites the same keys one by one. It starts empty, so any getString before one of those
     * fills it throws JSONException. The stb_ID key is only ever copied from the local row.
     */
    public JSONObject customerDetails = new JSONObject();
    /**
     * Rows returned by getCustomerById. The loop below copies every row into customerDetails in
     * turn, so if several rows come back, the last row's values are the ones that remain.
     */
    public JSONArray customerRecords;
    /**
     * End date with the month written out in full, built from customerDetails' dd-MM-yyyy endDate.
     * It stays null when endDate is empty or doesn't parse. It is printed as the receipt's EndDate
     * when no new date was picked.
     */
    public String formattedEndDate;
    public String baseBillAmount;
    public String taxBillAmount;
    /**
     * Text for the success dialog, built just before the collection request is sent. For example,
     * an entered 300 becomes "Amount Received : ₹ 300.00".
     */
    public String receivedMessage;
    /**
     * Receipt number for the current collection, rebuilt on every tap that passes validation. It
     * is printed as Receipt No and sent to the gateway as transaction_number.
     */
    public String transactionId;
    /**
     * Raw text of the amount field at the moment the payload was built. It is written into
     * customerDetails and the local payment row, and it is sent as the gateway amount.
     */
    public String collectedAmount;
    public String previousPendingAmount;
    public String endDate;
    /**
     * Set from the fetch response and set again from customerDetails while a payment is built. The
     * second value is the one that keys the local payment update after SUCCESS.
     */
    public String customerId;
    /**
     * The customer's total payable minus the entered amount, stored as String.valueOf of a float.
     * For example, 450 minus 300 gives "150.0". It goes to the local table, the receipt's Due
     * Amount line and the SMS text.
     */
    public String dueAmount;
    public ProgressDialog loadingDialog;


    /**
     * The framework calls a no-argument constructor when it re-creates a fragment, and this one
     * leaves customer null. onCreateView then throws at every customer.getString. The fetch and
     * the local read each log their failure, and reading area from the empty customerDetails sends
     * control to the outer catch with a Try Again toast.
     */
    public PaymentCollectionFragment() {
    }

    /**
     * Normal entry point. It stores the customer whose id drives every request and every local
     * lookup made in onCreateView.
     */
    public PaymentCollectionFragment(JSONObject customer) {
        this.customer = customer;
    }

    /**
     * No work here beyond the superclass call. All view and data setup happens in onCreateView,
     * each time the view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the screen in one pass: static widgets, an asynchronous server fetch, a synchronous
     * local read that fills the visible fields, then every click handler. Nearly all of it sits
     * inside one try. An exception partway through, such as a missing area key, skips the
     * remaining setup and shows a toast, but the inflated view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the container already holds more than one child, its first child is removed before
        // the new view is inflated. With two children present, one is dropped and the returned
        // view is added afterwards, so repeated opening adds at most one child net per call.
        int parent_container_child_count = container.getChildCount();
        if (parent_container_child_count > 1) {
            container.removeViewAt(0);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching it here as well would add it twice.
        final View view = inflater.inflate(R.layout.fragment_payment_collection, container, false);

        try {
            // Captured once and later aliased as activityContext. The collection and edit
            // callbacks use it for their dialogs, while other callbacks call getContext or
            // getActivity again when they run.
            final Context context = getContext();
            final Calendar myCalendar = Calendar.getInstance();
           final EditText collectAmount, customerPhoneNumber;
            final CardView printVisitedSlip, printlastbill;
            final CardView customerTransactionsDetails, customerComplaintsButton, customerEditButton, customerModifyPacks;
            final Button collectionButton;
            final ProgressBar progressBar = view.findViewById(R.id.progress_circular4);
            // Calendar.MONTH counts from 0, so adding 1 gives a value from 1 to 12. Below, this
            // value is compared with the stored monthId modulo 12. That comparison decides whether
            // base and tax are displayed and whether they are added to amountCollected.
            final int month = myCalendar.get(Calendar.MONTH) + 1;

           final TextView click_here = (TextView) view.findViewById(R.id.click_here);
            final ImageView imageView = (ImageView) view.findViewById(R.id.type_arrow);
            final CardView tran_details = (CardView) view.findViewById(R.id.tran_details);
            click_here.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label's own text serves as the toggle state. When it reads "click for
                    // more details", the details card is shown and the arrow turns up. Any other
                    // text collapses the card and turns the arrow down. Changing one string
                    // without the other breaks the toggle.
                    if(click_here.getText().toString().equals("click for more details"))
                    {
                        click_here.setText("click for less details");
                        tran_details.setVisibility(View.VISIBLE);
                        imageView.setImageResource(R.drawable.up);
                    } else {
                        click_here.setText("click for more details");
                        tran_details.setVisibility(View.GONE);
                        imageView.setImageResource(R.drawable.down);
                    }
                }
            });
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setTitle("Loading..");
            loadingDialog.setMessage("PleaseWait");

            final Spinner spinner = view.findViewById(R.id.paymentMethodSpinner);
            // Spinner Drop down elements
            List<String> categories = new ArrayList<String>();

            // These labels must match, ignoring case, the checks in the collection handler that
            // turn the selection into a numeric paymentMode. A label added only here would be
            // posted with no paymentMode key at all.
            categories.add("Cash");
            categories.add("Cheque");
            categories.add("UPI");
            categories.add("Card");
            categories.add("Net Banking");

            // Creating adapter for spinner

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, categories);
            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinner.setAdapter(dataAdapter);

            // Acts both as the end-date picker button and as its value. Its text is compared with
            // "Expiry Date" throughout the collection flow to tell whether a new date has been
            // picked.
            final TextView startDateView = (TextView)view. findViewById(R.id.startdate);

            final Calendar calendar2 = Calendar.getInstance();
            // Starts one month ahead, so the first time the picker opens it shows the same day
            // next month. onDateSet then overwrites this calendar, so later openings start from
            // the last chosen date.
            calendar2.add(Calendar.MONTH, 1);

            try {
                File cacheDirectory = Objects.requireNonNull(getContext()).getCacheDir();
                // Each request in this class gets its own queue. The queue has a disk cache with a
                // zero-byte budget and the HurlStack network. Its finished-listener stops the
                // queue as soon as its single request completes, so its dispatcher threads don't
                // outlive the call.
                DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDirectory, 0);
                BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
                RequestQueue requestQueue = new RequestQueue(diskBasedCache, basicNetwork);
                requestQueue.start();
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

                final JSONObject params = new JSONObject();
                // The fetch is keyed by the customer's id plus the operator and agent ids read
                // from stored preferences. When customer is null this throws. The catch below only
                // logs it, and the screen carries on with local data only.
                params.put("customerId", customer.getString("customerId"));
                params.put("operatorId", SoldaZaDatabase.getPreference(getContext(), "operatorId"));
                params.put("agentId", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));

                Log.i(" PACKREQUEST", String.valueOf(params));

                String url = "https://api.billapp.example/prod/" + "billapp2-mobile-data-fetch-test";

            // Volley delivers this listener on the main thread after onCreateView has returned. So
            // the local read further down always fills customerDetails first, and the values
            // written here then replace those keys. The on-screen text, already set from the local
            // row, isn't rewritten by this response.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>()
            {
            @Override
            public synchronized void onResponse(JSONObject response) {
            try{
                Log.i(" response", String.valueOf(response));
                // Each entry of customerDetailsList is copied in turn. With several entries the
                // last one stays in customerDetails, but the local update and the dashboard update
                // run once per entry. An empty list changes nothing.
                JSONArray jsonArray = response.getJSONArray("customerDetailsList");
                Log.i(" data", String.valueOf(response));
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    // Every key is read with getString. One missing key throws and leaves the loop
                    // through the outer catch, and the keys already copied for that entry stay
                    // overwritten.
                    customerDetails.put("customerName", jsonObject.getString("customerName"));
                    customerDetails.put("customerId", jsonObject.getString("customerId"));
                    customerDetails.put("managedCustomerId", jsonObject.getString("managedCustomerId"));
                    customerDetails.put("totalPayableAmount", jsonObject.getString("totalPayableAmount"));
                    customerDetails.put("endDate", jsonObject.getString("endDate"));
                    customerDetails.put("previousPendingAmount", jsonObject.getString("previousPendingAmount"));
                    customerDetails.put("monthId", jsonObject.getString("monthId"));
                    customerDetails.put("baseBillAmount", jsonObject.getString("baseBillAmount"));
                    customerDetails.put("taxBillAmount", jsonObject.getString("taxBillAmount"));
                    customerDetails.put("amountCollected", jsonObject.getString("amountCollected"));
                    customerDetails.put("phone", jsonObject.getString("phone"));
                    customerDetails.put("address", jsonObject.getString("address"));
                    customerDetails.put("stbNumber", jsonObject.getString("stbNumber"));
                    customerDetails.put("vcNumber", jsonObject.getString("vcNumber"));
                    customerDetails.put("lastCollectedAmount", jsonObject.getString("lastCollectedAmount"));
                    customerDetails.put("lastCollectedTime", jsonObject.getString("lastCollectedTime"));
                    customerDetails.put("status", jsonObject.getString("status"));
                    customerDetails.put("area", jsonObject.getString("area"));
                    customerDetails.put("agreement_no", jsonObject.getString("agreement_no"));

                    Log.i("after Modify Pack", customerDetails.toString());

                    // Plain copies of the fetched values. endDate and customerId feed the local
                    // update just below, and baseBillAmount feeds the dashboard update.
                    baseBillAmount = jsonObject.getString("baseBillAmount");
                    previousPendingAmount = jsonObject.getString("previousPendingAmount");
                    taxBillAmount = jsonObject.getString("taxBillAmount");
                    endDate = jsonObject.getString("endDate");
                    customerId = jsonObject.getString("customerId");

                    //To update the amounts of an existing customer in offline database
                    JSONObject jsonObjectSQLLite = new JSONObject();
                    try {
                        // Only the amount and end-date columns are sent, keyed by customerId, so
                        // the offline copy matches what the server reported. A failure here is
                        // only logged, and the dashboard update below still runs for this entry.
                        jsonObjectSQLLite.put("customerId", customerId);
                        jsonObjectSQLLite.put("totalPayableAmount", customerDetails.getString("totalPayableAmount"));
                        jsonObjectSQLLite.put("previousPendingAmount", customerDetails.getString("previousPendingAmount"));
                        jsonObjectSQLLite.put("baseBillAmount", customerDetails.getString("baseBillAmount"));
                        jsonObjectSQLLite.put("endDate", endDate);
                        jsonObjectSQLLite.put("lastCollectedAmount", customerDetails.getString("lastCollectedAmount"));
                        jsonObjectSQLLite.put("taxBillAmount", customerDetails.getString("taxBillAmount"));
                        jsonObjectSQLLite.put("monthId", customerDetails.getString("monthId"));

                        SoldaZaDatabase db = new SoldaZaDatabase(getContext());
                        db.openDatabase();
                        db.updateCustomerAmounts(jsonObjectSQLLite);
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If a key is missing, the catch leaves this object partly filled, and it is
                    // still passed to DashboardFragment.updateCustomerDetails on the next step.
                    JSONObject updatedTransactionsJsonObject = new JSONObject();
                    try{
                        updatedTransactionsJsonObject.put("customerId", customerDetails.getString("customerId"));
                        updatedTransactionsJsonObject.put("totalPayableAmount", customerDetails.getString("totalPayableAmount"));
                        updatedTransactionsJsonObject.put("endDate", endDate);
                        updatedTransactionsJsonObject.put("baseBillAmount", baseBillAmount);
                        updatedTransactionsJsonObject.put("taxBillAmount", customerDetails.getString("taxBillAmount"));
                        updatedTransactionsJsonObject.put("previousPendingAmount", customerDetails.getString("previousPendingAmount"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    DashboardFragment.updateCustomerDetails(updatedTransactionsJsonObject);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            }
            },new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            // A failed fetch only logs the error. The screen keeps the values already read from
            // the local table, and collection still works from those.
            try {
                VolleyLog.e("Error (Collection Report API) : ", volleyError.getMessage());
                volleyError.printStackTrace();
            } catch (Exception e) {
            }
            }
            });

            // The queue was started before this add. The request runs on the queue's own threads,
            // and the queue stops itself when the request finishes.
            requestQueue.add(jsonObjectRequest);

            }catch (Exception e){
                e.printStackTrace();
            }

            final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Stores the picked date in calendar2 and writes it as yyyy-MM-dd with
                    // Locale.US, so the digits stay ASCII. The collection handler sends this exact
                    // text as pre_end_date and later re-parses it with the same pattern, so the
                    // two patterns must stay in step.
                    calendar2.set(Calendar.YEAR, year);
                    calendar2.set(Calendar.MONTH, monthOfYear);
                    calendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    String myFormat = "yyyy-MM-dd";
                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                    startDateView.setText(sdf.format(calendar2.getTime()));

                }
            };
            startDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the picker on calendar2's current day. That is one month ahead until
                    // the user picks a date, and the last picked date after that.
                    new DatePickerDialog(Objects.requireNonNull(getContext()), date, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                            calendar2.get(Calendar.DAY_OF_MONTH)).show();

                    Log.i("startdate",String.valueOf(calendar2));
                }
            });

            collectionButton = view.findViewById(R.id.collectionButton);
            collectAmount = view.findViewById(R.id.customerCollectAmount);
            customerPhoneNumber = view.findViewById(R.id.customerMobileNumber);
            printVisitedSlip = view.findViewById(R.id.printVisitedSlip);
            customerTransactionsDetails = view.findViewById(R.id.customerTransactionsDetails);
            customerComplaintsButton = view.findViewById(R.id.customerComplaintsButton);
            customerModifyPacks = view.findViewById(R.id.customerModifyPacks);
            customerEditButton = view.findViewById(R.id.edit);
            printlastbill = view.findViewById(R.id.printlastbill);


            // With no network, the collect button and every card that needs the server are hidden,
            // leaving only the locally read summary. The collect handler checks the network again,
            // because the connection can drop after the screen opens.
            if (!MainActivity.isNetworkAvailable(getContext())) {
                collectionButton.setVisibility(View.GONE);
                customerTransactionsDetails.setVisibility(View.GONE);
                customerComplaintsButton.setVisibility(View.GONE);
                customerModifyPacks.setVisibility(View.GONE);
                printlastbill.setVisibility(View.GONE);
                printVisitedSlip.setVisibility(View.GONE);
                customerEditButton.setVisibility(View.GONE);

            }

            // perticular Customer
            final Context activityContext = context;
            // Synchronous read of the stored row for this customer. It fills customerDetails
            // before any view text is set below, so the displayed values always come from the
            // local table.
            SoldaZaDatabase db = new SoldaZaDatabase(getContext());
            db.openDatabase();
            try {
                // A null customer or a failed lookup is only logged here. customerDetails then
                // stays empty, and reading area below fails.
                customerRecords = db.getCustomerById(customer.getString("customerId"));
                JSONObject jsonObject = new JSONObject();

                for (int i = 0; i < customerRecords.length(); i++) {
                    jsonObject = customerRecords.getJSONObject(i);
                    customerDetails.put("customerName", jsonObject.getString("customerName"));
                    customerDetails.put("customerId", jsonObject.getString("customerId"));
                    customerDetails.put("managedCustomerId", jsonObject.getString("managedCustomerId"));
                    customerDetails.put("totalPayableAmount", jsonObject.getString("totalPayableAmount"));
                    customerDetails.put("endDate", jsonObject.getString("endDate"));
                    customerDetails.put("previousPendingAmount", jsonObject.getString("previousPendingAmount"));
                    customerDetails.put("monthId", jsonObject.getString("monthId"));
                    customerDetails.put("baseBillAmount", jsonObject.getString("baseBillAmount"));
                    customerDetails.put("taxBillAmount", jsonObject.getString("taxBillAmount"));
                    customerDetails.put("amountCollected", jsonObject.getString("amountCollected"));
                    customerDetails.put("phone", jsonObject.getString("phone"));
                    customerDetails.put("address", jsonObject.getString("address"));
                    customerDetails.put("stbNumber", jsonObject.getString("stbNumber"));
                    customerDetails.put("vcNumber", jsonObject.getString("vcNumber"));
                    customerDetails.put("lastCollectedAmount", jsonObject.getString("lastCollectedAmount"));
                    customerDetails.put("lastCollectedTime", jsonObject.getString("lastCollectedTime"));
                    // stb_ID exists only in this local copy, because the server fetch never writes
                    // it. The modify-packs handler relies on this read.
                    customerDetails.put("stb_ID", jsonObject.getString("stb_ID"));
                    customerDetails.put("status", jsonObject.getString("status"));
                    customerDetails.put("area", jsonObject.getString("area"));
                    customerDetails.put("agreement_no", jsonObject.getString("agreement_no"));

                    Log.i("Perticular Customer", customerRecords.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Saved for use by other screens. If no local row was found, customerDetails has no
            // area key, so getString throws. Control then jumps to the outer catch, none of the
            // listeners below are attached, and a Try Again toast appears.
            SoldaZaDatabase.savePreference(getContext(), "area", customerDetails.getString("area"));
            db.close();


            printVisitedSlip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches MainActivity to its customer view first, then adds SetupBoxFragment
                    // for the same customer under the tag "stb". Using add rather than replace
                    // keeps this fragment in the container underneath.
                    MainActivity.showCustomerView();
                    FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.main_activity_customer_fragment, new SetupBoxFragment(customer), "stb");
                    fragmentTransaction.commit();
                }
            });
            customerTransactionsDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds TransactionHistoryFragment on top of this screen for the same customer
                    // object. This fragment stays in the container.
                    FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_activity_customer_fragment, new TransactionHistoryFragment(customer), "TransactionHistoryPage");
                    transaction.commit();
                }
            });
            customerComplaintsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds ComplaintsFragment for this customer in the same container, under the
                    // tag "ComplaintsPage".
                    FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_activity_customer_fragment, new ComplaintsFragment(customer), "ComplaintsPage");
                    transaction.commit();
                }
            });

            customerEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing is refused only when the stored editPermission preference is exactly
                    // "false". Any other stored value opens EditCustomerFragment. The refusal
                    // dialog's Okay button only closes the dialog.
                    if (SoldaZaDatabase.getPreference(activityContext, "editPermission").equals("false")) {
                        new AlertDialog.Builder(activityContext)
                                .setTitle("Error")
                                .setMessage("You Don't have Permission to Edit the Customer.")
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } else {
                        FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_activity_customer_fragment, new EditCustomerFragment(customer), "edit customer");
                        fragmentTransaction.commit();
                    }
                }
            });

            customerModifyPacks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Saves the customer's status as a preference before either pack screen
                        // opens, so both paths below see it.
                        SoldaZaDatabase.savePreference(getContext(), "status", customerDetails.getString("status"));

                        String stbNumber = customerDetails.getString("stbNumber");
                        String vcNumber = customerDetails.getString("vcNumber");
                        // stb_ID comes only from the local row. If it is missing, getString
                        // throws, the outer catch logs it, and no screen opens.
                        String stb_Id = customerDetails.getString("stb_ID");

                        // A customer with several boxes stores comma-separated lists. Only when
                        // all three fields contain a comma is it treated as multi-box: flag M,
                        // then StbDetailsFragment. For example, "A1,A2", "V1,V2" and "7,8" give M.
                        // If any one field lacks a comma, flag S is saved with the raw stb_ID as
                        // stbId, and ModifyPacksFragment opens.
                        if (stbNumber.contains(",") && vcNumber.contains(",") && stb_Id.contains(",")) {
                            SoldaZaDatabase.savePreference(getContext(), "flag", "M");

                            try {
                                FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                                transaction.add(R.id.main_activity_customer_fragment, new StbDetailsFragment(customer), "check_stb");
                                transaction.commit();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            SoldaZaDatabase.savePreference(getContext(), "flag", "S");
                            SoldaZaDatabase.savePreference(getContext(), "stbId", customerDetails.getString("stb_ID"));

                            FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.main_activity_customer_fragment, new ModifyPacksFragment(customer), "ModifyPacksPage");
                            transaction.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            //Print Last Bill
            printlastbill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    File cacheDirectory = Objects.requireNonNull(getContext()).getCacheDir();
                    // Same single-use queue setup as the fetch, with a zero-byte cache and a stop
                    // once its one request finishes. A fresh queue is built on every tap.
                    DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDirectory, 0);
                    BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
                    RequestQueue requestQueue = new RequestQueue(diskBasedCache, basicNetwork);
                    requestQueue.start();
                    requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

                    final JSONObject params = new JSONObject();
                    try {
                        // This endpoint takes snake_case keys (customer_id and operator_id) and no
                        // agent id, unlike the camelCase fetch at the top of onCreateView.
                        params.put("customer_id", customer.getString("customerId"));
                        params.put("operator_id", SoldaZaDatabase.getPreference(getContext(), "operatorId"));
                        Log.i("data for last bill", String.valueOf(params));
                        String url = "https://api.billapp.example/prod/" + "getmobilelastbill";

                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                            @Override
                            public synchronized void onResponse(JSONObject response) {
                                try {
                                    // Each entry in customerDetailsList prints its own slip. A
                                    // failure while building one entry is caught inside the loop,
                                    // so later entries still print. An empty list prints nothing
                                    // and shows no message.
                                    JSONArray jsonArray = response.getJSONArray("customerDetailsList");
                                    Log.i("response for last bill", String.valueOf(jsonArray));

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        try {

                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        StringBuilder printDataBuilder = new StringBuilder();
                                        // Slip text is assembled line by line.
                                        // MainActivity.centerText, wrapWithIndent and padRight lay
                                        // out the lines, rows of 32 dashes separate sections, and
                                        // every line ends with \r\n.
                                        printDataBuilder.append(MainActivity.centerText(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName"), true));
                                        printDataBuilder.append("\r\n");

                                        // Preferences hold text. Boolean.parseBoolean returns true
                                        // only for "true" in any letter case, so a missing or
                                        // different value leaves the optional line out.
                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "operatorAddressPreference"))) {
                                            printDataBuilder.append(SoldaZaDatabase.getPreference(getContext(), "operatorAddress"));
                                            printDataBuilder.append("\r\n");
                                        }


                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");
                                        printDataBuilder.append(MainActivity.centerText("Last Bill", false));
                                        printDataBuilder.append("\r\n");
                                        printDataBuilder.append(MainActivity.centerText(new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault()).format(new Date()), false));
                                        printDataBuilder.append("\r\n");

                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "invoice"))) {
                                            // Invoice and receipt numbers come from the server's
                                            // last-bill entry. Customer id, name, address and box
                                            // numbers come from the current customerDetails.
                                            printDataBuilder.append(MainActivity.wrapWithIndent("invoice : ", jsonObject.getString("INV_NUM")));
                                            printDataBuilder.append("\r\n");
                                        }
                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");
                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "GSTINPreference"))) {
                                            printDataBuilder.append(MainActivity.wrapWithIndent("GSTIN : ", SoldaZaDatabase.getPreference(getContext(), "operatorGSTIN")));
                                            printDataBuilder.append("\r\n");
                                        }

                                       printDataBuilder.append(MainActivity.wrapWithIndent("Receipt No    : ", jsonObject.getString("TRAN_ID")));
                                        printDataBuilder.append("\r\n");
                                        printDataBuilder.append(MainActivity.wrapWithIndent("Customer ID   : ", customerDetails.getString("managedCustomerId")));
                                        printDataBuilder.append("\r\n");
                                        printDataBuilder.append(MainActivity.wrapWithIndent("Customer Name : ", customerDetails.getString("customerName")));
                                        printDataBuilder.append("\r\n");

                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "customerAddressPreference"))) {
                                            printDataBuilder.append(MainActivity.wrapWithIndent("Address : ", customerDetails.getString("address")));
                                            printDataBuilder.append("\r\n");
                                        }

                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "setupBoxNumberPreference"))) {
                                            printDataBuilder.append(MainActivity.wrapWithIndent("STB No. : ", customerDetails.getString("stbNumber")));
                                            printDataBuilder.append("\r\n");
                                        }

                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "viewingCardNumberPreference"))) {
                                            printDataBuilder.append(MainActivity.wrapWithIndent("VC No. : ", customerDetails.getString("vcNumber")));
                                            printDataBuilder.append("\r\n");
                                        }

                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");

                                        // The pending and base amounts on this slip come from the
                                        // current customerDetails, not from the last-bill entry.
                                        // Only Amount Paid, Due Amount and Paid At are taken from
                                        // the entry. A non-numeric pending value throws, and that
                                        // entry is skipped.
                                        printDataBuilder.append(MainActivity.padRight("Pending Amount : ",String.format(Locale.getDefault(), "%.2f", Float.parseFloat(customerDetails.getString("previousPendingAmount")))));
                                        printDataBuilder.append("\r\n");

                                        printDataBuilder.append(MainActivity.padRight("Base Amount : ", String.format(Locale.getDefault(), "%.2f", Float.parseFloat(customerDetails.getString("baseBillAmount")))));
                                        printDataBuilder.append("\r\n");

                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "GSTPreference"))) {
                                            try {
                                                // Tax is split evenly between CGST and SGST, so 54
                                                // prints 27.00 on each line. An unparsable tax value
                                                // drops both lines, but the rest of the slip is
                                                // still built.
                                                float taxAmount = Float.parseFloat(customerDetails.getString("taxBillAmount"));
                                                printDataBuilder.append(MainActivity.padRight("CGST : ", String.format(Locale.getDefault(), "%.2f", taxAmount / 2)));
                                                printDataBuilder.append("\r\n");
                                                printDataBuilder.append(MainActivity.padRight("SGST : ", String.format(Locale.getDefault(), "%.2f", taxAmount / 2)));
                                                printDataBuilder.append("\r\n");

                                            } catch (Exception ignored) {

                                            }
                                        }

                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");
                                        // Total Payable is recomputed as pending plus base plus
                                        // tax, not read from totalPayableAmount. For example, 120
                                        // + 300 + 54 prints 474.00.
                                        printDataBuilder.append(MainActivity.padRight("Total Payable : ", String.format(Locale.getDefault(), "%.2f", Float.parseFloat(customerDetails.getString("previousPendingAmount")) + Float.parseFloat(customerDetails.getString("baseBillAmount")) + Float.parseFloat(customerDetails.getString("taxBillAmount")))));
                                        printDataBuilder.append("\r\n");
                                       printDataBuilder.append(MainActivity.padRight("Amount Paid : ",  String.format(Locale.getDefault(), "%.2f", Float.parseFloat(jsonObject.getString("COLLECTED_AMOUNT")))));
                                        printDataBuilder.append("\r\n");
                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");
                                       printDataBuilder.append(MainActivity.padRight("Due Amount : ",  String.format(Locale.getDefault(), "%.2f", Float.parseFloat(jsonObject.getString("BALANCE")))));
                                        printDataBuilder.append("\r\n");
                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");
                                       // COLLECTION_DATE must match yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
                                       // exactly, milliseconds included, and is reprinted as hh:mm
                                       // aaa dd-MM-yyyy. Any other shape throws ParseException,
                                       // and that entry's slip isn't printed.
                                       printDataBuilder.append(MainActivity.padRight("Paid At : ", new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.US).format(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(jsonObject.getString("COLLECTION_DATE"))))));
                                        printDataBuilder.append("\r\n");

                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");
                                        printDataBuilder.append(MainActivity.wrapWithIndent("Collected By : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentName")));
                                        printDataBuilder.append("\r\n");

                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "supportNumberPreference"))) {
                                            // With supportNumberPreference on, an empty
                                            // operatorSupportNumber falls back to the stored Phone
                                            // preference, labelled Agent Number. Otherwise the
                                            // operator's number is printed as Support Number.
                                            if (SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorSupportNumber").isEmpty()) {
                                                printDataBuilder.append(MainActivity.wrapWithIndent("Agent Number : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "Phone")));
                                            } else
                                                printDataBuilder.append(MainActivity.wrapWithIndent("Support Number : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorSupportNumber")));
                                            printDataBuilder.append("\r\n");
                                        }

                                        // Any non-empty customMessagePreference is printed as one
                                        // block between divider rows, with no wrapping applied by
                                        // this code.
                                        if (!SoldaZaDatabase.getPreference(getContext(), "customMessagePreference").isEmpty()) {
                                            for (int m = 0; m < 32; m++)
                                                printDataBuilder.append("-");
                                            printDataBuilder.append("\r\n");
                                            printDataBuilder.append(SoldaZaDatabase.getPreference(getContext(), "customMessagePreference"));
                                            printDataBuilder.append("\r\n");
                                        }

                                        for (int m = 0; m < 32; m++)
                                            printDataBuilder.append("-");
                                        printDataBuilder.append("\r\n");
                                        printDataBuilder.append(MainActivity.centerText("Thank You", false));
                                        // Three trailing line breaks add blank lines after Thank
                                        // You, before the text goes to the printer.
                                        printDataBuilder.append("\r\n\r\n\r\n");

                                        Log.i("Print", printDataBuilder.toString());
                                        // The finished text is handed to
                                        // MainActivity.printerThread. Nothing here waits for the
                                        // print or checks its result.
                                        MainActivity.printerThread.print(printDataBuilder.toString());

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed last-bill request logs the error and shows a long
                                // toast. Nothing is printed.
                                VolleyLog.e("Error  API) : ", error.getMessage());
                                Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                            }
                        });

                        requestQueue.add(jsonObjectRequest);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Fills the summary from customerDetails, which at this point holds only the local
            // row. Any missing key or unparsable number stops the filling at that field, and the
            // remaining fields keep their layout text.
            try {
            ((TextView) view.findViewById(R.id.customerNameTextView)).setText(customerDetails.getString("customerName"));
            ((TextView) view.findViewById(R.id.customerIDTextView)).setText(customerDetails.getString("managedCustomerId"));

            TextView vc = view.findViewById(R.id.vcIdTextView);
            // The VC number is made selectable so it can be copied from the screen.
            vc.setTextIsSelectable(true);
            vc.setText(customerDetails.getString("vcNumber"));

            ((TextView) view.findViewById(R.id.stbIdTextView)).setText(customerDetails.getString("stbNumber"));

            TextView customerEnddate = view.findViewById(R.id.customerEndDate);

            try {
                // The stored endDate is expected as dd-MM-yyyy and shown with the full month name,
                // for example 05-03 becoming 05-March. An empty value leaves the field unchanged.
                // A parse failure sets the field to the still-null formattedEndDate.
                if (!customerDetails.getString("endDate").isEmpty()) {
                    @SuppressLint("SimpleDateFormat") DateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                    @SuppressLint("SimpleDateFormat") DateFormat sdf2 = new SimpleDateFormat("dd-MMMM-yyyy");
                    try {
                        formattedEndDate = sdf2.format(sdf1.parse(customerDetails.getString("endDate")));
                    } catch (Exception ignored) {
                    }

                    customerEnddate.setText(formattedEndDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
            ((TextView) view.findViewById(R.id.customerPendingAmount)).setText(String.format(Locale.US, "₹ %.2f", Float.parseFloat(customerDetails.getString("previousPendingAmount"))));

            TextView baseAmount = view.findViewById(R.id.customerBaseBillAmount);
            // Base and tax are shown only when the stored monthId differs from the current month,
            // both taken modulo 12. For example, monthId 3 in April (month 4) shows them, while
            // monthId 4 leaves both fields at their layout text. Taking modulo 12 makes 12 and 0
            // compare as equal.
            if (Integer.parseInt(customerDetails.getString("monthId")) % 12 != month % 12) {
                baseAmount.setText(String.format(Locale.US, "₹ %.2f", Float.parseFloat(customerDetails.getString("baseBillAmount"))));
            }

            TextView taxAmount = view.findViewById(R.id.customerTaxBillAmount);
            if (Integer.parseInt(customerDetails.getString("monthId")) % 12 != month % 12) {
                taxAmount.setText(String.format(Locale.US, "₹ %.2f", Float.parseFloat(customerDetails.getString("taxBillAmount"))));
            }

            ((TextView) view.findViewById(R.id.customerCollectedAmount)).setText(String.format(Locale.US, "(-)₹ %.2f", Float.parseFloat(customerDetails.getString("amountCollected"))));

            ((TextView) view.findViewById(R.id.customerTotalPayableAmount)).setText(String.format(Locale.US, "₹ %.2f", Float.parseFloat(customerDetails.getString("totalPayableAmount"))));


            // The amount field is prefilled with the total payable only when it is above zero. A
            // zero or negative total leaves the field empty for the agent to type.
            if (Float.parseFloat(customerDetails.getString("totalPayableAmount")) > 0) {
                collectAmount.setText(String.format( Locale.US, "%.2f",  Float.parseFloat(customerDetails.getString("totalPayableAmount"))));

            }

            customerPhoneNumber.setText(customerDetails.getString("phone"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            } catch (Exception e) {
                e.printStackTrace();
            }


            collectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation runs in order and stops at the first failure, marking the
                    // offending field. An empty amount, any comma, or a lone "." is rejected, and
                    // so is a phone number containing a comma or a dot.
                    if (collectAmount.getText().toString().isEmpty()) {

                        collectAmount.setError("Enter a valid amount");

                    } else if (collectAmount.getText().toString().contains(",")) {
                        collectAmount.setError("Enter a valid amount");
                    }else if (collectAmount.getText().toString().length() == 1 && collectAmount.getText().toString().contains(".")) {
                        collectAmount.setError("Enter Valid Amoumt");
                    }else if (customerPhoneNumber.getText().toString().contains(",")) {
                        customerPhoneNumber.setError("Enter a valid phone number");
                    }  else if (customerPhoneNumber.getText().toString().contains(".")) {
                        customerPhoneNumber.setError("Enter a valid phone number");
                    }


                    else {

                        // From here on the button stays hidden for this attempt. Only the two
                        // payload-building catch blocks below show it again. After the request is
                        // sent, neither the success path nor the error path restores it.
                        collectionButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);


                        //Generating Transaction id
                        transactionId = "9" + new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date());
                        // The receipt number is "9", the ten digits of MMddHHmmss, agentId modulo
                        // 100 without padding, and then managedCustomerId. For example, agentId
                        // 1234 adds 34 and 1205 adds only 5, so the length varies with the agent.
                        transactionId += String.valueOf(Integer.parseInt(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId")) % 100);

                        try {
                            // If managedCustomerId is missing, the error is logged and the receipt
                            // number ends after the agent digits.
                            transactionId += customerDetails.getString("managedCustomerId");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Setting Data
                        final JSONObject jsonObject = new JSONObject();
                        // onDateSet always replaces this text with a yyyy-MM-dd date, so a match
                        // on "Expiry Date" is taken to mean no new end date was chosen. The other
                        // branch builds the same payload plus pre_end_date.
                        if (startDateView.getText().toString().equals("Expiry Date")) {
                            try {
                                jsonObject.put("transactionId", transactionId);
                                customerId = customerDetails.getString("customerId");
                                collectedAmount = collectAmount.getText().toString();
                                // Remaining due, computed with float subtraction. A total of 450
                                // and an entry of 300 give "150.0". An entry larger than the total
                                // gives a negative string, which is sent and stored as it stands.
                                dueAmount = String.valueOf(Float.parseFloat(customerDetails.getString("totalPayableAmount")) - Float.parseFloat(collectAmount.getText().toString()));
                                jsonObject.put("operator_id", SoldaZaDatabase.getPreference(getContext(), "operatorId"));
                                jsonObject.put("customerId", customerDetails.getString("customerId"));
                                jsonObject.put("collectedAmount", collectAmount.getText().toString());
                                jsonObject.put("phone", customerPhoneNumber.getText().toString());

                                // The selected label is mapped to the numeric code the endpoint
                                // receives. The check ignores case and must stay in step with the
                                // spinner labels above.
                                if (spinner.getSelectedItem().toString().equalsIgnoreCase("Cash")) {
                                    jsonObject.put("paymentMode", 1);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("Cheque")) {
                                    jsonObject.put("paymentMode", 2);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("UPI")) {
                                    jsonObject.put("paymentMode", 4);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("Card")) {
                                    jsonObject.put("paymentMode", 5);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("Net Banking")) {
                                    jsonObject.put("paymentMode", 8);
                                }

                                // The current device time is formatted with milliseconds and a
                                // literal Z appended. Locale.US keeps the digits ASCII.
                                jsonObject.put("collectionTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
                                jsonObject.put("agentID", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));
                                // totalPayableAmount in the payload is what remains after this
                                // payment, not the bill total. It carries the same value as
                                // dueAmount.
                                jsonObject.put("totalPayableAmount", String.valueOf(Float.parseFloat(customerDetails.getString("totalPayableAmount")) - Float.parseFloat(collectAmount.getText().toString())));


                                // When the stored month differs from the current one, base and tax
                                // are added to amountCollected along with the entry, and monthId
                                // becomes the current month. For example, 0 + 300 + 54 + 200 posts
                                // 554.0. When the months match, only the entry is added: 354 + 100
                                // gives 454.0, and the stored monthId is kept.
                                if (Integer.parseInt(customerDetails.getString("monthId")) % 12 != month % 12) {
                                    jsonObject.put("amountCollected", String.valueOf(Float.parseFloat(customerDetails.getString("amountCollected")) + Float.parseFloat(customerDetails.getString("baseBillAmount")) + Float.parseFloat(customerDetails.getString("taxBillAmount")) + Float.parseFloat(collectAmount.getText().toString())));
                                    jsonObject.put("monthId", month == 0 ? String.valueOf(12) : String.valueOf(month));
                                } else {
                                    jsonObject.put("amountCollected", String.valueOf(Float.parseFloat(customerDetails.getString("amountCollected")) + Float.parseFloat(collectAmount.getText().toString())));
                                    jsonObject.put("monthId", customerDetails.getString("monthId"));
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                // Any failure while building the payload shows a retry dialog,
                                // restores the button, hides the progress bar and returns before
                                // anything is sent.
                                new AlertDialog.Builder(activityContext).setMessage("Error.. Please Try Again!!!!").setCancelable(false).setNegativeButton("Yes", null).show();
                                collectionButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                return;
                            }
                        } else {
                            try {
                                jsonObject.put("transactionId", transactionId);
                                customerId = customerDetails.getString("customerId");
                                collectedAmount = collectAmount.getText().toString();
                                dueAmount = String.valueOf(Float.parseFloat(customerDetails.getString("totalPayableAmount")) - Float.parseFloat(collectAmount.getText().toString()));

                                // Sends the picked date exactly as shown, in yyyy-MM-dd form.
                                // Apart from this key, the payload matches the no-date branch
                                // above.
                                jsonObject.put("pre_end_date", startDateView.getText().toString());
                                jsonObject.put("customerId", customerDetails.getString("customerId"));
                                jsonObject.put("operator_id", SoldaZaDatabase.getPreference(getContext(), "operatorId"));
                                jsonObject.put("collectedAmount", collectAmount.getText().toString());
                                jsonObject.put("phone", customerPhoneNumber.getText().toString());

                                if (spinner.getSelectedItem().toString().equalsIgnoreCase("Cash")) {
                                    jsonObject.put("paymentMode", 1);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("Cheque")) {
                                    jsonObject.put("paymentMode", 2);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("UPI")) {
                                    jsonObject.put("paymentMode", 4);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("Card")) {
                                    jsonObject.put("paymentMode", 5);
                                } else if (spinner.getSelectedItem().toString().equalsIgnoreCase("Net Banking")) {
                                    jsonObject.put("paymentMode", 8);
                                }

                                jsonObject.put("collectionTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
                                jsonObject.put("agentID", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentId"));
                                jsonObject.put("totalPayableAmount", String.valueOf(Float.parseFloat(customerDetails.getString("totalPayableAmount")) - Float.parseFloat(collectAmount.getText().toString())));


                                if (Integer.parseInt(customerDetails.getString("monthId")) % 12 != month % 12) {
                                    jsonObject.put("amountCollected", String.valueOf(Float.parseFloat(customerDetails.getString("amountCollected")) + Float.parseFloat(customerDetails.getString("baseBillAmount")) + Float.parseFloat(customerDetails.getString("taxBillAmount")) + Float.parseFloat(collectAmount.getText().toString())));
                                    jsonObject.put("monthId", month == 0 ? String.valueOf(12) : String.valueOf(month));
                                } else {
                                    jsonObject.put("amountCollected", String.valueOf(Float.parseFloat(customerDetails.getString("amountCollected")) + Float.parseFloat(collectAmount.getText().toString())));
                                    jsonObject.put("monthId", customerDetails.getString("monthId"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                new AlertDialog.Builder(activityContext).setMessage("Error.. Please Try Again!!!!").setCancelable(false).setNegativeButton("Yes", null).show();
                                collectionButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                return;
                            }
                        }

                        try {
                            Log.i("Payment fetch", jsonObject.toString());
                            // These writes happen before the request is sent, so customerDetails
                            // holds the new totals even if the server later rejects the payment.
                            // amountCollected here is the single entry, not the running sum posted
                            // above. endDate becomes the string "null" when no date was picked.
                            if (startDateView.getText().toString().equals("Expiry Date")) {
                                customerDetails.put("totalPayableAmount", jsonObject.getString("totalPayableAmount"));
                                customerDetails.put("amountCollected", collectedAmount);
                                customerDetails.put("endDate", "null");
                            } else {
                                customerDetails.put("totalPayableAmount", jsonObject.getString("totalPayableAmount"));
                                customerDetails.put("amountCollected", collectedAmount);
                                customerDetails.put("endDate", startDateView.getText().toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Built before the network check, so the success dialog text is ready
                            // once the reply arrives.
                            receivedMessage = String.format(Locale.US, "Amount Received : ₹ %.2f", Float.parseFloat(collectAmount.getText().toString()));

                            try{
                                Log.i("lisy","lit");}
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            // The network is checked at the moment of the tap. Without it, an
                            // error dialog appears and MainActivity.showMainView runs, and no
                            // request is made.
                            if (MainActivity.isNetworkAvailable(getContext()))
                            {

                                File cacheDirectory = Objects.requireNonNull(getContext()).getCacheDir();
                                DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDirectory, 0);
                                BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
                                RequestQueue requestQueue = new RequestQueue(diskBasedCache, basicNetwork);
                                requestQueue.start();
                                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                                try {
                                    progressBar.setVisibility(View.VISIBLE);

                                    String collectionURL = "https://api.billapp.example/prod/billapp-appupsyncmodified";
                                    // Posts the payload to the collection endpoint. The listener
                                    // runs on the main thread, so it can show dialogs directly.
                                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, collectionURL, jsonObject, new Response.Listener<JSONObject>() {
                                        @Override
                                        public synchronized void onResponse(JSONObject response) {
                                            try {

                                                // A reply whose p_out_mssg is this duplication text
                                                // is treated as a repeat of a recent collection. It
                                                // only shows a warning, with no local update,
                                                // receipt or SMS.
                                                if ((response.getString("p_out_mssg").equalsIgnoreCase("Record duplication prevention(59 seconds)"))) {
                                                    new AlertDialog.Builder(activityContext)
                                                            .setTitle("Error")
                                                            .setMessage("You have successfully collected just few minutes back. Please wait for 5 minutes in case you want to do one more transaction for the same customer")
                                                            .setCancelable(false)
                                                            .setNegativeButton("Yes", null).show();


                                                } else {

                                                    // Runs for every reply that isn't a duplicate,
                                                    // before result is checked, so the dashboard gets
                                                    // the updated customerDetails even when the
                                                    // transaction then fails.
                                                    DashboardFragment.replaceCustomerWithEndDate(customerDetails);

                                                    // p_out_mssg of a non-duplicate reply serves as the
                                                    // invoice number printed on the receipt, separate
                                                    // from the locally built transactionId.
                                                    final String tranid = response.getString("p_out_mssg");
                                                    Log.i("Payment ID", response.toString());
                                                    if (response.getString("result").equalsIgnoreCase("SUCCESS")) {

                                                        JSONObject jsonObjectEnd = new JSONObject();

                                                        // The local row is updated with this collection.
                                                        // lastCollectedAmount takes customerDetails'
                                                        // amountCollected, which was set above to the amount
                                                        // just entered.
                                                        jsonObjectEnd.put("customerId", customerId);
                                                        jsonObjectEnd.put("amountCollected", collectedAmount);
                                                        jsonObjectEnd.put("totalPayableAmount", dueAmount);
                                                        jsonObjectEnd.put("lastCollectedAmount", customerDetails.getString("amountCollected"));

                                                        if (startDateView.getText().toString().equals("Expiry Date")) {
                                                            jsonObjectEnd.put("endDate", startDateView.getText().toString());
                                                        } else {

                                                            // The picked yyyy-MM-dd text is stored as
                                                            // dd-MM-yyyy, the same pattern the end-date display
                                                            // parses when the screen next loads from the local
                                                            // table.
                                                            Date date1 = new SimpleDateFormat("yyyy-MM-dd").parse(startDateView.getText().toString());

                                                            jsonObjectEnd.put("endDate", new SimpleDateFormat("dd-MM-yyyy").format(date1));

                                                        }

                                                        Log.i("sqlite:", jsonObjectEnd.toString());
                                                        SoldaZaDatabase db = new SoldaZaDatabase(getContext());
                                                        db.openDatabase();
                                                        db.updateCustomerPayment(jsonObjectEnd);
                                                        db.close();


                                                        // Shown before the receipt is built, so the agent
                                                        // sees the confirmation even if printing or the
                                                        // later requests fail.
                                                        new AlertDialog.Builder(activityContext)
                                                                .setMessage(receivedMessage)
                                                                .setTitle("Collection Status")
                                                                .setCancelable(false)
                                                                .setPositiveButton("Yes", null).show();

                                                        StringBuilder printDataBuilder = new StringBuilder();
                                                        printDataBuilder.append(MainActivity.centerText(SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName"), true));
                                                        printDataBuilder.append("\r\n");

                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "operatorAddressPreference"))) {
                                                            printDataBuilder.append(SoldaZaDatabase.getPreference(getContext(), "operatorAddress"));
                                                            printDataBuilder.append("\r\n");
                                                        }
                                                        for (int m = 0; m < 32; m++)
                                                            printDataBuilder.append("-");
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.centerText("Receipt", false));
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.centerText(new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.getDefault()).format(new Date()), false));
                                                        printDataBuilder.append("\r\n");
                                                        for (int m = 0; m < 32; m++)
                                                            printDataBuilder.append("-");
                                                        printDataBuilder.append("\r\n");
                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "invoice"))) {
                                                            printDataBuilder.append(MainActivity.wrapWithIndent("invoice : ", tranid));
                                                            printDataBuilder.append("\r\n");
                                                        }
                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "GSTINPreference"))) {
                                                            printDataBuilder.append(MainActivity.wrapWithIndent("GSTIN : ", SoldaZaDatabase.getPreference(getContext(), "operatorGSTIN")));
                                                            printDataBuilder.append("\r\n");
                                                        }
                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "endDatePreference"))) {

                                                            // When no new date was picked, the previously
                                                            // formatted end date is printed. That value is null
                                                            // if it never parsed. Otherwise the picked
                                                            // yyyy-MM-dd text is printed as it stands.
                                                            if (startDateView.getText().toString().equals("Expiry Date")) {

                                                                printDataBuilder.append(MainActivity.wrapWithIndent("EndDate : ", formattedEndDate));
                                                            } else
                                                                printDataBuilder.append(MainActivity.wrapWithIndent("EndDate : ", startDateView.getText().toString()));
                                                            printDataBuilder.append("\r\n");
                                                        }
                                                        // The receipt number is the locally generated
                                                        // transactionId. The invoice line above prints the
                                                        // server's p_out_mssg instead.
                                                        printDataBuilder.append(MainActivity.wrapWithIndent("Receipt No    : ", transactionId));
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.wrapWithIndent("Customer ID   : ", customerDetails.getString("managedCustomerId")));
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.wrapWithIndent("Customer Name : ", customerDetails.getString("customerName")));
                                                        printDataBuilder.append("\r\n");

                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "customerAddressPreference"))) {
                                                            printDataBuilder.append(MainActivity.wrapWithIndent("Address : ", customerDetails.getString("address")));
                                                            printDataBuilder.append("\r\n");
                                                        }

                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "setupBoxNumberPreference"))) {
                                                            printDataBuilder.append(MainActivity.wrapWithIndent("STB No. : ", customerDetails.getString("stbNumber")));
                                                            printDataBuilder.append("\r\n");
                                                        }

                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "viewingCardNumberPreference"))) {
                                                            printDataBuilder.append(MainActivity.wrapWithIndent("VC No. : ", customerDetails.getString("vcNumber")));
                                                            printDataBuilder.append("\r\n");
                                                        }

                                                        for (int m = 0; m < 32; m++)
                                                            printDataBuilder.append("-");
                                                        printDataBuilder.append("\r\n");

                                                        // Computed before the null checks below. If pending,
                                                        // base or tax holds "null" or another non-number,
                                                        // this throws and control reaches the outer catch.
                                                        // The local update and dialog have already happened,
                                                        // but no receipt, gateway request or SMS follows,
                                                        // and a retry dialog is shown.
                                                        float totalPayable = (Float.parseFloat(customerDetails.getString("previousPendingAmount")) + Float.parseFloat(customerDetails.getString("baseBillAmount")) + Float.parseFloat(customerDetails.getString("taxBillAmount")));

                                                        // Each optional amount line is printed only when its
                                                        // value is present, not the text "null" and not
                                                        // empty.
                                                        if (customerDetails.getString("previousPendingAmount") != null && (!TextUtils.equals(customerDetails.getString("previousPendingAmount"), "null")) && (!TextUtils.isEmpty(customerDetails.getString("previousPendingAmount")))) {
                                                            printDataBuilder.append(MainActivity.padRight("Pending Amount : ", String.format(Locale.getDefault(), "%.2f", Float.parseFloat(customerDetails.getString("previousPendingAmount")))));
                                                            printDataBuilder.append("\r\n");
                                                        }

                                                        if (customerDetails.getString("baseBillAmount") != null && (!TextUtils.equals(customerDetails.getString("baseBillAmount"), "null")) && (!TextUtils.isEmpty(customerDetails.getString("baseBillAmount")))) {
                                                            printDataBuilder.append(MainActivity.padRight("Base Amount : ", String.format(Locale.getDefault(), "%.2f", Float.parseFloat(customerDetails.getString("baseBillAmount")))));
                                                            printDataBuilder.append("\r\n");
                                                        }

                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "GSTPreference"))) {
                                                            float taxAmount = Float.parseFloat(customerDetails.getString("taxBillAmount"));
                                                            printDataBuilder.append(MainActivity.padRight("CGST : ", String.format(Locale.getDefault(), "%.2f", taxAmount / 2)));
                                                            printDataBuilder.append("\r\n");
                                                            printDataBuilder.append(MainActivity.padRight("SGST : ", String.format(Locale.getDefault(), "%.2f", taxAmount / 2)));
                                                            printDataBuilder.append("\r\n");

                                                        }

                                                        for (int m = 0; m < 32; m++)
                                                            printDataBuilder.append("-");
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.padRight("Total Payable : ", String.format(Locale.getDefault(), "%.2f", totalPayable)));
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.padRight("Amount Paid : ", String.format(Locale.getDefault(), "%.2f", Float.parseFloat(collectAmount.getText().toString()))));
                                                        printDataBuilder.append("\r\n");

                                                        // Due Amount is the difference computed when the
                                                        // payload was built, for example 150.0 printed as
                                                        // 150.00.
                                                        if ((dueAmount != null) && (!TextUtils.equals(dueAmount, "null")) && (!TextUtils.isEmpty(dueAmount))) {
                                                            for (int m = 0; m < 32; m++)
                                                                printDataBuilder.append("-");
                                                            printDataBuilder.append("\r\n");
                                                            printDataBuilder.append(MainActivity.padRight("Due Amount : ", String.format(Locale.getDefault(), "%.2f", Float.parseFloat(dueAmount))));
                                                            printDataBuilder.append("\r\n");
                                                        }
                                                        //lastPaidAmount
                                                        if (customerDetails.getString("lastCollectedAmount") != null && (!TextUtils.equals(customerDetails.getString("lastCollectedAmount"), "null")) && (!TextUtils.isEmpty(customerDetails.getString("lastCollectedAmount")))) {
                                                            for (int m = 0; m < 32; m++)
                                                                printDataBuilder.append("-");
                                                            printDataBuilder.append("\r\n");
                                                            printDataBuilder.append(MainActivity.padRight("Last Paid : ", String.format(Locale.getDefault(), "%.2f", Float.parseFloat(customerDetails.getString("lastCollectedAmount")))));
                                                            printDataBuilder.append("\r\n");
                                                        }
                                                        // The stored time must match the millisecond pattern
                                                        // with a literal Z. A value in any other shape
                                                        // throws here, and the receipt isn't printed.
                                                        if (!customerDetails.getString("lastCollectedTime").equals("null")) {
                                                            printDataBuilder.append(MainActivity.padRight("Paid At : ", new SimpleDateFormat("hh:mm aaa dd-MM-yyyy", Locale.US).format(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(customerDetails.getString("lastCollectedTime"))))));
                                                            printDataBuilder.append("\r\n");
                                                        }

                                                        for (int m = 0; m < 32; m++)
                                                            printDataBuilder.append("-");
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.wrapWithIndent("Collected By : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "agentName")));
                                                        printDataBuilder.append("\r\n");

                                                        if (Boolean.parseBoolean(SoldaZaDatabase.getPreference(getContext(), "supportNumberPreference"))) {
                                                            if (SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorSupportNumber").isEmpty()) {
                                                                printDataBuilder.append(MainActivity.wrapWithIndent("Agent Number : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "Phone")));
                                                            } else
                                                                printDataBuilder.append(MainActivity.wrapWithIndent("Support Number : ", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorSupportNumber")));
                                                            printDataBuilder.append("\r\n");

                                                        }

                                                        if (!SoldaZaDatabase.getPreference(getContext(), "customMessagePreference").isEmpty()) {
                                                            for (int m = 0; m < 32; m++)
                                                                printDataBuilder.append("-");
                                                            printDataBuilder.append("\r\n");
                                                            printDataBuilder.append(SoldaZaDatabase.getPreference(getContext(), "customMessagePreference"));
                                                            printDataBuilder.append("\r\n");
                                                        }

                                                        for (int m = 0; m < 32; m++)
                                                            printDataBuilder.append("-");
                                                        printDataBuilder.append("\r\n");
                                                        printDataBuilder.append(MainActivity.centerText("Thank You", false));
                                                        printDataBuilder.append("\r\n\r\n\r\n");

                                                        Log.i("Print", printDataBuilder.toString());
                                                        MainActivity.printerThread.print(printDataBuilder.toString());

                                                        // Gateway credentials are read from stored
                                                        // preferences and sent as the authentication body.
                                                        // They are never written to the log here.
                                                        final JSONObject params = new JSONObject();
                                                        params.put("gateway_name", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "gatewayName"));
                                                        params.put("merchant_id", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "merchantId"));
                                                        params.put("api_key", SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "apiKey"));

                                                        // Checked again because the connection can drop
                                                        // between the collection reply and this point.
                                                        // Without a network, the gateway chain is skipped
                                                        // silently.
                                                        if (MainActivity.isNetworkAvailable(Objects.requireNonNull(getContext())))
                                                        {
                                                            File cacheDirectory = getContext().getCacheDir();
                                                            DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDirectory, 0);
                                                            BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
                                                            final RequestQueue requestQueue = new RequestQueue(diskBasedCache, basicNetwork);
                                                            requestQueue.start();
                                                            // This queue carries both the authentication request
                                                            // and the payment request added from its response.
                                                            // It is handed to MainActivity.stopWhenIdle instead
                                                            // of getting a stop-on-finish listener like the
                                                            // other queues.
                                                            MainActivity.stopWhenIdle(requestQueue);
                                                            try {

                                                                String url = "https://api.billapp.example/prod/acmecableezybillgetauthentication";
                                                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                                                                    @Override
                                                                    public synchronized void onResponse(JSONObject response) {
                                                                        Log.i("Session_Response", response.optString("Status_msg"));
                                                                        try {
                                                                            // The payment request is sent only when Status_msg
                                                                            // equals "success", ignoring case. Any other status
                                                                            // ends the chain with nothing shown, apart from the
                                                                            // logged status.
                                                                            if (response.getString("Status_msg").equalsIgnoreCase("success")) {

                                                                                String session = response.getString("session_id");
                                                                                final JSONObject params2 = new JSONObject();
                                                                                params2.put("session_id", session);
                                                                                // The gateway identifies the customer by
                                                                                // agreement_no. It gets the raw amount text and the
                                                                                // same transactionId printed on the receipt.
                                                                                params2.put("customer_number", customerDetails.getString("agreement_no"));
                                                                                params2.put("amount", collectedAmount);
                                                                                params2.put("transaction_number", transactionId);

                                                                                // the session id is masked in the log
                                                                                Log.e("error", params2.toString().replace(session, "****"));

                                                                                String paymenturl = "https://api.billapp.example/prod/acmecableezybillprocesscustomerpayment";
                                                                                JsonObjectRequest paymentRequest = new JsonObjectRequest(Request.Method.POST, paymenturl, params2, new Response.Listener<JSONObject>() {
                                                                                    @Override
                                                                                    public void onResponse(JSONObject response) {
                                                                                        Log.i("Payment_Response", response.toString());
                                                                                        try {

                                                                                            // An error dialog appears only when the status isn't
                                                                                            // exactly "Customer Payment was success", ignoring
                                                                                            // case, and the fragment is still attached to an
                                                                                            // activity. A missing Status_msg key throws and is
                                                                                            // swallowed.
                                                                                            if (!response.getString("Status_msg").equalsIgnoreCase("Customer Payment was success") && getActivity() != null) {


                                                                                                new AlertDialog.Builder(getActivity())
                                                                                                        .setTitle("Error")
                                                                                                        .setMessage(response.getString("Status_msg"))
                                                                                                        .setCancelable(false)
                                                                                                        .setPositiveButton("Okay", new DismissDialogListener(this))
                                                                                                        .show();
                                                                                            }

                                                                                        } catch (Exception e) {
                                                                                        }

                                                                                    }
                                                                                }, new Response.ErrorListener() {

                                                                                    @Override
                                                                                    public void onErrorResponse(VolleyError error) {
                                                                                        VolleyLog.e("Error (Customer ACME API) : ", error.getMessage());
                                                                                        // The toast is shown only while the fragment is
                                                                                        // attached, because this response can arrive after
                                                                                        // the user has left the screen.
                                                                                        if (getActivity() != null) {
                                                                                            Toast.makeText(getActivity(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                                requestQueue.add(paymentRequest);
                                                                            }
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                    }
                                                                }, new Response.ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError error) {
                                                                        VolleyLog.e("Error (Edit Customer API) : ", error.getMessage());
                                                                        // Same attachment check for a failed authentication
                                                                        // request. In that case the payment request is never
                                                                        // queued.
                                                                        if (getActivity() != null) {
                                                                            Toast.makeText(getActivity(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                                                        }
                                                                    }
                                                                });
                                                                requestQueue.add(jsonObjectRequest);


                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                // If building or adding the request throws, the
                                                                // queue is stopped here so its threads don't stay
                                                                // running.
                                                                requestQueue.stop();
                                                            }
                                                        }



                                                        try {


                                                            // The SMS is sent only when operatorSendSMS is "Y",
                                                            // ignoring case. Any other value, including empty,
                                                            // skips the whole block.
                                                            if (SoldaZaDatabase.getPreference(activityContext, "operatorSendSMS").equalsIgnoreCase("Y"))
                                                            {

                                                                File cacheDirectory = Objects.requireNonNull(getActivity()).getApplicationContext().getCacheDir();
                                                                DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDirectory, 0);
                                                                BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());

                                                                Handler handler = new Handler(Looper.getMainLooper());
                                                                ExecutorDelivery delivery = new ExecutorDelivery(handler);

                                                                PriorityBlockingQueue cacheQueue = new PriorityBlockingQueue<>();
                                                                PriorityBlockingQueue networkQueue = new PriorityBlockingQueue<>();

                                                                NetworkDispatcher[] networkDispatchers = new NetworkDispatcher[4];
                                                                for (NetworkDispatcher networkDispatcher : networkDispatchers) {
                                                                    if (networkDispatcher != null) {
                                                                        networkDispatcher.quit();
                                                                    }
                                                                }

                                                                CacheDispatcher cacheDispatcher = new CacheDispatcher(cacheQueue, networkQueue, diskBasedCache, delivery);
                                                                cacheDispatcher.start();

                                                                for (int i = 0; i < networkDispatchers.length; i++) {
                                                                    networkDispatchers[i] = new NetworkDispatcher(networkQueue, basicNetwork, diskBasedCache, delivery);
                                                                    networkDispatchers[i].start();
                                                                }
                                                                cacheDispatcher.quit();
                                                                for (NetworkDispatcher networkDispatcher : networkDispatchers) {
                                                                    networkDispatcher.quit();
                                                                }
                                                                Log.i("SHARED ", SoldaZaDatabase.getPreference(activityContext, "operatorSendSMS"));


                                                                    final JSONObject params2 = new JSONObject();
                                                                    JSONArray smsCustomers = new JSONArray();
                                                                    JSONObject smsCustomer = new JSONObject();

                                                                    try {
                                                                    smsCustomer.put("tran_amount", collectAmount.getText().toString());
                                                                    smsCustomer.put("due_amnt", customerDetails.getString("totalPayableAmount"));
                                                                    smsCustomer.put("NAME", customerDetails.getString("customerName"));
                                                                    smsCustomer.put("mobile_number", customerPhoneNumber.getText().toString());
                                                                    smsCustomer.put("message_id", "2");
                                                                    smsCustomers.put(smsCustomer);
                                                                    Log.i("sms array ", String.valueOf(smsCustomers));
                                                                    params2.put("cust_details", smsCustomers);
                                                                    Log.i("data for sms", String.valueOf(params2));


                                                                    // The message uses the customer name from the object
                                                                    // passed in, the entered amount, the remaining due
                                                                    // and the operator name on a second line.
                                                                    String msg="Dear "+customer.getString("customerName")+" "
                                                                            + "Thanks for the payment of Rs." + collectAmount.getText().toString() +
                                                                            " Your outstanding balance is Rs." +dueAmount +"\n"+ SoldaZaDatabase.getPreference(Objects.requireNonNull(getContext()), "operatorName");

                                                                    // Mobile number and message are URL-encoded as
                                                                    // UTF-8, so spaces, the rupee amounts and the
                                                                    // newline survive in the query string of this GET
                                                                    // request.
                                                                    String smsUrl = "http://smshorizon.co.in/api/sendsms.php?user=acmecable&apikey=YOUR_SMS_API_KEY&mobile="+URLEncoder.encode(customerPhoneNumber.getText().toString(), "UTF-8")+"&message=" +URLEncoder.encode(msg, "UTF-8") + "&senderid=ACMECB&type=txt";

                                                                    AsyncHttpClient client = new AsyncHttpClient();
                                                                    client.get(smsUrl, new AsyncHttpResponseHandler() {
                                                                        @Override
                                                                        public void onRetry(int statusCode) {

                                                                        }

                                                                        @Override
                                                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                                            // Reports success only while the fragment is still
                                                                            // attached. Failures are ignored without any
                                                                            // message.
                                                                            if (PaymentCollectionFragment.this.getActivity() != null) {
                                                                                Toast.makeText(PaymentCollectionFragment.this.getActivity(), "success", Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable thrown) {
                                                                        }

                                                                        @Override
                                                                        public void onStart() {

                                                                        }
                                                                    });
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }


                                                                    }
                                                         } catch (Exception e)
                                                            {
                                                                // Any exception in the SMS setup, including a
                                                                // detached fragment, ends in this toast. getActivity
                                                                // may already be null by then.
                                                                Toast.makeText(getActivity(), "PleaseWait", Toast.LENGTH_LONG).show();
                                                            }

                                                    } else if (response.getString("p_out_mssg").equalsIgnoreCase("Record duplication prevention(59 seconds)")) {

                                                        new AlertDialog.Builder(activityContext)
                                                                .setTitle("Error")
                                                                .setMessage("You have successfully collected just few minutes back. Please wait for 5 minutes in case you want to do one more transaction for the same customer")
                                                                .setCancelable(false)
                                                                .setNegativeButton("Yes", null).show();

                                                    } else {

                                                        // Any reply whose result isn't SUCCESS shows a
                                                        // failure dialog. The customerDetails changes made
                                                        // before sending stay in place.
                                                        new AlertDialog.Builder(activityContext)
                                                                .setTitle("Transaction Status")
                                                                .setMessage("Your Transaction Failed")
                                                                .setCancelable(false)
                                                                .setNegativeButton("Yes", null).show();
                                                    }
                                                }
                                                // Runs after every reply handled above, including
                                                // duplicates and failures. The outer catch also
                                                // calls it.
                                                MainActivity.showMainView();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Reached when reading the reply or building the
                                                // receipt throws. A retry dialog is shown, even
                                                // though the server may already have recorded the
                                                // payment.
                                                new AlertDialog.Builder(activityContext).setMessage("Error.. Please Try Again!!!!").setCancelable(false).setNegativeButton("Yes", null).show();
                                                MainActivity.showMainView();


                                            }

                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            VolleyLog.e("Error (data API) : ", error.getMessage());

                                            // A network or HTTP failure shows both a toast and a
                                            // dialog, then returns to the main view. No local
                                            // update is made.
                                            Toast.makeText(getContext(), "Request couldn't be processed. Please try after some time.", Toast.LENGTH_LONG).show();
                                            error.printStackTrace();
                                            new AlertDialog.Builder(getContext())
                                                    .setTitle("Transaction Status")
                                                    .setMessage("Your Recent Transaction Failed")
                                                    .setCancelable(false)
                                                    .setNegativeButton("Yes", null).show();
                                            MainActivity.showMainView();
                                        }
                                    });
                                    // Queued after both listeners are attached. The queue stops
                                    // itself once this one request finishes.
                                    requestQueue.add(jsonRequest);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } else {
                                // Reached when the network dropped after the screen opened. No
                                // request is made, and the button stays hidden until the view is
                                // built again.
                                new AlertDialog.Builder(activityContext).setMessage("Please Check Your Internet Connection").setTitle("Error")
                                        .setCancelable(false).setPositiveButton("Yes", null).show();
                                MainActivity.showMainView();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

        }

        catch (Exception e) {
            // Catches any failure during setup. The toast is itself wrapped in a try because
            // getContext may be null when this runs.
            try {
                e.printStackTrace();
                Toast.makeText(getContext(), "Try Again....", Toast.LENGTH_LONG).show();
            } catch (Exception e1) {

            }
        }

        // Returned even after a setup failure, so the screen shows whatever was filled before the
        // exception.
        return view;
    }
}
