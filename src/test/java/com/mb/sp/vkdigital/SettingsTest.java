/*
 * Exercises the Settings page of MainActivity under Robolectric, each test first opening the main
 * screen and switching to the settings fragment. The sync tests put stale rows into the local
 * SoldaZaDatabase, click a sync card and poll with waitUntil until the dialog text and row counts
 * match the server's data. The printer tests pair a device, broadcast Bluetooth discovery intents
 * and read back the stored preferences and the printed output. The barcode tests grant the camera
 * permission, start the scanner activity and hand it a decoded Result. One class-level Backend
 * rule answers every request, and each test starts with the printer connection forgotten.
 */
package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.MainScreenTest.PRINTER;
import static com.mb.sp.vkdigital.MainScreenTest.page;
import static com.mb.sp.vkdigital.MainScreenTest.printed;
import static com.mb.sp.vkdigital.MainScreenTest.show;
import static com.mb.sp.vkdigital.TestSupport.alertMessage;
import static com.mb.sp.vkdigital.TestSupport.click;
import static com.mb.sp.vkdigital.TestSupport.count;
import static com.mb.sp.vkdigital.TestSupport.openMain;
import static com.mb.sp.vkdigital.TestSupport.pref;
import static com.mb.sp.vkdigital.TestSupport.text;
import static com.mb.sp.vkdigital.TestSupport.volleyThreads;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.soldaza.data.SoldaZaDatabase;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Settings cards and the barcode visit, after a sign-in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * PRINT_BOXES and PRINT_PREFS are parallel arrays of nine: the box at index i in the print
     * dialog is expected to save the preference key at index i, so both must keep the same length
     * and order.
     */
    private static final int[] PRINT_BOXES = {R.id.operatorAddressPreference, R.id.customerAddressPreference,
            R.id.setupBoxNumberPreference, R.id.viewingCardNumberPreference, R.id.GSTINPreference,
            R.id.GSTPreference, R.id.supportNumberPreference, R.id.endDatePreference, R.id.inv};
    /**
     * Keys read back with pref after Save. The last one, "invoice", does not share its box's id
     * name (R.id.inv), which is why the keys are listed rather than derived from the ids.
     */
    private static final String[] PRINT_PREFS = {"operatorAddressPreference", "customerAddressPreference",
            "setupBoxNumberPreference", "viewingCardNumberPreference", "GSTINPreference", "GSTPreference",
            "supportNumberPreference", "endDatePreference", "invoice"};

    /**
     * Started once for the whole class. The customer sync test stops it and restarts it in a
     * finally block, so the later tests still have a server.
     */
    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.paid();

    /**
     * Set by openSettings and null until then; scan and openBarcodePage use it to read the started
     * activity and the fragment manager.
     */
    private MainActivity main;

    @Before
    public void newProcess() {
        // MainActivity keeps printerThread in a static field, so printer state would otherwise
        // carry from one test into the next.
        TestSupport.forgetPrinterConnection();
    }

    /**
     * Returns the settings fragment's root view, which every later click and findViewById in a
     * test runs against.
     */
    private View openSettings() {
        main = openMain();
        show(R.id.settingsFragment);
        return page(main).getView();
    }

    /**
     * Each call opens a fresh connection that the caller must close. The tests open a new one
     * after a sync instead of reusing one opened before it.
     */
    private static SoldaZaDatabase db() {
        SoldaZaDatabase db = new SoldaZaDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        return db;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields an empty string when no dialog exists or the latest one is dismissed, so
        // waitUntil conditions comparing against a message keep polling instead of throwing.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView(), R.id.comp_id);
    }

    @Test
    public void syncChannelDataReplacesPacksAndAreas() throws Exception {
        View settings = openSettings();
        SoldaZaDatabase db = db();
        // Seeds a pack OLD1 and an area 99 that the server does not return, so their absence after
        // the sync shows the tables are replaced rather than merged.
        db.insertChannelPacks(new JSONArray().put(new JSONObject().put("packId", "OLD1").put("packName", "Old")
                .put("packType", "Others").put("packBasePrice", "1").put("packTaxPrice", "0").put("packTotalPrice", "1")));
        db.insertAreas(new JSONArray().put(new JSONObject().put("id", "99").put("area_name", "Old Area")));
        db.close();

        click(settings, R.id.sync_pack_click);
        // Waits for both the completion text and a pack count of 13, so the reads below run only
        // after the rows are written.
        waitUntil(() -> dialogText().equals("Sync Channel Data Completed.") && count("packs") == 13);
        db = db();
        assertEquals(13, db.getAllPacks().length());
        assertFalse(db.getAllPacks().toString().contains("OLD1"));
        // The area list must hold exactly the server's four names in this order, with the seeded
        // area gone.
        assertEquals("[Gandhi Nagar, Station Road, Market Yard, Shivaji Park]", db.getAreaNames().toString());
        db.close();
        assertEquals("Sync Channel Data Status", Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.hide_pack_txt).getVisibility());
    }

    @Test
    public void syncCustomersReplacesTheCustomersOrSaysItFailed() throws Exception {
        View settings = openSettings();
        SoldaZaDatabase db = db();
        // Copies customer 5001's row under id 9999, raising the table from 7 to 8 rows. A
        // replacing sync must bring it back to the server's 7.
        JSONObject stale = db.getCustomerById("5001").getJSONObject(0);
        db.insertCustomers(new JSONArray().put(stale.put("customerId", "9999").put("managedCustomerId", "SC999").put("displayField", "")));
        db.close();
        assertEquals(8, count("customers"));

        click(settings, R.id.sync_click);
        waitUntil(() -> dialogText().equals("Sync Completed"));
        assertEquals(7, count("customers"));
        db = db();
        assertEquals(0, db.getCustomerById("9999").length());
        db.close();
        assertEquals(View.GONE, settings.findViewById(R.id.progress_circular3).getVisibility());

        // With the server stopped, the next sync must report failure and leave the 7 local rows
        // untouched. The finally block restarts the server so later tests in the class still reach
        // it.
        backend.stop();
        try {
            click(settings, R.id.sync_click);
            waitUntil(() -> dialogText().equals("Sync Failed"));
            assertEquals(7, count("customers"));
        } finally {
            backend.start();
        }
    }

    /** The down-sync's ISO end date is kept as its dd-MM-yyyy day, a null one as empty. */
    @Test
    public void importKeepsAnIsoEndDateAsItsDayAndANullOneAsEmpty() throws Exception {
        // Builds three rows, C0 to C2, that differ only in endDate: an ISO timestamp, JSON null,
        // and a value already in dd-MM-yyyy form. Every other column is "x", so the insert finds
        // each key it reads.
        JSONArray rows = new JSONArray();
        for (Object endDate : new Object[]{"2030-01-05T00:00:00.000Z", JSONObject.NULL, "05-01-2030"}) {
            JSONObject row = new JSONObject();
            for (String key : ("managedCustomerId,customerName,aliasName,address,area,city,phone,GSTIN,accountId,status,"
                    + "baseBillAmount,taxBillAmount,previousPendingAmount,totalPayableAmount,amountCollected,monthId,"
                    + "lastCollectedAmount,lastCollectedTime,stbNumber,vcNumber,stb_ID,displayField,agreement_no").split(",")) {
                row.put(key, "x");
            }
            // rows.length() is read before the put, so the ids come out as C0, C1 and C2.
            rows.put(row.put("customerId", "C" + rows.length()).put("endDate", endDate));
        }
        SoldaZaDatabase db = db();
        db.insertCustomers(rows);
        // 2030-01-05T00:00:00.000Z keeps only its date, as 05-01-2030. C2's value, already in that
        // form, must come back unchanged.
        assertEquals("05-01-2030", db.getCustomerById("C0").getJSONObject(0).getString("endDate"));
        assertEquals("", db.getCustomerById("C1").getJSONObject(0).getString("endDate"));
        assertEquals("05-01-2030", db.getCustomerById("C2").getJSONObject(0).getString("endDate"));
        db.close();
    }

    /** A delete without a customer id throws, and the database is not left in its transaction. */
    @Test
    public void deleteWithoutACustomerIdEndsItsTransaction() throws Exception {
        SoldaZaDatabase db = db();
        try {
            // An empty object has no customerId, so deleteCustomer throws JSONException. The fail
            // line runs only if it does not.
            db.deleteCustomer(new JSONObject());
            fail("no customerId");
        } catch (JSONException expected) {
            // Checked in the catch block, so the transaction must already be ended when the
            // exception leaves deleteCustomer.
            assertFalse(db.database.inTransaction());
        }
        db.close();
    }

    @Test
    public void sortAndFilterDialogSavesTheSwitchesAndTheOrder() {
        View settings = openSettings();
        click(settings, R.id.sort_click);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Status, then paid, then unpaid are switched on in that order. Turning on unpaid clears
        // paid, so only status and unpaid end up true.
        click(dialog.getWindow().getDecorView(), R.id.statusCustomerPreference);
        click(dialog.getWindow().getDecorView(), R.id.paidCustomerPreference);
        click(dialog.getWindow().getDecorView(), R.id.unpaidCustomerPreference);
        // The sort radio saves at once, with no Save button: radio_dueAmount writes
        // "totalPayableAmount", and radio_custNum below writes "customerId".
        click(dialog.getWindow().getDecorView(), R.id.radio_dueAmount);
        // the filter turned on clears the other filters; the status switch stays
        assertEquals("true", pref("statusCustomerPreference"));
        assertEquals("true", pref("unpaidCustomerPreference"));
        assertEquals("false", pref("paidCustomerPreference"));
        assertEquals("totalPayableAmount", pref("sortByPreference"));
        dialog.dismiss();

        // Reopening the dialog checks that it restores its switches and radio from the saved
        // preferences.
        click(settings, R.id.sort_click);
        View again = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(((CompoundButton) again.findViewById(R.id.statusCustomerPreference)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.unpaidCustomerPreference)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.paidCustomerPreference)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radio_dueAmount)).isChecked());
        click(again, R.id.radio_custNum);
        assertEquals("customerId", pref("sortByPreference"));
    }

    @Test
    public void printPreferencesDialogSavesTheNineBoxesAndTheMessageOnlyOnSave() {
        View settings = openSettings();
        click(settings, R.id.print_click);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // Each box is clicked once. With all of them starting unchecked, every one turns on and
        // every key reads "true".
        for (int box : PRINT_BOXES) {
            click(dialog, box);
        }
        ((EditText) dialog.findViewById(R.id.customMessagePreference)).setText("Thank you for paying on time");
        // Save writes the nine boxes and the message together, shows the toast and dismisses the
        // dialog.
        click(dialog, R.id.savePrintPreference);
        for (String key : PRINT_PREFS) {
            assertEquals(key, "true", pref(key));
        }
        assertEquals("Thank you for paying on time", pref("customMessagePreference"));
        assertEquals("Preferences saved successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Reopened, it shows what was saved; closed without Save, it writes nothing.
        click(settings, R.id.print_click);
        AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
        for (int box : PRINT_BOXES) {
            assertTrue(((CheckBox) reopened.findViewById(box)).isChecked());
        }
        assertEquals("Thank you for paying on time", text(reopened.getWindow().getDecorView(), R.id.customMessagePreference));
        // GST is unchecked and the dialog closed without Save, so the stored value must still be
        // "true".
        click(reopened.getWindow().getDecorView(), R.id.GSTPreference);
        reopened.dismiss();
        assertEquals("true", pref("GSTPreference"));
    }

    @Test
    public void choosingAPrinterListsPairedAndFoundDevicesStoresItAndTestPrintsOnIt() throws Exception {
        View settings = openSettings();
        // Pairs the PRINTER address so the selector finds it in the bonded list even without
        // discovery.
        MainScreenTest.pairPrinter(PRINTER);
        LinearLayout devices = settings.findViewById(R.id.bluetoothDevicesListLinearLayout);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Without the location permission only the paired printer is listed.
        click(settings, R.id.setMACAddress);
        assertEquals(1, devices.getChildCount());
        // Each listed row is a LinearLayout whose child 1 holds the address and child 0 the name,
        // as the later lookup of the found device's name shows.
        assertEquals(PRINTER, ((TextView) ((LinearLayout) devices.getChildAt(0)).getChildAt(1)).getText().toString());
        assertFalse(adapter.isDiscovering());
        assertEquals("Location permission required if you want to scan for bluetooth devices.", ShadowToast.getTextOfLatestToast());

        // With coarse location granted, the next click also starts discovery, which the first
        // click did not.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(settings, R.id.setMACAddress);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:55:44:33:22:11");
        Shadows.shadowOf(found).setName("Shop Printer");
        Context app = RuntimeEnvironment.getApplication();
        // A found device that is paired already is not listed twice.
        for (BluetoothDevice device : new BluetoothDevice[]{ShadowBluetoothDevice.newInstance(PRINTER), found}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, devices.getChildCount());
        assertEquals("Shop Printer", ((TextView) ((LinearLayout) devices.getChildAt(1)).getChildAt(0)).getText().toString());
        // Ends discovery before the tap so the row click runs with the scan finished.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();

        // Tapping row 1 stores its address, shows it on the page, and connects printerThread to
        // that device.
        devices.getChildAt(1).performClick();
        assertEquals("66:55:44:33:22:11", pref("printerMACAddress"));
        assertEquals("66:55:44:33:22:11", text(settings, R.id.displayMACAddress));
        assertEquals("66:55:44:33:22:11", MainActivity.printerThread.device.getAddress());
        assertTrue(MainActivity.printerThread.socket.isConnected());

        // The test print starts with a centred "Test Print" line plus CRLF and ends with the
        // greeting, the completion line and three blank CRLFs. A confirmation dialog follows.
        click(settings, R.id.testPrintForMAC);
        String printed = printed();
        assertTrue(printed, printed.startsWith(MainActivity.centerText("Test Print", false) + "\r\n"));
        assertTrue(printed, printed.endsWith("Dear Ramesh Patil\r\nPrinting test complete.\r\n\r\n\r\n"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm using this device ? ", alertMessage());
        // Confirming the device hides the device list.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, devices.getVisibility());
    }

    @Test
    public void thePrinterSelectorOpensAgainWhenNoDeviceWasTapped() {
        // The selector stays clickable when no scan starts. It is disabled while discovery runs
        // and enabled again on ACTION_DISCOVERY_FINISHED.
        View settings = openSettings();
        View selector = settings.findViewById(R.id.setMACAddress);
        // No paired device, and no location permission to look for one.
        click(settings, R.id.setMACAddress);
        assertTrue(selector.isClickable());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(settings, R.id.setMACAddress);
        assertFalse(selector.isClickable());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertTrue(selector.isClickable());
    }

    @Test
    public void testPrintWithoutAPrinterShowsTheToast() {
        View settings = openSettings();
        // The button is invisible until a printer is chosen, but performClick still reaches its
        // handler. This is how the toast path and the null socket are checked.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.testPrintForMAC).getVisibility());
        click(settings, R.id.testPrintForMAC);
        assertEquals("Please select a device to continue...", ShadowToast.getTextOfLatestToast());
        assertEquals(null, MainActivity.printerThread.socket);
    }

    /** Settings -> barcode page -> scanner; returns the scanner once it has decoded the code. */
    private scanner scan(View barcodePage, String code) {
        click(barcodePage, R.id.buttonscan);
        // getNextStartedActivity takes the intent that the scan button started. The scanner is
        // built from that same intent so its extras carry over.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(scanner.class.getName(), intent.getComponent().getClassName());
        scanner camera = Robolectric.buildActivity(scanner.class, intent).setup().get();
        // Feeds a CODE_128 result as the camera would after decoding. The scanner then writes the
        // code to the barcode page and finishes.
        camera.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
        return camera;
    }

    private View openBarcodePage() {
        View settings = openSettings();
        // Granted before the barcode card is clicked, so the page opens with the permission
        // already held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(settings, R.id.barcode_click);
        // The barcode page is found by its fragment tag "barcode" in MainActivity's fragment
        // manager.
        return main.getSupportFragmentManager().findFragmentByTag("barcode").getView();
    }

    @Test
    public void barcodeVisitScansTheCustomerAndLogsTheVisitOnTheServer() {
        View page = openBarcodePage();
        assertEquals(View.VISIBLE, MainActivity.customerFragmentContainer.getVisibility());
        assertEquals("2101", text(page, R.id.ee1));
        assertEquals("Ramesh Patil", text(page, R.id.ee2));

        scanner camera = scan(page, "SC003");
        assertEquals("SC003", text(page, R.id.barcodetextview));
        assertTrue(camera.isFinishing());

        // Records the Volley thread count before the visit request. The final wait lets the
        // request's threads end before the test returns, so they do not run on into the next test.
        long before = volleyThreads();
        click(page, R.id.Add_Button);
        assertEquals(View.VISIBLE, MainActivity.bottomNavigation.getVisibility());
        waitUntil(() -> alertMessage().equals("Visited Record Successfully Inserted"));
        waitUntil(() -> volleyThreads() <= before);
    }

    @Test
    public void barcodeVisitAsksForAScanFirstAndReportsAnUnknownCode() {
        View page = openBarcodePage();
        // Without a scanned code, Add_Button only raises "Scan the Barcode" and the page stays
        // open.
        click(page, R.id.Add_Button);
        assertEquals("Scan the Barcode", alertMessage());
        assertEquals(View.VISIBLE, MainActivity.customerFragmentContainer.getVisibility());

        // The scanner accepts any code. The unknown one is refused only when the visit is sent,
        // which shows the error alert.
        scan(page, "NOT-A-CUSTOMER");
        click(page, R.id.Add_Button);
        waitUntil(() -> alertMessage().equals("Error!!!!!"));
    }
}
