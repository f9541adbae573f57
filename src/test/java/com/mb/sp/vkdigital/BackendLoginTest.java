package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.asSeeded();

    @Test
    public void signInAgainstTheBackendShowsThePaymentDueScreenForTheUnpaidOperator() {
        LoginActivity activity = TestSupport.validateAndSignIn();
        waitUntil(() -> activity.findViewById(R.id.paymentMessage) != null);

        String message = ((TextView) activity.findViewById(R.id.paymentMessage)).getText().toString();
        assertTrue(message, message.contains("Sunrise Cable Network") && message.contains("1500"));
    }
}
