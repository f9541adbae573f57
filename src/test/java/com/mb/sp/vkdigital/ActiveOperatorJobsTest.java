/*
 * Exercises sign-in and background sync under Robolectric with a seeded backend shared by the
 * class rule. Each test first marks the operator paid, then signs in through TestSupport and
 * checks stored preferences, table contents, started activities and services, or toasts. The main
 * looper is advanced by hand with ShadowLooper so timed hand-offs can be checked on either side of
 * their delay. query and lastCollected read the app database directly, opening and closing a
 * handle on each call.
 */
package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.count;
import static com.mb.sp.vkdigital.TestSupport.pref;
import static com.mb.sp.vkdigital.TestSupport.validateAndSignIn;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.soldaza.data.SoldaZaDatabase;
import com.mb.sp.vkdigital.JavaClass.SyncService;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign-in of an agent whose operator has paid (each test marks it paid), and the background sync. */
@RunWith(RobolectricTestRunner.class)
public class ActiveOperatorJobsTest {

    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.asSeeded();

    /**
     * Locale.US keeps the digits ASCII in the same dd-MM-yyyy form the date preferences are
     * compared against.
     */
    private static String today() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    }

    /** What the app's database holds for a query (first column of the first row, "" when none). */
    private static String query(String sql, String... args) {
        // Opens a new database handle per call; try-with-resources closes the cursor before
        // finally closes the handle. A NULL first column comes back as null, not "".
        SoldaZaDatabase db = new SoldaZaDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        try (Cursor cursor = db.database.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            db.close();
        }
    }

    @Test
    public void signInStoresTheAgentDownloadsTheDataAndOpensTheMainScreen() {
        backend.markOperatorPaid();
        // Bluetooth is present but off, so sign-in is expected to ask to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TestSupport.installPlayServices();
        LoginActivity activity = validateAndSignIn();
        // Waits for the background download to fill both tables before checking what was started.
        waitUntil(() -> count("areas") > 0 && count("customers") > 0);
        Intent askBluetooth = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, askBluetooth.getAction());
        // No main screen after 4400 ms but one after 100 ms more, which pins the hand-off between
        // those two points.
        ShadowLooper.idleMainLooper(4400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Joining the values with '|' compares them in one assert and shows all of them when it
        // fails.
        assertEquals("Ramesh Patil|2101|9822001001|5000|true", pref("agentName") + "|" + pref("agentId") + "|"
                + pref("agentPhone") + "|" + pref("offlineLimit") + "|" + pref("editPermission"));
        assertEquals("101|Sunrise Cable Network|27ABCDE1234F1Z5|9800011122|Active", pref("operatorId") + "|"
                + pref("operatorName") + "|" + pref("operatorGSTIN") + "|" + pref("operatorSupportNumber") + "|"
                + pref("companyStatus"));
        // Both date preferences hold the day of sign-in.
        assertEquals(today(), pref("freshInstall"));
        assertEquals(today(), pref("lastLoginDate"));
        assertEquals("MRC-7781|paygate", pref("merchantId") + "|" + pref("gatewayName"));

        // Counts come from TestSupport.count on the seeded data the backend returns.
        assertEquals(13, count("packs"));
        assertEquals("Sports One|Pay Channel|22.42", query(
                "SELECT packName||'|'||packType||'|'||packTotalPrice FROM CHANNEL_PACK_DATA_TABLE WHERE packId=?", "P501"));
        assertEquals(4, count("areas"));
        assertEquals("Market Yard", query("SELECT area_name FROM AREA_DATA_TABLE WHERE areaId=?", "3"));
        assertEquals(7, count("customers"));
        assertEquals("SC001|Anil Deshmukh|Near Ganesh Temple", query("SELECT managedCustomerId||'|'||customerName"
                + "||'|'||user_pref FROM CUSTOMER_DATA_TABLE WHERE customerId=?", "5001"));
        // "" means no row: that managed ID is not stored after the download.
        assertEquals("", query("SELECT customerId FROM CUSTOMER_DATA_TABLE WHERE managedCustomerId=?", "SC007"));

        assertTrue(ShadowToast.showedToast("Getting information from Online. Please wait..."));
    }

    @Test
    public void signInOnADeviceWithoutBluetoothOpensTheMainScreen() {
        backend.markOperatorPaid();
        // Without Bluetooth support no enable request is started, so the first started activity is
        // the main screen.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestSupport.installPlayServices();
        LoginActivity activity = validateAndSignIn();
        waitUntil(() -> ShadowToast.showedToast("Getting information from Online. Please wait..."));
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInWithoutPlayServicesStaysOnTheSignInScreen() {
        // Play Services is not installed here, so sign-in stops after the warning toast.
        backend.markOperatorPaid();
        LoginActivity activity = validateAndSignIn();
        waitUntil(() -> ShadowToast.showedToast("Google Play Services required to use the application."));
        // Ten minutes of idle time would let any delayed hand-off or scheduled job run, yet
        // nothing starts.
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // lastLoginDate stays empty, so the sign-in was not recorded.
        assertEquals("", pref("lastLoginDate"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void offlineStartOfASignedInAgentOfAPaidOperatorShowsSignInWithoutValidation() {
        backend.markOperatorPaid();
        TestSupport.signIn();
        TestSupport.goOffline();

        // A fresh LoginActivity is built while offline, with the paid operator's sign-in already
        // stored.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The payment message view is absent from the layout, and only the sign-in button is
        // shown.
        assertNull(activity.findViewById(R.id.paymentMessage));
        assertTrue(root.findViewById(R.id.signInButton).isShown());
        assertFalse(root.findViewById(R.id.validate).isShown());
        assertFalse(root.findViewById(R.id.registerButton).isShown());
    }

    @Test
    public void scheduledSyncUploadsStoredCollectionsAndDownloadsTheCustomers() {
        backend.markOperatorPaid();
        TestSupport.signIn();
        SoldaZaDatabase db = new SoldaZaDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        // Inserts one collection directly, bypassing the payment screen, for the sync to upload.
        ContentValues collection = new ContentValues();
        collection.put("transactionId", "T7700001");
        collection.put("customerId", "5001");
        collection.put("collectedAmount", "250");
        collection.put("phone", "9876500001");
        collection.put("paymentMode", "1");
        // The pattern's Z is a literal letter; the time itself is in the default time zone.
        collection.put("collectionTimestamp",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
        collection.put("agentID", "2101");
        db.database.insert("TRANSACTION_DATA_TABLE", null, collection);
        db.close();

        // Each 600-second idle must start exactly one SyncService; the second assert shows no
        // extra start was queued.
        for (int period = 1; period <= 2; period++) {
            ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
            Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(SyncService.class.getName(), task.getComponent().getClassName());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // The intent is only recorded, so the service is created and its start command run by
            // hand.
            Robolectric.buildService(SyncService.class, task).create().startCommand(0, 1);
            // Done when the upload has emptied TRANSACTION_DATA_TABLE and customers are back after
            // the download.
            waitUntil(() -> query("SELECT count(*) FROM TRANSACTION_DATA_TABLE").equals("0") && count("customers") > 0);
        }
        // The second run's download holds what the first one uploaded.
        waitUntil(() -> lastCollected("SC001").equals("250.00"));
        assertEquals(7, count("customers"));
    }

    @Test
    public void syncWhileTheServerIsDownKeepsTheStoredCustomers() throws Exception {
        backend.markOperatorPaid();
        TestSupport.signIn();
        // The server stops inside the test; finally restarts it, because the class rule shares the
        // backend with later tests.
        backend.stop();
        try {
            SyncService.runSync(RuntimeEnvironment.getApplication());
            // The sleep gives the failing background request time to finish before the main looper
            // runs its callbacks.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            // All seven customers remain, so a failed download does not clear the table.
            assertEquals(7, count("customers"));
        } finally {
            backend.start();
        }
    }

    /**
     * Finds a summary by its customerID value, which holds the managed ID such as SC001, and
     * returns "" when none matches.
     */
    private static String lastCollected(String managedId) {
        SoldaZaDatabase db = new SoldaZaDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        JSONArray customers = db.getCustomerSummaries();
        db.close();
        for (int i = 0; i < customers.length(); i++) {
            if (customers.optJSONObject(i).optString("customerID").equals(managedId)) {
                return customers.optJSONObject(i).optString("lastCollectedAmount");
            }
        }
        return "";
    }
}
