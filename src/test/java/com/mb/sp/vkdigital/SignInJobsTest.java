/*
 * Drives LoginActivity under Robolectric through its start checks, device validation, sign-in, the
 * registration fragment and the back button, against a Backend rule seeded with an operator whose
 * payment is due. Small helpers wrap view lookups: shown reports visibility and treats absent
 * views as hidden, error reads a field's error text, and fill types the three validation fields.
 * Activities come from TestSupport helpers (startLogin, validateDevice, validateAndSignIn), and
 * asynchronous replies are polled with waitUntil and read through ShadowToast. goOffline cuts the
 * network for the rest of a test, and backend.leads() lists the registration requests the server
 * received.
 */
package com.mb.sp.vkdigital;

import static com.mb.sp.vkdigital.TestSupport.click;
import static com.mb.sp.vkdigital.TestSupport.goOffline;
import static com.mb.sp.vkdigital.TestSupport.startLogin;
import static com.mb.sp.vkdigital.TestSupport.type;
import static com.mb.sp.vkdigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.soldaza.data.SoldaZaDatabase;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start, device validation, sign-in errors, registration and back, with the seeded (unpaid) operator. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Keeps the seeded data, so the operator is unpaid and the payment message follows a sign-in.
     */
    @ClassRule
    public static final TestSupport.Backend backend = TestSupport.Backend.asSeeded();

    /**
     * Returns false for views not in the layout instead of throwing, so a removed view and a
     * hidden one are asserted the same way. isShown also needs every parent visible.
     */
    private static boolean shown(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Returns null when no error is set, so assertEquals and assertNull compare it directly.
     */
    private static String error(View root, int id) {
        CharSequence error = ((TextView) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Fills username, password and phone, the three fields the validate button reads.
     */
    private static void fill(View root, String user, String password, String phone) {
        type(root, R.id.signInUsername, user);
        type(root, R.id.editTextPassword, password);
        type(root, R.id.phone_number, phone);
    }

    @Test
    public void offlineStartWithoutAStoredUserAsksForTheInternetAndCloses() {
        goOffline();
        // Only create runs. The offline check without a stored user toasts and finishes the
        // activity already in onCreate.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();

        assertTrue(ShadowToast.showedToast("Please connect to internet and try again !"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineStartOfAnAgentOfAnUnpaidOperatorShowsThePaymentDue() {
        // The online sign-in stores the user. The later offline start then shows the payment
        // message in place of the sign-in form, whose username field is absent.
        LoginActivity first = TestSupport.validateAndSignIn();
        waitUntil(() -> first.findViewById(R.id.paymentMessage) != null);
        String online = ((TextView) first.findViewById(R.id.paymentMessage)).getText().toString();
        assertTrue(online, online.contains("Sunrise Cable Network") && online.contains("1500"));

        goOffline();
        LoginActivity next = startLogin();

        assertNull(next.findViewById(R.id.signInUsername));
        String message = ((TextView) next.findViewById(R.id.paymentMessage)).getText().toString();
        assertTrue(message, message.startsWith("Hello,Sunrise Cable Network\n"));
        // The amount of 1500 is shown with two decimals, as ₹1500.00.
        assertTrue(message, message.contains("Your subscription fee of ₹1500.00 is due."));
    }

    @Test
    public void deviceValidationSwitchesToSignIn() {
        LoginActivity activity = startLogin();
        View root = activity.getWindow().getDecorView();
        assertFalse(shown(root, R.id.signInButton));

        fill(root, "ramesh", "ramesh@123", "9822001001");
        click(root, R.id.validate);
        waitUntil(() -> shown(root, R.id.signInButton));

        assertTrue(ShadowToast.showedToast("Authentication Successfull"));
        assertTrue(shown(root, R.id.show_device_info));
        // After validation the validate button, phone field and register button are all hidden;
        // only sign-in and the device info remain.
        assertFalse(shown(root, R.id.validate) || shown(root, R.id.phone_number) || shown(root, R.id.registerButton));
    }

    @Test
    public void deviceValidationRefusesWrongOrMissingDetails() {
        LoginActivity activity = startLogin();
        View root = activity.getWindow().getDecorView();

        // With every field empty, all three errors are set and an error toast shown without
        // contacting the server.
        click(root, R.id.validate);
        assertEquals("Please Enter username", error(root, R.id.signInUsername));
        assertEquals("Please Enter Password", error(root, R.id.editTextPassword));
        assertEquals("Please Enter Phone Number", error(root, R.id.phone_number));
        assertTrue(ShadowToast.showedToast("Authentication Error"));

        // sunita's login and password with ramesh's phone
        fill(root, "sunita", "sunita@123", "9822001001");
        click(root, R.id.validate);
        // The server refuses the mismatched phone, and the page stays in its validation state.
        waitUntil(() -> ShadowToast.showedToast("Please enter Valid Information"));
        assertFalse(shown(root, R.id.signInButton));
        assertTrue(shown(root, R.id.validate));

        // The refused device is not stored as validated: the next start still asks to validate.
        View next = startLogin().getWindow().getDecorView();
        assertTrue(shown(next, R.id.validate));
        assertFalse(shown(next, R.id.signInButton));
    }

    @Test
    public void signInRefusesMissingFieldsAndWrongCredentials() {
        LoginActivity activity = TestSupport.validateDevice();
        View root = activity.getWindow().getDecorView();

        // A single space counts as an empty username, so the input is trimmed before the mandatory
        // check.
        type(root, R.id.signInUsername, " ");
        type(root, R.id.editTextPassword, "");
        click(root, R.id.signInButton);
        assertEquals("Username is mandatory", error(root, R.id.signInUsername));
        assertEquals("Password is mandatory", error(root, R.id.editTextPassword));

        type(root, R.id.signInUsername, "ramesh");
        type(root, R.id.editTextPassword, "sunita@123");
        click(root, R.id.signInButton);
        // A wrong password gives a toast, hides the spinner, leaves the stored username empty and
        // shows no payment message.
        waitUntil(() -> ShadowToast.showedToast("Invalid Credentials"));
        assertFalse(shown(root, R.id.progress_circular));
        assertEquals("", SoldaZaDatabase.getPreference(activity, "username"));
        assertNull(activity.findViewById(R.id.paymentMessage));
    }

    private static View openRegistration(LoginActivity activity) {
        View root = activity.getWindow().getDecorView();
        click(root, R.id.registerButton);
        // requireView throws if the fragment has no view, so a missing registration page fails
        // here.
        return activity.getSupportFragmentManager().findFragmentByTag("RegistrationFragment").requireView();
    }

    @Test
    public void registrationSendsTheOperatorsLead() {
        LoginActivity activity = startLogin();
        View root = openRegistration(activity);
        // Yes shows the operator form and hides the operator question.
        click(root, R.id.radioYes);
        assertTrue(shown(root, R.id.layout_RegisterForDemo));
        assertFalse(shown(root, R.id.checkIfOperator));

        type(root, R.id.registerName, "Vijay More");
        type(root, R.id.registerCompanyName, "More Cable Vision");
        type(root, R.id.registerContactNumber, "9890012345");
        type(root, R.id.registerCity, "Nashik");
        type(root, R.id.registerState, "Maharashtra");
        type(root, R.id.registerlang, "Marathi");
        type(root, R.id.registerMessage, "300 homes");
        click(root, R.id.signUpButton);
        waitUntil(() -> ShadowToast.showedToast("Request has been registered. We shall contact you soon."));

        // One sign-up sends two requests, the SMS request and then the sales form, so they are the
        // last two leads in that order.
        List<JSONObject> leads = backend.leads();
        JSONObject sms = leads.get(leads.size() - 2);
        JSONObject form = leads.get(leads.size() - 1);
        assertEquals("user-register-sms", sms.optString("form"));
        assertEquals("More Cable Vision", sms.optString("company_name"));
        assertEquals("300 homes", sms.optString("remarks"));
        assertEquals("sales-form", form.optString("form"));
        assertEquals("Vijay More|9890012345|Nashik|Maharashtra|Marathi", form.optString("name") + "|"
                + form.optString("phone") + "|" + form.optString("city") + "|" + form.optString("state") + "|"
                + form.optString("language"));
        assertFalse(shown(root, R.id.progress_circular));
    }

    @Test
    public void registrationGoesOnWhenTheUserGoesBackBeforeTheReply() {
        LoginActivity activity = startLogin();
        View root = openRegistration(activity);
        click(root, R.id.radioYes);
        type(root, R.id.registerName, "Kiran Jadhav");
        type(root, R.id.registerCompanyName, "Jadhav Cable");
        type(root, R.id.registerContactNumber, "9890054321");
        type(root, R.id.registerCity, "Pune");
        type(root, R.id.registerState, "Maharashtra");
        root.findViewById(R.id.signUpButton).performClick();
        // Back is pressed right after the request is sent and before the reply. The toast must
        // still appear and the lead still arrive, while the sign-in form is back on screen.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();

        waitUntil(() -> ShadowToast.showedToast("Request has been registered. We shall contact you soon."));
        assertEquals("Jadhav Cable", backend.leads().get(backend.leads().size() - 1).optString("network_name"));
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.signInUsername));
    }

    @Test
    public void registrationThanksNonOperatorsAndChecksTheForm() {
        View root = openRegistration(startLogin());
        // No hides the form and shows the message for customers instead.
        click(root, R.id.radioNo);
        assertFalse(shown(root, R.id.layout_RegisterForDemo));
        assertEquals("Thank you for your interest. Please ask your cable operator to use our service.",
                ((TextView) root.findViewById(R.id.messageForCustomer)).getText().toString());

        // A fresh activity is used for the form checks so the No answer above does not affect
        // them.
        LoginActivity activity = startLogin();
        View form = openRegistration(activity);
        click(form, R.id.radioYes);
        // The lead count is taken here so the offline attempt can be shown to send nothing.
        int leads = backend.leads().size();
        click(form, R.id.signUpButton);
        assertEquals("Name is mandatory", error(form, R.id.registerName));
        assertEquals("Company Name is mandatory", error(form, R.id.registerCompanyName));
        assertEquals("Contact Number is mandatory", error(form, R.id.registerContactNumber));
        assertEquals("City is mandatory", error(form, R.id.registerCity));
        assertEquals("State is mandatory", error(form, R.id.registerState));

        type(form, R.id.registerName, "Vijay More");
        type(form, R.id.registerCompanyName, "More Cable Vision");
        type(form, R.id.registerCity, "Nashik");
        type(form, R.id.registerState, "Maharashtra");
        // The three numbers fail by first digit 5, by an embedded space, and by having nine
        // digits. The error is cleared before each click so the assertion sees a newly set error.
        for (String phone : new String[] {"5890012345", "98900 12345", "989001234"}) {
            type(form, R.id.registerContactNumber, phone);
            ((EditText) form.findViewById(R.id.registerContactNumber)).setError(null);
            click(form, R.id.signUpButton);
            assertEquals(phone, "Enter valid Contact Number", error(form, R.id.registerContactNumber));
        }

        // 6890012345, ten digits starting with 6, passes the format check, so the offline toast is
        // reached.
        type(form, R.id.registerContactNumber, "6890012345");
        goOffline();
        click(form, R.id.signUpButton);
        assertTrue(ShadowToast.showedToast("Please connect to the internet and try again..."));
        assertFalse(shown(form, R.id.progress_circular));
        assertEquals(leads, backend.leads().size());
    }

    @Test
    public void backPromptsToExitFromSignInAndLeavesRegistrationForSignIn() {
        LoginActivity activity = startLogin();
        openRegistration(activity);
        View root = activity.getWindow().getDecorView();
        // Back from registration returns to sign-in with no exit prompt, and the yes/no group
        // leaves the layout.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RegistrationFragment"));
        assertNull(root.findViewById(R.id.checkYesNo));
        assertTrue(shown(root, R.id.signInUsername));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Back from sign-in asks before exiting: the negative button keeps the activity and the
        // positive one finishes it.
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit ? ", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
