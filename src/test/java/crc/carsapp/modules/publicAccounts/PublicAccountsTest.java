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
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.stubs.server.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The public account jobs (J27 to J38) from the app's start: the map, its Settings button, the
 * settings entries and the account screens they open, on accounts kept by the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountsTest {
    private static final String BASE = "http://localhost:8511/publicaccounts";
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret1";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Application m_app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // The controller is an app-wide singleton; each test is a fresh start of the app.
        Field controller = AppModuleConfigurator.class.getDeclaredField("SHARED_PUBLIC_ACCOUNTS_CONTROLLER");
        controller.setAccessible(true);
        controller.set(null, null);
        m_app = RuntimeEnvironment.getApplication();
        m_app.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("UserDidOnboarding", true)
                .putLong("AcceptedDisclaimerDate", System.currentTimeMillis()).commit();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    // J38: the logout entry invalidates the token and the settings show the login entry again.
    @Test
    public void logOutFromSettings() throws Exception {
        createAccount(EMAIL, PASSWORD, true, true);
        Activity settings = openSettings(startApp());
        assertTrue(preferenceTitles(settings).contains("Log out"));

        clickPreference(settings, "pref_publicAccounts_logout");
        AppTestSupport.settle(300);

        assertNull(defaultPrefs().getString("PublicAcctsAuthToken", null));
        assertEquals(0, defaultPrefs().getInt("PublicAcctsAccountID", 0));
        List<String> titles = preferenceTitles(settings);
        assertTrue(titles.contains("Log in to My 511"));
        assertFalse(titles.contains("Log out"));
        assertFalse(titles.contains("My profile"));
    }

    //region helpers
    private SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(m_app);
    }

    /** The app from its launcher, once the stored account (if any) is loaded. */
    private RootActivity startApp() {
        Intent launch = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
        RootActivity root = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
        AppTestSupport.settle(1000);
        return root;
    }

    private Activity openSettings(RootActivity root) throws Exception {
        root.findViewById(R.id.settings_btn).performClick();
        return AppTestSupport.launchNextStarted(root);
    }

    private static List<String> preferenceTitles(Activity settings) {
        ListView list = settings.findViewById(android.R.id.list);
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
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

    /** Creates an account on the server as its sign-up would; optionally active and logged in on this device. */
    private int createAccount(String email, String password, boolean activate, boolean loggedIn) throws IOException {
        JsonNode created = request("POST", "/accounts/createAccountAndLogin?appContextId=android",
                "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"" + email + "\",\"userId\":\"" + email
                        + "\",\"password\":\"" + password + "\"}");
        int id = created.path("userAccount").path("id").asInt();
        if (activate) {
            String token = Uri.parse(Server.lastMessageTo(email)).getQueryParameter("activationToken");
            request("POST", "/accounts/" + id + "/activate?activationToken=" + token, null);
        }
        if (loggedIn) {
            defaultPrefs().edit().putString("PublicAcctsAuthToken", created.path("authToken").path("id").asText())
                    .putInt("PublicAcctsAccountID", id).commit();
            m_app.getSharedPreferences("PublicAcctsPrefsKey", Context.MODE_PRIVATE).edit()
                    .putString("PublicAcctsUsername", email).commit();
        }
        return id;
    }

    /** The account as the server keeps it, read with a fresh login. */
    private JsonNode storedAccount(String email, String password) throws IOException {
        JsonNode token = request("POST", "/authTokens", "{\"userId\":\"" + email + "\",\"password\":\"" + password + "\"}");
        return request("GET", "/accounts/" + token.path("accountId").asInt() + "?authTokenId=" + token.path("id").asText(), null);
    }

    private static JsonNode request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JsonNode json = MAPPER.readTree(in);
            return status < 400 ? json : MAPPER.createObjectNode().put("status", status).set("error", json);
        }
    }
    //endregion
}
