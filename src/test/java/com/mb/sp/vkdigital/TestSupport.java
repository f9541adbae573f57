/*
 * Helpers for the app's Robolectric tests. They prepare the simulated device (Android id, Play
 * services package, connectivity) and drive LoginActivity as a user would. They also read app
 * state back from preferences and SoldaZaDatabase. The sign-in helpers build on each other:
 * startLogin, validateDevice, validateAndSignIn, signIn, openMain. Each later step relies on
 * waitUntil to let replies from other threads arrive before it goes on. Two JUnit rules wrap
 * BackendStandIn's lifecycle for a test class and collect the bytes written to MainActivity's
 * shared printer connection.
 */
package com.mb.sp.vkdigital;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.soldaza.data.SoldaZaDatabase;

import backend.BackendStandIn;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: Volley answers on its own threads and delivers on the main looper, so a test idles
 * the looper until what it waits for has happened.
 */
public final class TestSupport {

    /**
     * Only static members and nested rules, so it is never instantiated.
     */
    private TestSupport() {
    }

    /** A device has an Android id; Robolectric's starts without one. */
    public static void giveDeviceAnId() {
        // Written through the application's content resolver. startLogin calls this before
        // building the activity, so the id is present from the first lifecycle callback.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** The device's Google Play services, which the sign-in checks for. */
    public static void installPlayServices() {
        // Only packageName is filled in. The shadow package manager then lists the package as
        // installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /** LoginActivity started on a device that has an Android id. */
    public static LoginActivity startLogin() {
        giveDeviceAnId();
        // setup() runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Starts LoginActivity and validates the device with the seeded agent's details as a user does,
     * waiting until the Sign In button is shown.
     */
    public static LoginActivity validateDevice() {
        LoginActivity activity = startLogin();
        View root = activity.getWindow().getDecorView();
        // The fields are filled directly before validate is clicked. click only idles the looper
        // once, so the backend's reply is awaited below by polling for the Sign In button to be
        // shown.
        type(root, R.id.signInUsername, "ramesh");
        type(root, R.id.editTextPassword, "ramesh@123");
        type(root, R.id.phone_number, "9822001001");
        click(root, R.id.validate);
        waitUntil(() -> root.findViewById(R.id.signInButton).isShown());
        return activity;
    }

    /** Validates the device and taps Sign In, without waiting for the outcome. */
    public static LoginActivity validateAndSignIn() {
        LoginActivity activity = validateDevice();
        // click idles the looper once, so the sign-in reply has usually not arrived yet; callers
        // that need it wait themselves.
        click(activity.getWindow().getDecorView(), R.id.signInButton);
        return activity;
    }

    /**
     * Signs the seeded agent in through LoginActivity as a user does (validate, then sign in) and
     * waits until the login has filled the database and started MainActivity. The backend's
     * operator must have been marked paid by the calling test.
     */
    public static LoginActivity signIn() {
        // Must come before validateAndSignIn so the package is present when the sign-in checks for
        // it.
        installPlayServices();
        LoginActivity activity = validateAndSignIn();
        // Login counts as done only when both areas and customers have rows. count opens a fresh
        // database on each poll.
        waitUntil(() -> count("areas") > 0 && count("customers") > 0);
        // Advances the looper's clock by 4500 ms, so work the login posted with a delay up to that
        // long runs before returning.
        ShadowLooper.idleMainLooper(4500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Starts MainActivity, as the sign-in's intent would. */
    public static MainActivity startMain() {
        // Robolectric records startActivity intents but does not launch them, so openMain builds
        // MainActivity itself after signIn.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in and starts MainActivity. */
    public static MainActivity openMain() {
        signIn();
        return startMain();
    }

    /**
     * The printer object lives as long as the process; a test that is a new start of the app
     * forgets its connection first.
     */
    public static void forgetPrinterConnection() {
        // Printer.capture waits for outputStream to become non-null, so clearing both fields makes
        // it wait for the new start's own connection.
        MainActivity.printerThread.outputStream = null;
        MainActivity.printerThread.socket = null;
    }

    /** The device loses its network connection. */
    public static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info, connectivity checks see the device as offline.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A preference as the app stores it. */
    public static String pref(String key) {
        return SoldaZaDatabase.getPreference(RuntimeEnvironment.getApplication(), key);
    }

    /** Rows in the app's database: "customers", "areas" or "packs". */
    public static int count(String what) {
        // Opens a new database for each call and closes it in finally, even when a count throws.
        SoldaZaDatabase db = new SoldaZaDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        try {
            switch (what) {
                case "customers":
                    return db.getCustomerSummaries().length();
                case "areas":
                    return db.getAreaNames().size();
                // Any other string, a misspelt one included, counts packs.
                default:
                    return db.getAllPacks().length();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Polls for up to 15 s of wall-clock time. Each round first idles the main looper so callbacks
     * posted from other threads run, then tests the condition, then sleeps 20 ms. On timeout fail
     * throws an AssertionError.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The flag is restored and the loop goes on. Each later sleep then throws at once,
                // so the rest of the wait becomes a busy poll until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /**
     * Sets the text directly with no key events; throws ClassCastException if the view is not an
     * EditText.
     */
    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        // performClick runs the listener on this thread. The idle then runs what it posted, but
        // not work that finishes later on other threads.
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert dialog, "" when none was shown. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog with a null message into "null", which is different from
        // the "" returned when no dialog exists.
        return dialog == null ? "" : String.valueOf(Shadows.shadowOf(dialog).getMessage());
    }

    /** Picks a date (month from 0) in a date field as a user does in the picker. */
    public static void pickDate(View field, int year, int month, int day) {
        // The click must open a DatePickerDialog as the latest dialog, or the cast below fails.
        // Confirming with the positive button fires the field's date-set listener as a user's tap
        // would.
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The backend stand-in for a test class, as a {@code @ClassRule}: started before its first test
     * and stopped after its last, so what the tests send it stays for the later ones.
     */
    public static final class Backend extends ExternalResource {

        /**
         * Fixed at construction and applied on every start, so a restarted BackendStandIn is paid
         * again.
         */
        private final boolean paid;
        /**
         * Replaced by each start(). The accessors below always read the current instance, so after
         * a restart they see only what reached it.
         */
        private BackendStandIn server;

        private Backend(boolean paid) {
            this.paid = paid;
        }

        /** The operator as seeded: unpaid until a test marks it paid. */
        public static Backend asSeeded() {
            return new Backend(false);
        }

        /** The operator marked paid whenever the stand-in starts. */
        public static Backend paid() {
            return new Backend(true);
        }

        @Override
        protected void before() {
            start();
        }

        @Override
        protected void after() {
            stop();
        }

        public void stop() {
            server.stop();
        }

        /** Starts the stand-in afresh from its seed; a test that has stopped it starts it again. */
        public void start() {
            // A new instance from the seed: what earlier tests sent is gone after a restart.
            server = BackendStandIn.start();
            if (paid) {
                server.markOperatorPaid();
            }
        }

        public void markOperatorPaid() {
            server.markOperatorPaid();
        }

        public List<String> smsMessages() {
            return server.smsMessages();
        }

        public List<String> smsNumbers() {
            return server.smsNumbers();
        }

        public List<JSONObject> gatewayPayments() {
            return server.gatewayPayments();
        }

        public List<JSONObject> leads() {
            return server.leads();
        }
    }

    /**
     * The Bluetooth printer, as a {@code @Rule}: {@link #choose()} stores a printer as Settings does,
     * so the next MainActivity connects to it; {@link #capture()} then drains the socket shadow's
     * output on a thread into a buffer until the test ends.
     */
    public static final class Printer extends ExternalResource {

        public static final String ADDRESS = "00:11:22:33:44:55";

        /**
         * Guarded by its own monitor, because the drain thread writes while the test thread reads
         * or clears.
         */
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        /**
         * Null until capture() runs; after() checks it.
         */
        private Thread drain;

        public void choose() {
            SoldaZaDatabase.savePreference(RuntimeEnvironment.getApplication(), "printerMACAddress", ADDRESS);
        }

        /** Collects what MainActivity's printer connection writes from now on. */
        public void capture() {
            // MainActivity connects on its own thread.
            waitUntil(() -> MainActivity.printerThread.outputStream != null);
            // The shadow socket's sink is an input stream that yields what MainActivity writes to
            // the socket's output stream.
            InputStream sink = Shadows.shadowOf(MainActivity.printerThread.socket).getOutputStreamSink();
            drain = new Thread(() -> {
                byte[] buffer = new byte[256];
                while (true) {
                    try {
                        // Reads up to 256 bytes at a time; a negative count means the stream ended
                        // and the thread stops.
                        int n = sink.read(buffer);
                        if (n < 0) {
                            return;
                        }
                        synchronized (printed) {
                            printed.write(buffer, 0, n);
                        }
                    } catch (InterruptedIOException stopped) {
                        return;
                    } catch (IOException e) {
                        // The thread that wrote last has ended; wait for the next one to write.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException stopped) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread, so a thread still blocked in read does not keep the JVM alive.
            drain.setDaemon(true);
            drain.start();
        }

        /** What has reached the printer so far. */
        public String text() {
            synchronized (printed) {
                // The whole buffer is decoded at once, so a multi-byte character split across two
                // reads still decodes correctly.
                return new String(printed.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        public void clear() {
            synchronized (printed) {
                // Empties the buffer only; the drain thread keeps appending later output.
                printed.reset();
            }
        }

        @Override
        protected void after() {
            if (drain != null) {
                // Ends the thread when it is sleeping or when its read reports the interrupt;
                // otherwise the daemon flag covers it.
                drain.interrupt();
            }
        }
    }

    /** Request-queue worker threads still running. */
    public static long volleyThreads() {
        // Counts the whole JVM's live Volley dispatcher threads. A test can compare the count
        // before and after to see whether a request queue was stopped.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
    }
}
