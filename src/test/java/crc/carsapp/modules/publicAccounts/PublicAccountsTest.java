/*
 * Runs the public-account features end to end, from the map's Settings button through the account
 * screens, against accounts kept by the stub server. Each test begins with a fresh app state and
 * usually seeds the server through createAccount. Given loggedIn, that helper writes the token and
 * account id to the default preferences and the user name to a separate named store, so the app
 * starts signed in. Screens are driven by finding the settings entry by key, typing into fields
 * and pressing the action-bar header buttons. Dialogs are found by their fragment tag and polled
 * for up to a time limit. Outcomes are checked in both preference stores and in the server's own
 * copy, read back through a fresh login.
 */
package crc.carsapp.modules.publicAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.stubs.server.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The public account jobs from the app's start: the map, its Settings button, the
 * settings entries and the account screens they open, on accounts kept by the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountsTest {
    /**
     * Test credentials that the stub server accepts for accounts created through createAccount.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret1";
    /**
     * Fragment tag of the message dialogs; assertDialog and pressDialog look dialogs up by this
     * tag.
     */
    private static final String MESSAGE = "UserMessageDialogFragment";
    /**
     * Fragment tag of the single-field entry dialogs, such as the reset e-mail, the delete
     * password or the phone number.
     */
    private static final String ENTRY = "DataEntryDialogFragment";

    /**
     * The application from Robolectric, set before each test; both preference helpers read through
     * it.
     */
    private Application m_app;

    @Before
    public void setUp() throws Exception {
        // Started before every test, while it is stopped only once after the class; some tests
        // also stop it part way through.
        AppTestSupport.startServer();
        // The controller is an app-wide singleton; each test is a fresh start of the app.
        AppTestSupport.clearSharedControllers("SHARED_PUBLIC_ACCOUNTS_CONTROLLER");
        m_app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    // Log in from the settings' login entry; the settings then offer the account entries.
    @Test
    public void logIn() throws Exception {
        // The account id comes from the create response's userAccount.id, so the stored id can be
        // compared with it after logging in.
        int id = createAccount(EMAIL, PASSWORD, true, false).path("userAccount").path("id").asInt();
        Activity settings = openSettings(startApp());
        FragmentActivity login = (FragmentActivity) clickPreference(settings, "pref_publicAccounts_login");
        // The login form's fields and its combined button are used only after this button has been
        // pressed.
        login.findViewById(R.id.login_flow_button).performClick();
        Button button = login.findViewById(R.id.public_account_login_or_forgot_button);
        // Each type call replaces the whole field, so the e-mail and password tried below
        // overwrite one another.
        type(login, R.id.public_account_account_name_text_view, "ann@");
        type(login, R.id.public_account_account_password_text_view, PASSWORD);
        // With a password present the button reads "Log in"; with none it offers a reset (see
        // requestAPasswordReset).
        assertEquals("Log in", button.getText().toString());
        // Disabled while the e-mail is incomplete, as with "ann@".
        assertFalse(button.isEnabled());
        type(login, R.id.public_account_account_name_text_view, EMAIL);
        type(login, R.id.public_account_account_password_text_view, "abc");
        // Disabled again with a complete e-mail but the short "abc" password.
        assertFalse(button.isEnabled());
        type(login, R.id.public_account_account_password_text_view, PASSWORD);
        assertTrue(button.isEnabled());

        button.performClick();

        // Polls until the login screen finishes after the server's answer.
        assertTrue(AppTestSupport.settle(login::isFinishing));
        // The token and account id land in the default preferences, while the user name lands in
        // the named account store.
        assertNotNull(defaultPrefs().getString("PublicAcctsAuthToken", null));
        assertEquals(id, defaultPrefs().getInt("PublicAcctsAccountID", 0));
        assertEquals(EMAIL, accountPrefs().getString("PublicAcctsUsername", null));
        // The settings list already shows the signed-in entries without being reopened.
        List<String> titles = preferenceTitles(settings);
        assertTrue(titles.contains("Log out"));
        assertTrue(titles.contains("My profile"));
        assertFalse(titles.contains("Log in to My 511"));
    }

    @Test
    public void logInWithAWrongPassword() throws Exception {
        createAccount(EMAIL, PASSWORD, true, false);
        FragmentActivity login = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_login");
        login.findViewById(R.id.login_flow_button).performClick();
        type(login, R.id.public_account_account_name_text_view, EMAIL);
        type(login, R.id.public_account_account_password_text_view, "wrong1");

        login.findViewById(R.id.public_account_login_or_forgot_button).performClick();

        // The refusal appears as a message dialog, while the screen stays open and no token is
        // stored.
        assertDialog(login, "Unable to log in. Check your e-mail and password.");
        assertFalse(login.isFinishing());
        assertNull(defaultPrefs().getString("PublicAcctsAuthToken", null));
    }

    // A stored session the server no longer knows (401 on the account) is dropped at start.
    @Test
    public void aSessionTheServerRefusesIsDroppedAtStart() throws Exception {
        // Seeds a token the server never issued, for account 1; commit writes it at once, before
        // the app starts.
        defaultPrefs().edit().putString("PublicAcctsAuthToken", "stale").putInt("PublicAcctsAccountID", 1).commit();
        Activity settings = openSettings(startApp());

        // contains is checked rather than a null value, so the key itself must be removed, not
        // just emptied.
        assertFalse(defaultPrefs().contains("PublicAcctsAuthToken"));
        assertTrue(preferenceTitles(settings).contains("Log in to My 511"));
    }

    // With the password empty the button asks for a reset, pre-filled with the cached e-mail.
    @Test
    public void requestAPasswordReset() throws Exception {
        createAccount(EMAIL, PASSWORD, true, false);
        // Only the user name is cached, with no token, so the app starts signed out but can
        // pre-fill the e-mail.
        accountPrefs().edit().putString("PublicAcctsUsername", EMAIL).commit();
        FragmentActivity login = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_login");
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.public_account_account_name_text_view)).getText().toString());
        Button button = login.findViewById(R.id.public_account_login_or_forgot_button);
        // An empty password field turns the button into a reset request.
        assertEquals("Forgot password?", button.getText().toString());

        button.performClick();
        assertEquals(EMAIL, dialogEntry(login).getText().toString());
        // An address with no account on the server, so the reset is refused with a message naming
        // it.
        dialogEntry(login).setText("nobody@example.com");
        pressDialog(login, ENTRY, AlertDialog.BUTTON_POSITIVE);
        assertDialog(login, "No account exists for nobody@example.com.");
        pressDialog(login, MESSAGE, AlertDialog.BUTTON_POSITIVE);

        // The second request uses the entry's pre-filled cached e-mail and succeeds, finishing the
        // login screen.
        button.performClick();
        pressDialog(login, ENTRY, AlertDialog.BUTTON_POSITIVE);

        assertTrue(AppTestSupport.settle(login::isFinishing));
        // The reset message is not a link, which tells it apart from the activation message that
        // starts with one.
        assertFalse(Server.lastMessageTo(EMAIL).startsWith("http"));
    }

    // A controller restored from its parcel sends its requests to the server.
    @Test
    public void aControllerRestoredFromItsParcelReachesTheServer() throws Exception {
        createAccount(EMAIL, PASSWORD, true, false);
        // The controller is written to a parcel and rebuilt from it, to check that the rebuilt
        // copy still reaches the server.
        Parcel parcel = Parcel.obtain();
        AppModuleConfigurator.getSharedInstance().getPublicAccountsController(startApp()).writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading after the written
        // data.
        parcel.setDataPosition(0);
        // A one-slot array, so the callback can report success to the polling lambda.
        boolean[] sent = new boolean[1];
        PublicAccountsController.CREATOR.createFromParcel(parcel).forgotPassword(EMAIL, (action, successful, message) -> sent[0] = successful);
        assertTrue(AppTestSupport.settle(() -> sent[0]));
    }

    // Sign up and the terms of use: the form's checks, disagree and agree, the e-mail.
    @Test
    public void createAnAccount() throws Exception {
        // An address with no account yet, so this sign-up is accepted.
        String email = "bob@example.com";
        FragmentActivity login = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_login");
        // Next stays disabled until an e-mail is typed on the login form.
        Button next = login.findViewById(R.id.new_public_account_next_button);
        assertFalse(next.isEnabled());
        type(login, R.id.public_account_account_name_text_view, email);
        next.performClick();
        AppTestSupport.settle(300);

        // The create form starts with the e-mail typed on the login form.
        assertEquals(email, ((EditText) login.findViewById(R.id.public_account_create_account_email)).getText().toString());
        type(login, R.id.public_account_create_account_first_name, "Bob");
        type(login, R.id.public_account_create_account_last_name, "Ray");
        type(login, R.id.public_account_create_account_password, "pass1");
        // Mismatched passwords keep Save disabled, matching ones enable it, and an incomplete
        // e-mail disables it again.
        type(login, R.id.public_account_create_account_confirm_password, "pass2");
        assertFalse(headerButton(login, R.id.your511_save_button).isEnabled());
        type(login, R.id.public_account_create_account_confirm_password, "pass1");
        assertTrue(headerButton(login, R.id.your511_save_button).isEnabled());
        type(login, R.id.public_account_create_account_email, "bob@");
        assertFalse(headerButton(login, R.id.your511_save_button).isEnabled());
        type(login, R.id.public_account_create_account_email, email);
        // Save leads to the terms of use, loaded from the server's terms page.
        headerButton(login, R.id.your511_save_button).performClick();
        AppTestSupport.settle(300);

        WebView terms = login.findViewById(R.id.terms_of_use_webview);
        assertEquals("http://localhost:8511/pages/termsOfUse", shadowOf(terms).getLastLoadedUrl());
        // Cancelling the terms asks for confirmation; once that is accepted, the form is shown
        // again with the typed first name kept.
        headerButton(login, R.id.your511_cancel_button).performClick();
        pressDialog(login, MESSAGE, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bob", ((EditText) login.findViewById(R.id.public_account_create_account_first_name)).getText().toString());

        // The confirmation password is typed again before the form is saved a second time.
        type(login, R.id.public_account_create_account_confirm_password, "pass1");
        headerButton(login, R.id.your511_save_button).performClick();
        AppTestSupport.settle(300);
        // On the terms page, the header's save button reads Agree.
        assertEquals("Agree", headerButton(login, R.id.your511_save_button).getText().toString());
        headerButton(login, R.id.your511_save_button).performClick();
        // Agreeing brings a message to confirm, then the message naming the address the
        // confirmation went to.
        pressDialog(login, MESSAGE, AlertDialog.BUTTON_POSITIVE);

        assertDialog(login, "A confirmation e-mail has been sent to " + email
                + ". Follow the link in it to activate your account.");
        pressDialog(login, MESSAGE, AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        // The server's last message to the new address is its activation link, with the account id
        // as a query parameter.
        assertTrue(Server.lastMessageTo(email).startsWith("http://localhost/activateAccount?accountId="));
        assertEquals(email, accountPrefs().getString("PublicAcctsUsername", null));
        // Until the link is followed, the stored account status is PENDING.
        assertEquals("PENDING", storedAccount(email, "pass1").path("accountStatus").asText());
    }

    @Test
    public void createAnAccountTheServerRefuses() throws Exception {
        // The address already has an account, so the server refuses the sign-up.
        createAccount(EMAIL, PASSWORD, true, false);
        FragmentActivity login = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_login");
        type(login, R.id.public_account_account_name_text_view, EMAIL);
        login.findViewById(R.id.new_public_account_next_button).performClick();
        AppTestSupport.settle(300);
        type(login, R.id.public_account_create_account_first_name, "Ann");
        type(login, R.id.public_account_create_account_last_name, "Lee");
        type(login, R.id.public_account_create_account_password, "pass1");
        type(login, R.id.public_account_create_account_confirm_password, "pass1");
        headerButton(login, R.id.your511_save_button).performClick();
        AppTestSupport.settle(300);
        // The second header press is the Agree on the terms page, which brings the confirmation
        // message.
        headerButton(login, R.id.your511_save_button).performClick();
        // The server's answer comes only once the confirmation's dismissal has queued its fragment transaction.
        AlertDialog shown = (AlertDialog) dialog(login, MESSAGE, 10000);
        // Kept to watch its private mDismissed flag while the main looper is stepped below.
        DialogFragment confirm = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(MESSAGE);
        // The controller's private executor, read by reflection so the test can hold back its
        // queued work.
        ExecutorService requests = ReflectionHelpers.getField(AppModuleConfigurator.getSharedInstance().getPublicAccountsController(login), "m_executorService");
        CountDownLatch answer = new CountDownLatch(1);
        // A task that waits on the latch occupies the executor until countDown below.
        requests.execute(() -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Confirming the dialog starts its dismissal on the main looper.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Steps the main looper one task at a time until the fragment is dismissed, so the
        // dismissal is done before the held-back answer is released.
        while (!(Boolean) ReflectionHelpers.getField(confirm, "mDismissed")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Releases the latch so the executor can run the refused sign-up.
        answer.countDown();
        // An empty task submitted now and waited on with get returns only once the executor has
        // reached it.
        requests.submit(() -> { }).get();

        assertDialog(login, "An account already exists for " + EMAIL + ".");
        // After the refusal the create form stays, still holding the e-mail.
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.public_account_create_account_email)).getText().toString());
        assertFalse(login.isFinishing());
    }

    // The e-mailed link opens the map, which activates the account.
    @Test
    public void activateFromTheEmailedLink() throws Exception {
        // Created inactive but signed in on this device, so the e-mailed link activates this
        // device's account.
        createAccount(EMAIL, PASSWORD, false, true);
        // Opens the server's activation message as a view intent, as tapping the link would.
        RootActivity root = openLink(Server.lastMessageTo(EMAIL));

        assertDialog(root, "Your account is now active.");
        // The server's copy must now be ACTIVE, not just the app's message.
        assertEquals("ACTIVE", storedAccount(EMAIL, PASSWORD).path("accountStatus").asText());
    }

    @Test
    public void activationLinksIgnoredOrRefused() throws Exception {
        // Active and signed in, so the app has an active account when the links are opened.
        createAccount(EMAIL, PASSWORD, true, true);
        startApp();
        // The account of this device is active already: no request (it would be refused now).
        assertNull(dialog(openLink(Server.lastMessageTo(EMAIL)), MESSAGE, 1000));
        // A link carrying only an account id also brings no message within 1 s.
        assertNull(dialog(openLink("http://localhost/activateAccount?accountId=1"), MESSAGE, 1000));

        // A second account, inactive and not signed in here, whose id the next link targets with a
        // wrong token.
        int other = createAccount("bob@example.com", PASSWORD, false, false).path("userAccount").path("id").asInt();
        RootActivity root = openLink("http://localhost/activateAccount?accountId=" + other + "&activationToken=wrong");

        assertDialog(root, "The activation token is not valid for this account.");
        // A refused activation leaves the device signed out.
        assertNull(defaultPrefs().getString("PublicAcctsAuthToken", null));
    }

    // The profile page, then a new name and a new e-mail saved on the server.
    @Test
    public void viewAndEditMyProfile() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity info = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_profile");
        // The overview shows the full name on the name button and the e-mail on the e-mail button.
        assertEquals("Ann Lee", buttonText(info, R.id.public_account_edit_name_button));
        assertEquals(EMAIL, buttonText(info, R.id.public_account_edit_email_button));

        info.findViewById(R.id.public_account_edit_name_button).performClick();
        AppTestSupport.settle(300);
        // Save stays disabled until a field of the name editor changes.
        assertFalse(headerButton(info, R.id.your511_save_button).isEnabled());
        type(info, R.id.public_account_edit_first_name, "Anna");
        headerButton(info, R.id.your511_save_button).performClick();
        // Polls until the overview shows the first name saved with the old last name.
        assertTrue(AppTestSupport.settle(() -> "Anna Lee".equals(buttonText(info, R.id.public_account_edit_name_button))));

        String email = "anna@example.com";
        info.findViewById(R.id.public_account_edit_email_button).performClick();
        AppTestSupport.settle(300);
        type(info, R.id.public_account_edit_email_address, "anna@");
        // An incomplete address keeps Save disabled.
        assertFalse(headerButton(info, R.id.your511_save_button).isEnabled());
        type(info, R.id.public_account_edit_email_address, email);
        headerButton(info, R.id.your511_save_button).performClick();

        assertDialog(info, "A confirmation e-mail has been sent to your new address.");
        assertEquals(email, buttonText(info, R.id.public_account_edit_email_button));
        // The cached user name follows the new e-mail.
        assertEquals(email, accountPrefs().getString("PublicAcctsUsername", null));
        // Logging in with the new e-mail and the old password reads back the server's copy.
        JsonNode stored = storedAccount(email, PASSWORD);
        assertEquals("Anna", stored.path("firstName").asText());
        assertEquals(email, stored.path("email").asText());
    }

    @Test
    public void editMyEmailTheServerRefuses() throws Exception {
        // A second account takes the address that the edit below tries to use.
        createAccount("bob@example.com", PASSWORD, true, false);
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity info = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_profile");
        info.findViewById(R.id.public_account_edit_email_button).performClick();
        AppTestSupport.settle(300);
        type(info, R.id.public_account_edit_email_address, "bob@example.com");
        headerButton(info, R.id.your511_save_button).performClick();

        assertDialog(info, "An account already exists for bob@example.com.");
        // The e-mail editor stays open after the refusal.
        assertNotNull(info.findViewById(R.id.public_account_edit_email_address));
        // The server keeps the old address.
        assertEquals(EMAIL, storedAccount(EMAIL, PASSWORD).path("email").asText());
    }

    // The profile and the alerts screens close when the account can't be loaded.
    @Test
    public void accountScreensCloseWhenTheAccountCannotBeRetrieved() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        // Stopped after the accounts are seeded, so the app starts signed in but cannot retrieve
        // the account.
        Server.stop();
        Activity settings = openSettings(startApp());
        // Both entries are opened from the same settings activity; each screen must show the error
        // and close once it is confirmed.
        for (String entry : new String[] {"pref_publicAccounts_profile", "pref_publicAccounts_alertSettings"}) {
            FragmentActivity screen = (FragmentActivity) clickPreference(settings, entry);
            assertDialog(screen, "Unable to retrieve account");
            pressDialog(screen, MESSAGE, AlertDialog.BUTTON_POSITIVE);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void changeMyPassword() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity info = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_profile");
        info.findViewById(R.id.public_account_change_password_button).performClick();
        AppTestSupport.settle(300);
        type(info, R.id.public_account_change_password_current_password, PASSWORD);
        type(info, R.id.public_account_change_password_new_password, "newpass");
        // The two new passwords differ by one letter, which keeps Save disabled.
        type(info, R.id.public_account_change_password_new_password_again, "newpasz");
        assertFalse(headerButton(info, R.id.your511_save_button).isEnabled());
        type(info, R.id.public_account_change_password_new_password_again, "newpass");
        headerButton(info, R.id.your511_save_button).performClick();

        // The profile overview, found by its name button, appears again once the change is saved.
        assertTrue(AppTestSupport.settle(() -> info.findViewById(R.id.public_account_edit_name_button) != null));
        // A login with the old password now returns the server's error body with status 401 (see
        // storedAccount).
        assertEquals(401, storedAccount(EMAIL, PASSWORD).path("status").asInt());
        assertEquals(EMAIL, storedAccount(EMAIL, "newpass").path("email").asText());
    }

    // A wrong current password, then "forgot password" from the same page.
    @Test
    public void changeMyPasswordRefusedThenForgotten() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity info = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_profile");
        info.findViewById(R.id.public_account_change_password_button).performClick();
        AppTestSupport.settle(300);
        type(info, R.id.public_account_change_password_current_password, "wrong1");
        type(info, R.id.public_account_change_password_new_password, "newpass");
        type(info, R.id.public_account_change_password_new_password_again, "newpass");
        headerButton(info, R.id.your511_save_button).performClick();
        // A wrong current password is refused with a message, and the screen stays open.
        assertDialog(info, "The current password is incorrect.");
        pressDialog(info, MESSAGE, AlertDialog.BUTTON_POSITIVE);

        info.findViewById(R.id.public_account_change_password_forgot_button).performClick();
        // The reset entry on this page is pre-filled with the account's e-mail.
        assertEquals(EMAIL, dialogEntry(info).getText().toString());
        pressDialog(info, ENTRY, AlertDialog.BUTTON_POSITIVE);

        // Polls until the last message to the address is the non-link reset message.
        assertTrue(AppTestSupport.settle(() -> !Server.lastMessageTo(EMAIL).startsWith("http")));
        // Logging in with the old password still works, so the reset request changed nothing yet.
        assertEquals(EMAIL, storedAccount(EMAIL, PASSWORD).path("email").asText());
    }

    // The password is asked (masked); a wrong one is refused, the right one deletes.
    @Test
    public void deleteMyAccount() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity info = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_profile");
        info.findViewById(R.id.public_account_delete_account_button).performClick();
        // The entry asks for the password with a password input type and masks what is typed.
        assertTrue((dialogEntry(info).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        assertTrue(dialogEntry(info).getTransformationMethod() instanceof PasswordTransformationMethod);
        dialogEntry(info).setText("wrong1");
        pressDialog(info, ENTRY, AlertDialog.BUTTON_POSITIVE);
        assertDialog(info, "The password is incorrect.");
        pressDialog(info, MESSAGE, AlertDialog.BUTTON_POSITIVE);
        // A wrong password keeps the profile open; the dialog is opened a second time for the
        // right one.
        assertFalse(info.isFinishing());

        info.findViewById(R.id.public_account_delete_account_button).performClick();
        dialogEntry(info).setText(PASSWORD);
        pressDialog(info, ENTRY, AlertDialog.BUTTON_POSITIVE);

        // Polls until the profile closes after the delete.
        assertTrue(AppTestSupport.settle(info::isFinishing));
        // Deleting clears the cached user name and removes the token and id keys, and the server
        // then refuses a login with 401.
        assertNull(accountPrefs().getString("PublicAcctsUsername", null));
        assertFalse(defaultPrefs().contains("PublicAcctsAccountID"));
        assertFalse(defaultPrefs().contains("PublicAcctsAuthToken"));
        assertEquals(401, storedAccount(EMAIL, PASSWORD).path("status").asInt());
    }

    @Test
    public void readThePrivacyPolicy() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity info = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_profile");
        info.findViewById(R.id.public_account_privacy_policy_button).performClick();
        AppTestSupport.settle(300);

        WebView page = info.findViewById(R.id.privacy_policy_webview);
        assertEquals("http://localhost:8511/pages/privacyPolicy", shadowOf(page).getLastLoadedUrl());
        // The header's back button returns from the policy page to the profile overview.
        headerView(info, R.id.public_account_custom_back_button).performClick();
        AppTestSupport.settle(300);
        assertEquals("Ann Lee", buttonText(info, R.id.public_account_edit_name_button));
    }

    // The alert level and statewide emergencies saved; then a save the server refuses.
    @Test
    public void configureMyAlertSettings() throws Exception {
        int id = createAccount(EMAIL, PASSWORD, true, true).path("userAccount").path("id").asInt();
        FragmentActivity alerts = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_alertSettings");
        // A new account's alert level is shown as All.
        assertEquals("All", buttonText(alerts, R.id.public_account_my_alerts_settings_button));
        alerts.findViewById(R.id.public_account_my_alerts_settings_button).performClick();
        AppTestSupport.settle(300);
        // The hint about receiving many messages shows for the All level and hides once Critical
        // is picked.
        View hint = alerts.findViewById(R.id.public_accounts_my_alerts_high_number_of_messages_text_view);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Save stays disabled until a choice changes.
        assertFalse(headerButton(alerts, R.id.your511_save_button).isEnabled());

        alerts.findViewById(R.id.public_accounts_critical_reports_button).performClick();
        assertEquals(View.INVISIBLE, hint.getVisibility());
        alerts.findViewById(R.id.public_accounts_my_alerts_statewide_emergency_switch).performClick();
        headerButton(alerts, R.id.your511_save_button).performClick();

        assertTrue(AppTestSupport.settle(() -> "Critical".equals(buttonText(alerts, R.id.public_account_my_alerts_settings_button))));
        assertTrue(((CheckBox) alerts.findViewById(R.id.public_account_my_alerts_statewide_checkbox)).isChecked());
        JsonNode stored = storedAccount(EMAIL, PASSWORD).path("alertSettings");
        // Critical is saved as priorityThreshold 1; seeMyAlertsOverview stores 3, which the
        // overview shows as Urgent.
        assertEquals(1, stored.path("priorityThreshold").asInt());
        assertTrue(stored.path("statewideEmergencyAlertsEnabled").asBoolean());

        alerts.findViewById(R.id.public_account_my_alerts_settings_button).performClick();
        AppTestSupport.settle(300);
        alerts.findViewById(R.id.public_accounts_urgent_reports_button).performClick();
        // Deletes the account directly on the server, so the next save is refused with a message
        // naming the missing id.
        AppTestSupport.accountsRequest("DELETE", "/accounts/" + id + "?password=" + PASSWORD, null);
        headerButton(alerts, R.id.your511_save_button).performClick();
        assertDialog(alerts, "No account with id " + id + ".");
        // The level editor stays open after the refusal.
        assertNotNull(alerts.findViewById(R.id.public_accounts_urgent_reports_button));
    }

    // The carrier list from the server; the chosen one shows in the overview.
    @Test
    public void chooseMyMobileCarrier() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity alerts = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_alertSettings");
        // With no carrier set, the carrier button shows an empty text.
        assertEquals("", buttonText(alerts, R.id.public_account_my_alerts_carrier_button));
        alerts.findViewById(R.id.public_account_my_alerts_carrier_button).performClick();
        AppTestSupport.settle(300);

        ListView list = alerts.findViewById(R.id.public_account_mobile_carriers_list_view);
        // The server offers two carriers; the one at index 1 is picked.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Other Mobile", list.getAdapter().getItem(1).toString());
        // The row view is built from the adapter itself, because the list's children may not be
        // laid out yet.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppTestSupport.settle(300);

        assertEquals("Other Mobile", buttonText(alerts, R.id.public_account_my_alerts_carrier_button));
    }

    // A carrier chosen for a verified phone reaches the server through the phone's verification.
    @Test
    public void chooseAnotherCarrierForAVerifiedPhone() throws Exception {
        // Before the app starts, the account is given a phone verified on carrier 1.
        verifyPhoneOnServer(createAccount(EMAIL, PASSWORD, true, true));
        FragmentActivity alerts = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_alertSettings");
        alerts.findViewById(R.id.public_account_my_alerts_carrier_button).performClick();
        AppTestSupport.settle(300);
        ListView list = alerts.findViewById(R.id.public_account_mobile_carriers_list_view);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppTestSupport.settle(300);

        // Changing the carrier of a verified phone shows the verify button again.
        View verify = alerts.findViewById(R.id.public_account_my_alerts_verify_phone_button);
        assertEquals(View.VISIBLE, verify.getVisibility());
        verify.performClick();
        pressDialog(alerts, MESSAGE, AlertDialog.BUTTON_POSITIVE);
        // The verification code is whatever the server last texted to the number.
        type(alerts, R.id.public_account_my_alerts_verification_code_text_field, Server.lastMessageTo("3035550100"));
        alerts.findViewById(R.id.public_account_my_alerts_submit_verification_code_button).performClick();
        // Carrier index 1 of the list is saved as mobileCarrierId 2 once the phone is verified
        // again.
        assertTrue(AppTestSupport.settle(() -> storedAccount(EMAIL, PASSWORD).path("alertSettings").path("mobileCarrierId").asInt() == 2));
    }

    // A new number, the code the server texts to it, verified.
    @Test
    public void verifyMyPhoneByTheTextedCode() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity alerts = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_alertSettings");
        alerts.findViewById(R.id.public_account_my_alerts_phone_button).performClick();
        // The number is typed in display form; the message repeats it formatted the same way.
        dialogEntry(alerts).setText("(303) 555-0100");
        pressDialog(alerts, ENTRY, AlertDialog.BUTTON_POSITIVE);

        assertDialog(alerts, "A verification code has been sent to (303) 555-0100.");
        pressDialog(alerts, MESSAGE, AlertDialog.BUTTON_POSITIVE);
        Button submit = alerts.findViewById(R.id.public_account_my_alerts_submit_verification_code_button);
        // A three-digit code keeps Submit disabled.
        type(alerts, R.id.public_account_my_alerts_verification_code_text_field, "123");
        assertFalse(submit.isEnabled());
        type(alerts, R.id.public_account_my_alerts_verification_code_text_field, Server.lastMessageTo("3035550100"));
        submit.performClick();

        // The phone button shows the formatted number, while the server stores only its digits.
        assertTrue(AppTestSupport.settle(() -> "(303) 555-0100".equals(buttonText(alerts, R.id.public_account_my_alerts_phone_button))));
        assertEquals(View.GONE, alerts.findViewById(R.id.public_account_my_alerts_verify_phone_button).getVisibility());
        assertEquals("3035550100", storedAccount(EMAIL, PASSWORD).path("alertSettings").path("phoneNumber").asText());
    }

    // A wrong code, a resent code, and leaving unverified after the warning.
    @Test
    public void verifyMyPhoneWithAWrongCodeThenLeave() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity alerts = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_alertSettings");
        alerts.findViewById(R.id.public_account_my_alerts_phone_button).performClick();
        dialogEntry(alerts).setText("3035550100");
        pressDialog(alerts, ENTRY, AlertDialog.BUTTON_POSITIVE);
        pressDialog(alerts, MESSAGE, AlertDialog.BUTTON_POSITIVE);
        String code = Server.lastMessageTo("3035550100");
        // Picks a code sure to differ from the one sent: 111111 if the server sent 000000,
        // otherwise 000000.
        type(alerts, R.id.public_account_my_alerts_verification_code_text_field, code.equals("000000") ? "111111" : "000000");
        alerts.findViewById(R.id.public_account_my_alerts_submit_verification_code_button).performClick();
        assertDialog(alerts, "The verification code is not correct.");
        pressDialog(alerts, MESSAGE, AlertDialog.BUTTON_POSITIVE);

        // Resending the code brings the same message as the first send.
        alerts.findViewById(R.id.public_accounts_my_alerts_resend_verification_code_button).performClick();
        assertDialog(alerts, "A verification code has been sent to (303) 555-0100.");
        pressDialog(alerts, MESSAGE, AlertDialog.BUTTON_POSITIVE);

        // Leaving with the phone unverified brings a warning first.
        headerView(alerts, R.id.public_account_custom_back_button).performClick();
        assertDialog(alerts, "Your phone number is not verified yet.");
        pressDialog(alerts, MESSAGE, AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.settle(300);
        // After the warning, the overview still shows the number with its verify button, while the
        // server holds no phone number.
        assertEquals("(303) 555-0100", buttonText(alerts, R.id.public_account_my_alerts_phone_button));
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.public_account_my_alerts_verify_phone_button).getVisibility());
        assertEquals("", storedAccount(EMAIL, PASSWORD).path("alertSettings").path("phoneNumber").asText());
    }

    // The overview of settings kept by the server; text alerts switched and saved, then refused; back.
    @Test
    public void seeMyAlertsOverview() throws Exception {
        JsonNode created = createAccount(EMAIL, PASSWORD, true, true);
        // The account path and the token query used by the direct server requests below.
        String account = "/accounts/" + created.path("userAccount").path("id").asInt();
        String token = "?authTokenId=" + created.path("authToken").path("id").asText();
        verifyPhoneOnServer(created);
        // Sets threshold 3 and statewide alerts on the server before the app starts, so the
        // overview loads them.
        AppTestSupport.accountsRequest("PUT", account + "/settings/alertd" + token, "{\"priorityThreshold\":3,\"statewideEmergencyAlertsEnabled\":true}");
        FragmentActivity alerts = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_alertSettings");

        assertEquals("(303) 555-0100", buttonText(alerts, R.id.public_account_my_alerts_phone_button));
        assertEquals(View.GONE, alerts.findViewById(R.id.public_account_my_alerts_verify_phone_button).getVisibility());
        // Carrier 1, set by verifyPhoneOnServer, shows by its name.
        assertEquals("Sample Wireless", buttonText(alerts, R.id.public_account_my_alerts_carrier_button));
        assertEquals("Urgent", buttonText(alerts, R.id.public_account_my_alerts_settings_button));
        assertTrue(((CheckBox) alerts.findViewById(R.id.public_account_my_alerts_statewide_checkbox)).isChecked());
        CheckBox sms = alerts.findViewById(R.id.public_account_my_alerts_sms_checkbox);
        assertFalse(sms.isChecked());

        sms.performClick();
        // Ticking text alerts saves at once; the poll waits for the server's copy to change.
        assertTrue(AppTestSupport.settle(() -> storedAccount(EMAIL, PASSWORD).path("alertSettings").path("smsAlertEnabled").asBoolean()));
        AppTestSupport.settle(500); // the app's own answer to that save

        // With the account deleted, unticking the box is refused.
        AppTestSupport.accountsRequest("DELETE", account + "?password=" + PASSWORD, null);
        sms.performClick();
        assertDialog(alerts, "No account with id " + created.path("userAccount").path("id").asInt() + ".");
        // After the refusal the box is ticked again, its state before the second click.
        assertTrue(sms.isChecked());
        pressDialog(alerts, MESSAGE, AlertDialog.BUTTON_POSITIVE);

        // The header's back button finishes the alerts screen.
        headerView(alerts, R.id.public_account_custom_back_button).performClick();
        assertTrue(alerts.isFinishing());
    }

    // After a saved alert level, a text-alerts save that fails (server down) unticks the box again.
    @Test
    public void aFailedTextAlertsSaveAfterALevelSave() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        FragmentActivity alerts = (FragmentActivity) clickPreference(openSettings(startApp()), "pref_publicAccounts_alertSettings");
        alerts.findViewById(R.id.public_account_my_alerts_settings_button).performClick();
        AppTestSupport.settle(300);
        alerts.findViewById(R.id.public_accounts_critical_reports_button).performClick();
        headerButton(alerts, R.id.your511_save_button).performClick();
        // A level save completes first, so the failure below comes from a later save on the same
        // screen.
        assertTrue(AppTestSupport.settle(() -> "Critical".equals(buttonText(alerts, R.id.public_account_my_alerts_settings_button))));

        // Stopped so the text-alerts save cannot reach the server.
        Server.stop();
        CheckBox sms = alerts.findViewById(R.id.public_account_my_alerts_sms_checkbox);
        sms.performClick();
        // Waits up to 10 s for the failure message; the box must then be unticked again.
        assertNotNull(dialog(alerts, MESSAGE, 10000));
        assertFalse(sms.isChecked());
    }

    // The logout entry invalidates the token and the settings show the login entry again.
    @Test
    public void logOutFromSettings() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        Activity settings = openSettings(startApp());
        assertTrue(preferenceTitles(settings).contains("Log out"));

        // Logout opens no screen, so the activity returned by clickPreference is ignored.
        clickPreference(settings, "pref_publicAccounts_logout");
        AppTestSupport.settle(300);

        assertNull(defaultPrefs().getString("PublicAcctsAuthToken", null));
        // 0 is the getInt default, so this holds whether the id key was removed or set to 0.
        assertEquals(0, defaultPrefs().getInt("PublicAcctsAccountID", 0));
        List<String> titles = preferenceTitles(settings);
        assertTrue(titles.contains("Log in to My 511"));
        assertFalse(titles.contains("Log out"));
        assertFalse(titles.contains("My profile"));
    }

    //region helpers
    private SharedPreferences defaultPrefs() {
        // Holds the token and the account id.
        return PreferenceManager.getDefaultSharedPreferences(m_app);
    }

    private SharedPreferences accountPrefs() {
        // A separate named store that holds the cached user name.
        return m_app.getSharedPreferences("PublicAcctsPrefsKey", Context.MODE_PRIVATE);
    }

    /** The app from its launcher, once the account of a logged-in user is loaded. */
    private RootActivity startApp() {
        // Uses the package's launcher intent, so the root activity starts as it does from the
        // launcher.
        Intent launch = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
        RootActivity root = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
        PublicAccountsController accounts = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(root);
        // Returns at once when signed out; when signed in, it waits until the account's
        // information has been retrieved.
        AppTestSupport.settle(() -> !accounts.isLoggedIn(accounts.getPublicAccount())
                || accounts.informationRetrieved(accounts.getPublicAccount()));
        return root;
    }

    /** The map opened by a link, as the system opens it. */
    private static RootActivity openLink(String link) {
        // A view intent carrying the link's URI, followed by a fixed 300 ms for the app to act on
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        RootActivity root = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
        AppTestSupport.settle(300);
        return root;
    }

    private static Activity openSettings(RootActivity root) throws Exception {
        root.findViewById(R.id.settings_btn).performClick();
        return AppTestSupport.launchNextStarted(root);
    }

    private static List<String> preferenceTitles(Activity settings) {
        // Every adapter item is cast to Preference; String.valueOf turns a missing title into the
        // text "null".
        ListAdapter adapter = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Taps a settings entry; returns the screen it opens, if any. */
    private static Activity clickPreference(Activity settings, String key) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(list, i, adapter.getItemId(i));
                return AppTestSupport.launchNextStarted(settings);
            }
        }
        throw new AssertionError("No settings entry " + key);
    }

    /**
     * setText replaces the field's whole content, so a later call overwrites an earlier one.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the view is absent, so polling lambdas can call it before a screen has its
     * button.
     */
    private static String buttonText(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** A view of the save/cancel or back header that the account screens put in the action bar. */
    private static View headerView(Activity activity, int id) {
        // The account screens put their header in the framework action bar's custom view, so its
        // buttons are looked up there.
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    private static Button headerButton(Activity activity, int id) {
        return (Button) headerView(activity, id);
    }

    /** The shown dialog of the dialog fragment with the tag, waiting up to the given time; null if none. */
    private static Dialog dialog(FragmentActivity activity, String tag, long millis) {
        Dialog[] found = new Dialog[1];
        // A 1000 ms limit, as in activationLinksIgnoredOrRefused, is used to show that no message
        // appears.
        long end = System.currentTimeMillis() + millis;
        AppTestSupport.settle(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            found[0] = dialog != null && dialog.isShowing() ? dialog : null;
            return found[0] != null || System.currentTimeMillis() > end;
        });
        return found[0];
    }

    /**
     * Waits up to 10 s and fails when the dialog never shows.
     */
    private static List<String> dialogTexts(FragmentActivity activity, String tag) {
        Dialog dialog = dialog(activity, tag, 10000);
        assertNotNull("No dialog " + tag, dialog);
        return AppTestSupport.visibleTexts(dialog.getWindow().getDecorView());
    }

    /**
     * Only message-tagged dialogs are searched; the failure message lists the texts that were
     * visible.
     */
    private static void assertDialog(FragmentActivity activity, String text) {
        List<String> texts = dialogTexts(activity, MESSAGE);
        assertTrue(texts.toString(), texts.contains(text));
    }

    private static EditText dialogEntry(FragmentActivity activity) {
        Dialog dialog = dialog(activity, ENTRY, 10000);
        assertNotNull("No data entry dialog", dialog);
        // The entry dialog's single text field, found by its id inside the dialog.
        return dialog.findViewById(R.id.data_entry_dialog_fragment_edit_text);
    }

    /**
     * Clicks one of the dialog's buttons and then waits 300 ms for what the click starts.
     */
    private static void pressDialog(FragmentActivity activity, String tag, int button) {
        Dialog dialog = dialog(activity, tag, 10000);
        assertNotNull("No dialog " + tag, dialog);
        ((AlertDialog) dialog).getButton(button).performClick();
        AppTestSupport.settle(300);
    }

    /** Creates an account on the server as its sign-up does; optionally active, and logged in on this device. */
    private JsonNode createAccount(String email, String password, boolean activate, boolean loggedIn) {
        JsonNode created = AppTestSupport.createAccount(email, password, activate);
        int id = created.path("userAccount").path("id").asInt();
        if (loggedIn) {
            defaultPrefs().edit().putString("PublicAcctsAuthToken", created.path("authToken").path("id").asText())
                    .putInt("PublicAcctsAccountID", id).commit();
            accountPrefs().edit().putString("PublicAcctsUsername", email).commit();
        }
        return created;
    }

    /** Gives the created account the phone (303) 555-0100 on carrier 1, verified, as the server's change and verify requests do. */
    private static void verifyPhoneOnServer(JsonNode created) {
        String account = "/accounts/" + created.path("userAccount").path("id").asInt();
        String token = "?authTokenId=" + created.path("authToken").path("id").asText();
        AppTestSupport.accountsRequest("POST", account + "/settings/sms/change" + token, "{\"phoneNumber\":\"3035550100\",\"mobileCarrierId\":1}");
        AppTestSupport.accountsRequest("POST", account + "/settings/sms/verify" + token + "&verificationCode=" + Server.lastMessageTo("3035550100"), null);
    }

    /** The account as the server keeps it, read with a fresh login (or the login's error). */
    private static JsonNode storedAccount(String email, String password) {
        JsonNode token = AppTestSupport.accountsRequest("POST", "/authTokens", "{\"userId\":\"" + email + "\",\"password\":\"" + password + "\"}");
        if (token.has("status")) {
            return token;
        }
        // Reads the account with the new token's id, so the values come from the server and not
        // from the app.
        return AppTestSupport.accountsRequest("GET", "/accounts/" + token.path("accountId").asInt() + "?authTokenId=" + token.path("id").asText(), null);
    }
    //endregion
}
