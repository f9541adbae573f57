package com.mb.sp.vkdigital;

import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import app.soldaza.data.SoldaZaDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: Volley answers on its own threads and delivers on the main looper, so a test idles
 * the looper until what it waits for has happened.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** A device has an Android id; Robolectric's starts without one. */
    public static void giveDeviceAnId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** The device's Google Play services, which the sign-in checks for. */
    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /**
     * Signs the seeded agent in through LoginActivity as a user does (validate, then sign in) and
     * waits until the login has filled the database and started MainActivity. The backend's
     * operator must have been marked paid by the calling test.
     */
    public static LoginActivity signIn() {
        giveDeviceAnId();
        installPlayServices();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.signInUsername, "ramesh");
        type(root, R.id.editTextPassword, "ramesh@123");
        type(root, R.id.phone_number, "9822001001");
        click(root, R.id.validate);
        waitUntil(() -> root.findViewById(R.id.signInButton).getVisibility() == View.VISIBLE);
        click(root, R.id.signInButton);
        waitUntil(() -> count("areas") > 0 && count("customers") > 0);
        ShadowLooper.idleMainLooper(4500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Rows in the app's database: "customers", "areas" or "packs". */
    public static int count(String what) {
        SoldaZaDatabase db = new SoldaZaDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        try {
            switch (what) {
                case "customers":
                    return db.getCustomerSummaries().length();
                case "areas":
                    return db.getAreaNames().size();
                default:
                    return db.getAllPacks().length();
            }
        } finally {
            db.close();
        }
    }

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
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
