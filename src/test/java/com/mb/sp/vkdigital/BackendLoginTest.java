package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.click;
import static com.mb.sp.vkdigital.TestSupport.type;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void signInAgainstTheBackendShowsThePaymentDueScreenForTheUnpaidOperator() {
        TestSupport.giveDeviceAnId();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.signInUsername, "ramesh");
        type(root, R.id.editTextPassword, "ramesh@123");
        type(root, R.id.phone_number, "9822001001");
        click(root, R.id.validate);
        waitUntil(() -> root.findViewById(R.id.signInButton).getVisibility() == View.VISIBLE);

        click(root, R.id.signInButton);
        waitUntil(() -> activity.findViewById(R.id.paymentMessage) != null);

        String message = ((TextView) activity.findViewById(R.id.paymentMessage)).getText().toString();
        assertTrue(message, message.contains("Sunrise Cable Network") && message.contains("1500"));
    }
}
