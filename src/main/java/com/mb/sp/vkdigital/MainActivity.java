package com.mb.sp.vkdigital;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.soldaza.data.SoldaZaDatabase;
import app.customer.view.ComplaintsFragment;
import app.customer.view.EditCustomerFragment;
import app.customer.view.ExpiryReportFragment;
import app.customer.view.ModifyPacksFragment;
import app.customer.view.PaymentCollectionFragment;
import app.customer.view.SetupBoxFragment;
import app.customer.view.StbDetailsFragment;
import app.customer.view.TransactionHistoryFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.RequestQueue;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Read from stored preferences in onCreate; connectPrinter calls isEmpty on it, so it must be
     * set before any print or connect.
     */
    public static String printerMacAddress;

    /**
     * Read by every PrinterThread method without a null check, so it must be assigned in onCreate
     * before any of them runs.
     */
    public static BluetoothAdapter bluetoothAdapter;

    @SuppressLint("StaticFieldLeak")
    public static BottomNavigationView bottomNavigation;

    /**
     * showCustomerView and showMainView toggle these two containers in opposite ways, and
     * onBackPressed reads their visibility to tell which view is showing.
     */
    public static FrameLayout defaultFragmentContainer, customerFragmentContainer;

    /**
     * One instance for the whole process; its monitor is the lock that guards device, socket and
     * outputStream.
     */
    public static PrinterThread printerThread = new PrinterThread();

    /**
     * This class contains methods which handle the work related to printer
     */
    public static class PrinterThread extends Thread {

        /**
         * The device last looked up by connect.
         */
        public BluetoothDevice device;

        public OutputStream outputStream;

        /**
         * The RFCOMM socket to the printer; each connect closes it and replaces it with a new one.
         */
        public BluetoothSocket socket;

        /**
         * Returns the devices bonded with the default adapter, whether or not they are in range.
         */
        public synchronized Set<BluetoothDevice> getPairedDevices() {
            return bluetoothAdapter.getBondedDevices();
        }

        /**
         * On IOException the socket is closed. outputStream is assigned only after a
         * successful connect, so a failed first attempt leaves it null.
         */
        public synchronized void connect(String printerMACAddress) {
            // getRemoteDevice needs a well-formed hardware address; connectPrinter passes only
            // non-empty stored addresses.
            this.device = bluetoothAdapter.getRemoteDevice(printerMACAddress);

            // A previous connection is closed first, so its socket is not left open.
            closeSocket();
            socket = null;

            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));

                // A newly created socket is not connected yet, so this branch runs whenever
                // creation returned a socket.
                if (socket != null && !socket.isConnected()) {
                    // Blocks until the printer accepts the connection or fails with an
                    // IOException. The toast after it therefore appears only once the link is up.
                    socket.connect();

                    showToast("Connecting to printer");

                    // Assigned last, so a non-null outputStream means the connect succeeded.
                    outputStream = socket.getOutputStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeSocket();
            }
        }

        /**
         * Closes the current socket, if any, and forgets its stream, so the next print connects
         * again.
         */
        public synchronized void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }

        /**
         * run is empty, so the thread started in onCreate ends at once. The other methods run on
         * whichever thread calls them, and the instance's monitor serves as the lock for printer
         * state.
         */
        @Override
        public synchronized void run() {
        }

        /**
         * Starts an asynchronous scan for nearby devices; cancelDiscovery stops it.
         */
        public synchronized void startDiscovery() {
            bluetoothAdapter.startDiscovery();
        }

        /**
         * Holds printerThread's lock and then, through connectPrinter, the MainActivity class
         * lock. If no address is stored or the connect fails, outputStream stays null and nothing
         * is written, with no toast.
         */
        public synchronized void print(String labelText) {
            try {
                // Try to connect first if there is no open stream to the printer
                if (outputStream == null) {
                    connectPrinter();
                }

                if (outputStream != null) {
                    showToast("Printing...");

                    // getBytes uses the platform default charset, UTF-8 on Android, so characters
                    // outside ASCII turn into several bytes each.
                    outputStream.write(labelText.getBytes());

                    outputStream.flush();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // The printer is gone: the dead stream is dropped so the next print reconnects.
                closeSocket();
                showToast("Printing failed");
            }
        }

        /**
         * Cancels only when a scan is actually running.
         */
        public synchronized void cancelDiscovery() {
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();
        }
    }

    /*
        Wraps a text with indent.
     */
    public static String wrapWithIndent(String indent, String input) {
        // Each row holds 32 minus indent.length() characters. The first row starts with the indent
        // itself, and each later row starts with CRLF and one space per indent character. Example:
        // indent of 2 spaces and 40 characters of input; rows hold 30, so the result is two
        // spaces, 30 characters, CRLF, two spaces and the last 10 characters. Empty input returns
        // only the indent.
        StringBuilder wrappedLabelText = new StringBuilder();

        wrappedLabelText.append(indent.toCharArray());

        char[] labelTextCharArray = input.toCharArray();

        int i = 0;

        do {
            int j = 0;

            while (j < (32 - indent.length())) {
                if (i < input.length()) {
                    wrappedLabelText.append(labelTextCharArray[i]);
                }

                // i keeps counting past the end of the input within a row, so after the last
                // partial row it reaches input.length() or more and the outer loop stops.
                ++i;

                ++j;
            }

            if (i < input.length()) {
                wrappedLabelText.append("\r\n");

                for (int k = 0; k < indent.length(); k++) {
                    wrappedLabelText.append(" ");
                }
            }
        } while (i < input.length());

        return wrappedLabelText.toString();
    }

    /*
        Centers text and converts it to UPPERCASE if toUpperCase is true.
     */
    public static String centerText(String text, boolean toUpperCase) {
        // Builds a 32-character line. There are (32 - L) / 2 spaces before the text, rounded down,
        // and the rest after it, where L is the text length. Example: "TOTAL" (L = 5) gets 13
        // spaces, the text, then 14 spaces, so an odd leftover goes to the right. Text longer than
        // 32 makes the start index negative, so the text is appended once at i = 0 and returned
        // without padding.
        StringBuilder spaces = new StringBuilder();

        int i = 0;

        while (i <= 32) {
            if ((i >= (32 - text.length()) / 2)          // If it is time to add text
                    && (i <= (((32 - text.length()) / 2) + text.length()))) {
                spaces.append(text.toCharArray());

                // Jumps i past the text; the ++i below then moves it beyond the text's end, so the
                // remaining positions get spaces.
                i += text.length();
            } else
                spaces.append(" ");

            ++i;
        }

        text = spaces.toString();

        // Upper-casing runs after padding, on the whole line, so only the text itself changes.
        if (toUpperCase)
            text = text.toUpperCase();

        return text;
    }

    /*
        Padds 2 strings along the given line
     */
    public static String padRight(String caption, String text) {
        // Puts caption at the left and text at the right of a 32-character line. Example: "Amount"
        // and "150.00" (6 + 6) get 20 spaces between them. When the two lengths add up to 32 or
        // more, the loop adds no spaces and the strings are joined directly.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(caption.toCharArray());

        for (int i = 0; i < (32 - (caption.length() + text.length())); i++) {
            stringBuilder.append(" ");
        }

        stringBuilder.append(text.toCharArray());

        return stringBuilder.toString();
    }

    public static synchronized void showToast(String message) {
        // Relies on appContext, which is set in onCreate. Posted to the main thread, since the
        // printer's connect may call this from its own thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Gives the same answer as LoginActivity.isNetworkAvailable, with the same three false cases.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;

        /*
                Check if the device is connected to the Internet or not
             */
        if (connectivityManager != null)
            networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Stops the queue once no request is left in it, so a reply may first add a follow-up request
     * to the same queue.
     */
    public static void stopWhenIdle(final RequestQueue requestQueue) {
        // Starts at zero, so this must be attached before the first request is added. A request
        // queued earlier is never counted, and its finish would push the count below zero so it
        // never returns to zero. Example: two requests queued (2), one finishes (1), its reply
        // adds another (2), both finish (0), and the queue stops.
        final AtomicInteger pendingRequests = new AtomicInteger();
        requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                pendingRequests.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED
                    && pendingRequests.decrementAndGet() == 0) {
                requestQueue.stop();
            }
        });
    }

    /**
     * Switches to the full-screen customer area by hiding the bottom bar and the default
     * container.
     */
    public static void showCustomerView() {
        bottomNavigation.setVisibility(View.GONE);

        defaultFragmentContainer.setVisibility(View.GONE);

        customerFragmentContainer.setVisibility(View.VISIBLE);

        /*
                Remove the already existing fragment
        */
        if (customerFragmentContainer.getChildCount() > 1) {
            // Removes one view per call, the oldest at index 0, so a container with three child
            // views keeps two.
            customerFragmentContainer.removeViewAt(0);
        }
    }

    /**
     * Only flips visibility; views left in the customer container stay there, hidden.
     */
    public static void showMainView() {
        bottomNavigation.setVisibility(View.VISIBLE);

        defaultFragmentContainer.setVisibility(View.VISIBLE);

        customerFragmentContainer.setVisibility(View.GONE);
    }

    /**
     * Locks the MainActivity class, then printerThread inside connect. print and the thread
     * started in onCreate already hold printerThread when they call this, so both take the two
     * locks in the same order.
     */
    public static synchronized void connectPrinter() {
        if (!printerMacAddress.isEmpty()) {
            printerThread.connect(printerMacAddress);
        }
    }

    /**
     * The branches are tested in order and the first visible tagged fragment wins. Detail pages
     * open a payment page for the same customer, the list-style pages return to the main view, and
     * anything else asks before exiting. Exceptions from any branch, such as a removeViewAt with
     * no child left or a failed cast, land in the catch below and leave the screen as it was.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager manager = getSupportFragmentManager();

            // This visibility pattern is the one showMainView sets, so the main view is on screen.
            if (bottomNavigation.getVisibility() == View.VISIBLE
                    && defaultFragmentContainer.getVisibility() == View.VISIBLE
                    && customerFragmentContainer.getVisibility() == View.GONE) {
                /*
                   If the main view is showing, show the application exit dialog.
                */

                new AlertDialog.Builder(this)

                        .setMessage("Do you want to exit ? ")

                        .setCancelable(false)

                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getApplicationContext(), "The application is closing...", Toast.LENGTH_SHORT).show();

                                finish();
                            }

                        })

                        .setNegativeButton("No", null)

                        .show();
            } else if ((manager.findFragmentByTag("barcode") != null) && !Objects.requireNonNull(manager.findFragmentByTag("barcode")).isHidden()) {
                /*
                    If the barcode page is showing, go back to the main view
                */

                showMainView();

                // The first removal runs whenever this branch is taken; the second runs only if
                // more than one child view is still left. Example: with three child views both
                // run, leaving one. These calls remove views only, not the fragments from the
                // FragmentManager.
                customerFragmentContainer.removeViewAt(0);

                if (customerFragmentContainer.getChildCount() > 1) {
                    customerFragmentContainer.removeViewAt(0);
                }
            } else if ((manager.findFragmentByTag("TransactionHistoryPage") != null) && !Objects.requireNonNull(manager.findFragmentByTag("TransactionHistoryPage")).isHidden()) {
                // The cast must match the fragment class behind this tag; a mismatch throws and is
                // caught below.
                JSONObject customer = Objects.requireNonNull((TransactionHistoryFragment) manager.findFragmentByTag("TransactionHistoryPage")).customerJson;

                PaymentCollectionFragment paymentCollectionFragment = new PaymentCollectionFragment(customer);

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                // add, not replace, so the detail fragment stays in the FragmentManager under its
                // tag. No back-stack entry is made.
                fragmentTransaction.add(R.id.main_activity_customer_fragment, paymentCollectionFragment, "PaymentCollectionPage");

                fragmentTransaction.commit();
            } else if ((manager.findFragmentByTag("check_stb") != null) && !Objects.requireNonNull(manager.findFragmentByTag("check_stb")).isHidden()) {
                JSONObject customer = Objects.requireNonNull((StbDetailsFragment) manager.findFragmentByTag("check_stb")).customerJson;

                PaymentCollectionFragment paymentCollectionFragment = new PaymentCollectionFragment(customer);

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                fragmentTransaction.add(R.id.main_activity_customer_fragment, paymentCollectionFragment, "PaymentCollectionPage");

                fragmentTransaction.commit();
            } else if ((manager.findFragmentByTag("stb") != null) && !Objects.requireNonNull(manager.findFragmentByTag("stb")).isHidden()) {
                JSONObject customer = Objects.requireNonNull((SetupBoxFragment) manager.findFragmentByTag("stb")).customer;

                PaymentCollectionFragment paymentCollectionFragment = new PaymentCollectionFragment(customer);

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                fragmentTransaction.add(R.id.main_activity_customer_fragment, paymentCollectionFragment, "PaymentCollectionPage");

                fragmentTransaction.commit();
            } else if ((manager.findFragmentByTag("ComplaintsPage") != null) && !Objects.requireNonNull(manager.findFragmentByTag("ComplaintsPage")).isHidden()) {
                JSONObject customer = Objects.requireNonNull((ComplaintsFragment) manager.findFragmentByTag("ComplaintsPage")).customer;

                PaymentCollectionFragment paymentCollectionFragment = new PaymentCollectionFragment(customer);

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                fragmentTransaction.add(R.id.main_activity_customer_fragment, paymentCollectionFragment, "PaymentCollectionPage");

                fragmentTransaction.commit();
            } else if ((manager.findFragmentByTag("ModifyPacksPage") != null) && !Objects.requireNonNull(manager.findFragmentByTag("ModifyPacksPage")).isHidden()) {
                JSONObject customer = Objects.requireNonNull((ModifyPacksFragment) manager.findFragmentByTag("ModifyPacksPage")).customerDetails;

                PaymentCollectionFragment paymentCollectionFragment = new PaymentCollectionFragment(customer);

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                fragmentTransaction.add(R.id.main_activity_customer_fragment, paymentCollectionFragment, "PaymentCollectionPage");

                fragmentTransaction.commit();
            } else if ((manager.findFragmentByTag("edit customer") != null) && !Objects.requireNonNull(manager.findFragmentByTag("edit customer")).isHidden()) {
                JSONObject customer = Objects.requireNonNull((EditCustomerFragment) manager.findFragmentByTag("edit customer")).customer;

                PaymentCollectionFragment paymentCollectionFragment = new PaymentCollectionFragment(customer);

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                fragmentTransaction.add(R.id.main_activity_customer_fragment, paymentCollectionFragment, "PaymentCollectionPage");

                fragmentTransaction.commit();
            } else if ((manager.findFragmentByTag("single_expr") != null) && !Objects.requireNonNull(manager.findFragmentByTag("single_expr")).isHidden()) {

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                // Opens the expiry report without customer data, under the same tag the payment
                // pages use.
                fragmentTransaction.add(R.id.main_activity_customer_fragment, new ExpiryReportFragment(), "PaymentCollectionPage");

                fragmentTransaction.commit();
            } else if ((manager.findFragmentByTag("PaymentCollectionPage") != null) && !Objects.requireNonNull(manager.findFragmentByTag("PaymentCollectionPage")).isHidden()) {
                /*
                   If the payment collection page is showing, go back to the main view
                */
                showMainView();
            } else if ((manager.findFragmentByTag("AddCustomer") != null) && !Objects.requireNonNull(manager.findFragmentByTag("AddCustomer")).isHidden()) {
                showMainView();

                // Same double removal as the barcode branch.
                customerFragmentContainer.removeViewAt(0);

                if (customerFragmentContainer.getChildCount() > 1) {
                    customerFragmentContainer.removeViewAt(0);
                }
            } else if ((manager.findFragmentByTag("comp_list") != null) && !Objects.requireNonNull(manager.findFragmentByTag("comp_list")).isHidden()) {
                showMainView();

                customerFragmentContainer.removeViewAt(0);

                if (customerFragmentContainer.getChildCount() > 1) {
                    customerFragmentContainer.removeViewAt(0);
                }
            } else if ((manager.findFragmentByTag("Reports") != null) && !Objects.requireNonNull(manager.findFragmentByTag("Reports")).isHidden()) {
                showMainView();

                customerFragmentContainer.removeViewAt(0);

                if (customerFragmentContainer.getChildCount() > 1) {
                    customerFragmentContainer.removeViewAt(0);
                }

            } else {
                /*
                   Otherwise, ask before exiting
                */

                new AlertDialog.Builder(this)
                        .setMessage("Do you want to exit ? ")

                        .setCancelable(false)

                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getApplicationContext(), "The application is closing...", Toast.LENGTH_SHORT).show();

                                finish();
                            }

                        })

                        .setNegativeButton("No", null)

                        .show();
            }

        } catch (Exception e) {
            // Reached by any exception thrown in the branches above; the current screen is kept.
            Toast.makeText(getApplicationContext(), "Error Try Again!...M1", Toast.LENGTH_LONG).show();

            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Set before the printer thread is touched, since a connect may post a toast through
        // showToast.
        appContext = getApplicationContext();

        // Must come before the connect thread starts, because connectPrinter reads this address.
        printerMacAddress = SoldaZaDatabase.getPreference(getApplicationContext(), "printerMACAddress");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A Thread can be started only once, and start on a finished thread throws. When onCreate
        // runs again in the same process, the thread has already ended, since run is empty. The
        // else branch then calls run directly, which does nothing.
        if (printerThread.getState().equals(Thread.State.NEW)) {
            printerThread.start();
        } else
            printerThread.run();

        // Needs printerMacAddress and bluetoothAdapter, which are set just above. The connect
        // blocks until the printer answers, so it runs on its own thread; it takes the printer's
        // lock before connectPrinter's, in the same order as print.
        new Thread(() -> {
            synchronized (printerThread) {
                connectPrinter();
            }
        }).start();

        // The three views are assigned only after the connect thread starts; that thread reads
        // only appContext and the printer fields.
        bottomNavigation = findViewById(R.id.bottom_navigation_bar);

        defaultFragmentContainer = findViewById(R.id.main_activity_default_fragment);

        customerFragmentContainer = findViewById(R.id.main_activity_customer_fragment);

        NavController navController = Navigation.findNavController(this, R.id.navigation_host_fragment);

        if (navController == null) {
            throw new IllegalStateException("Activity " + this + " does not have a NavController set on 2131296539");
        }

        // A tap on a bottom-bar item navigates to the destination whose id matches the item's menu
        // id, and the bar follows the current destination.
        NavigationUI.setupWithNavController(bottomNavigation, navController);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
