/*
 * Drives MainActivity under Robolectric after a sign-in and checks several behaviours: bottom-bar
 * navigation, the Home summary, Back handling and the Bluetooth printer connection. Helpers read
 * the visible page from the navigation host's primary fragment, switch tabs through the static
 * bottom bar and then idle the main looper, pair a printer on the shadow adapter, and read back
 * what the printer socket received. The tests share static state held on MainActivity:
 * printerThread, bottomNavigation and the fragment containers. Because of that, each test first
 * clears the printer connection. Asynchronous results are awaited with waitUntil rather than
 * assumed after a single looper idle.
 */
package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.openMain;
import static com.mb.sp.vkdigital.TestSupport.startMain;
import static com.mb.sp.vkdigital.TestSupport.text;
import static com.mb.sp.vkdigital.TestSupport.volleyThreads;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.customer.view.PaymentCollectionFragment;
import app.customer.view.TransactionHistoryFragment;
import app.soldaza.data.SoldaZaDatabase;

import com.mb.sp.vkdigital.mainPageUI.DashboardFragment;
import com.mb.sp.vkdigital.mainPageUI.HomeFragment;
import com.mb.sp.vkdigital.mainPageUI.ReportFragment;
import com.mb.sp.vkdigital.mainPageUI.SettingsFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MainActivity, Home and the printer: the main screen's jobs after a sign-in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * This is the hardware address used both to pair the shadow device and as the stored
     * printerMACAddress preference, so the address the activity reads matches the paired device.
     */
    static final String PRINTER = "00:11:22:AA:BB:CC";

    /**
     * One backend serves every test in the class. A test that stops it must restart it in a
     * finally block so that later tests still get responses.
     */
    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.paid();

    /** Each test is a new start of the app. */
    @Before
    public void newProcess() {
        // This runs before every test because printerThread is static on MainActivity and would
        // otherwise outlive the test that opened it.
        TestSupport.forgetPrinterConnection();
    }

    /**
     * The page shown is the nav host's primary navigation fragment. It is only set once navigation
     * has attached one, so callers read it after openMain or show has idled the looper.
     */
    static Fragment page(MainActivity main) {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Selecting the item on the static bar goes through the bar's own selection handling. Idling
     * the main looper then lets the navigation transaction commit before page() is read.
     */
    static void show(int item) {
        MainActivity.bottomNavigation.setSelectedItemId(item);
        ShadowLooper.idleMainLooper();
    }

    /** A paired Bluetooth printer on the device's adapter. */
    static BluetoothDevice pairPrinter(String address) {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(address);
        Shadows.shadowOf(printer).setName("Thermal Printer");
        HashSet<BluetoothDevice> paired = new HashSet<>();
        paired.add(printer);
        // Replacing the bonded set leaves this device as the only paired one, so no pairing left
        // from an earlier call survives.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        return printer;
    }

    /** What has reached the printer socket so far. */
    static String printed() throws Exception {
        // ShadowBluetoothSocket collects written bytes in a sink stream. This reads only what is
        // available now, so callers must first wait until the whole output has been written.
        InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(MainActivity.printerThread.socket)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int n = sink.read(bytes);
        // Math.max turns a -1 end-of-stream result into zero, giving an empty string instead of an
        // exception from the String constructor.
        return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8);
    }

    @Test
    public void opensOnHomeAndTheBottomBarSwitchesPages() {
        MainActivity main = openMain();
        assertTrue(page(main) instanceof HomeFragment);
        show(R.id.dashboardFragment);
        assertTrue(page(main) instanceof DashboardFragment);
        show(R.id.reportFragment);
        assertTrue(page(main) instanceof ReportFragment);
        show(R.id.settingsFragment);
        assertTrue(page(main) instanceof SettingsFragment);
        // The test ends by returning to Home, which shows the bar can go back to the start page as
        // well as move away from it.
        show(R.id.homeFragment);
        assertTrue(page(main) instanceof HomeFragment);
    }

    @Test
    public void connectsToTheStoredPrinterAtStartAndPrintsOnThatConnection() throws Exception {
        TestSupport.signIn();
        pairPrinter(PRINTER);
        // The address is saved before startMain, so the activity already finds it at creation and
        // connects without any print call.
        SoldaZaDatabase.savePreference(RuntimeEnvironment.getApplication(), "printerMACAddress", PRINTER);
        startMain();

        // outputStream becomes non-null only after the connect has finished, so it serves as the
        // signal that the start-up connection is ready.
        waitUntil(() -> MainActivity.printerThread.outputStream != null);
        assertTrue(MainActivity.printerThread.socket.isConnected());
        assertEquals(PRINTER, MainActivity.printerThread.device.getAddress());
        // The socket is kept to prove that print writes on the start-up connection instead of
        // opening a second one.
        Object socket = MainActivity.printerThread.socket;
        MainActivity.printerThread.print("Receipt\r\n");
        assertSame(socket, MainActivity.printerThread.socket);
        assertEquals("Receipt\r\n", printed());
    }

    @Test
    public void startDoesNotWaitForThePrinterToAnswer() throws Exception {
        TestSupport.signIn();
        // The socket is created before the activity starts so that its connect can be blocked. For
        // the block to matter, the app's connect must reach this same socket.
        BluetoothSocket socket = pairPrinter(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
        SoldaZaDatabase.savePreference(RuntimeEnvironment.getApplication(), "printerMACAddress", PRINTER);
        Shadows.shadowOf(socket).blockConnect();
        AtomicBoolean answered = new AtomicBoolean();
        // This thread releases the blocked connect after five seconds and sets answered just
        // before doing so. If startMain had waited for the printer, the check below would see
        // true.
        Thread printerAnswers = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            answered.set(true);
            Shadows.shadowOf(socket).unblockConnect();
        });
        printerAnswers.start();
        startMain();
        // startMain returned while the connect was still blocked, so opening the activity does not
        // wait for the printer.
        assertFalse(answered.get());
        // After the connect is released, the thread still completes the connection.
        waitUntil(() -> MainActivity.printerThread.outputStream != null);
    }

    @Test
    public void aPrintThatFailsDropsTheConnectionSoTheNextPrintConnectsAgain() throws Exception {
        TestSupport.signIn();
        pairPrinter(PRINTER);
        SoldaZaDatabase.savePreference(RuntimeEnvironment.getApplication(), "printerMACAddress", PRINTER);
        startMain();
        waitUntil(() -> MainActivity.printerThread.outputStream != null);
        BluetoothSocket first = MainActivity.printerThread.socket;
        // The printer is switched off: what is written no longer arrives.
        Shadows.shadowOf(first).getOutputStreamSink().close();
        // This write goes to a closed sink and fails. The test expects the failure to drop that
        // socket rather than keep it.
        MainActivity.printerThread.print("Receipt\r\n");
        // and on again, a new connection
        ShadowBluetoothDevice.reset();
        // With no usable connection left, this print must connect again before writing.
        MainActivity.printerThread.print("Receipt\r\n");
        assertNotSame(first, MainActivity.printerThread.socket);
        // printed() reads only the socket held now, so only the second receipt appears on it.
        assertEquals("Receipt\r\n", printed());
    }


    @Test
    public void homeStopsItsRequestThreadsOnceTheSummaryHasArrived() {
        MainActivity main = openMain();
        // Home fills the customer count from the summary response, so non-empty text means the
        // request has answered.
        waitUntil(() -> !text(page(main).getView(), R.id.tcust).isEmpty());
        // The count is taken after the first load, so threads from the initial request are already
        // part of the baseline.
        long before = volleyThreads();
        // Each of the three trips away and back shows Home again, and each showing makes a new
        // summary request, so any thread a request left running would pile up.
        for (int i = 0; i < 3; i++) {
            show(R.id.settingsFragment);
            show(R.id.homeFragment);
            waitUntil(() -> !text(page(main).getView(), R.id.tcust).isEmpty());
        }
        // The count must fall back to the baseline once the responses have arrived. A leftover
        // request queue per visit would keep it higher.
        waitUntil(() -> volleyThreads() <= before);
    }

    @Test
    public void homeShowsTheNamesAndTheAgentSummaryFromTheServer() throws Exception {
        MainActivity main = openMain();
        View home = page(main).getView();
        // Both the count and the timestamp come from the response, so waiting on both covers the
        // whole summary.
        waitUntil(() -> !text(home, R.id.tcust).isEmpty() && !text(home, R.id.time).isEmpty());

        assertEquals("Sunrise Cable Network", text(home, R.id.operatorNameTextView));
        assertEquals("Ramesh Patil", text(home, R.id.agentNameTextView));
        // What the agent has to collect, from the customers the sign-in downloaded for him.
        SoldaZaDatabase db = new SoldaZaDatabase(main);
        db.openDatabase();
        JSONArray customers = db.searchCustomers("All Areas", "", "managedCustomerId");
        db.close();
        double due = 0;
        int houses = 0;
        for (int i = 0; i < customers.length(); i++) {
            double payable = Double.parseDouble(customers.getJSONObject(i).getString("totalPayableAmount"));
            // Only positive payables count toward the amount due and the pending houses. For
            // example, payables of 300, 0 and -50 give a due of 300.00 and 1 house.
            due += payable > 0 ? payable : 0;
            houses += payable > 0 ? 1 : 0;
        }
        assertEquals(String.valueOf(customers.length()), text(home, R.id.tcust));
        // Locale.ENGLISH fixes the decimal separator as a dot, giving text such as "₹ 300.00".
        assertEquals(String.format(Locale.ENGLISH, "\u20b9 %.2f", due), text(home, R.id.collectionAmountPending));
        assertEquals(String.valueOf(houses), text(home, R.id.housesPendingCollection));
        // The seeded collections are all older than this month.
        assertEquals("\u20b9 0.00", text(home, R.id.collectionAmountCollected));
        assertEquals("0", text(home, R.id.housesCompletedCollection));
        // Only the shape of the time is checked, hh:mm AM/PM followed by dd-MM-yyyy, because the
        // value depends on when the test runs. The message argument prints the actual text on
        // failure.
        assertTrue(text(home, R.id.time), text(home, R.id.time).matches("\\d\\d:\\d\\d [AP]M \\d\\d-\\d\\d-\\d{4}"));
    }

    @Test
    public void homeShowsTheToastWhenTheSummaryRequestFails() {
        TestSupport.signIn();
        // Stopping the backend makes the summary request fail, which is the case under test.
        backend.stop();
        try {
            MainActivity main = startMain();
            waitUntil(() -> ShadowToast.showedToast("Request couldn't be processed. Please try after some time."));
            // The agent name is still shown after the failure.
            assertEquals("Ramesh Patil", text(page(main).getView(), R.id.agentNameTextView));
        } finally {
            // The backend is restarted in finally so a failed assertion cannot leave later tests
            // without it.
            backend.start();
        }
    }

    @Test
    public void backOnTheMainViewAsksBeforeExitingAndTheBarcodePageGoesBackToIt() {
        MainActivity main = openMain();
        // Back on the main view shows a confirmation dialog instead of finishing.
        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit ? ", Shadows.shadowOf(ask).getMessage().toString());
        // Choosing the negative answer keeps the activity running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());

        // The barcode page goes back to the main view and takes its view away.
        show(R.id.settingsFragment);
        // The barcode card opens a page outside the navigation host, and that page hides the
        // bottom bar.
        page(main).getView().findViewById(R.id.barcode_click).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, MainActivity.bottomNavigation.getVisibility());
        // Back from that page restores the bar, hides the customer container and empties it, so no
        // view of the barcode page remains.
        main.onBackPressed();
        assertEquals(View.VISIBLE, MainActivity.bottomNavigation.getVisibility());
        assertEquals(View.GONE, MainActivity.customerFragmentContainer.getVisibility());
        assertEquals(0, MainActivity.customerFragmentContainer.getChildCount());

        // On the main view again Back asks first, whatever pages were opened before.
        main.onBackPressed();
        // Confirming finishes the activity and shows the closing toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertEquals("The application is closing...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromACustomersPagesReturnsThroughHisPaymentPage() {
        MainActivity main = openMain();
        show(R.id.dashboardFragment);
        RecyclerView list = page(main).getView().findViewById(R.id.customerList_recyclerView);
        // The list fills asynchronously, and the first row's holder exists only after the adapter
        // has bound data.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The payment page goes back to the main view.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, MainActivity.customerFragmentContainer.getVisibility());
        // Back from the payment page restores the default container and hides the customer one.
        main.onBackPressed();
        assertEquals(View.VISIBLE, MainActivity.defaultFragmentContainer.getVisibility());
        assertEquals(View.GONE, MainActivity.customerFragmentContainer.getVisibility());

        // His transaction history goes back to a new payment page of the same customer.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        PaymentCollectionFragment payment = (PaymentCollectionFragment) main.getSupportFragmentManager().findFragmentByTag("PaymentCollectionPage");
        // Opens the customer's transaction history from the payment page.
        payment.getView().findViewById(R.id.customerTransactionsDetails).performClick();
        ShadowLooper.idleMainLooper();
        // The history page's customer object is kept so its identity can be compared after Back.
        JSONObject customer = ((TransactionHistoryFragment) main.getSupportFragmentManager().findFragmentByTag("TransactionHistoryPage")).customerJson;
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        PaymentCollectionFragment again = (PaymentCollectionFragment) main.getSupportFragmentManager().findFragmentByTag("PaymentCollectionPage");
        // Back creates a new payment page instance, but that page is handed the very object the
        // history page held, which is why == is checked.
        assertTrue(again != payment && again.customer == customer);
        assertTrue(again.isAdded());
        assertEquals(View.VISIBLE, MainActivity.customerFragmentContainer.getVisibility());
    }
}
