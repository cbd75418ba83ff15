package crc.carsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import crc.carsapp.activities.RootActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.stubs.server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the host does for the app under Robolectric: the replacement server, launching activities
 * that the app starts, letting the main looper run while background work finishes, and reading
 * the screen.
 */
public final class AppTestSupport {
    public static final int SERVER_PORT = 8511;

    private AppTestSupport() {
    }

    /** A fresh replacement server on the sample data. */
    public static void startServer() throws IOException {
        Server.stop();
        Server.start(SERVER_PORT, new File("stubs/data"));
    }

    /** A fresh replacement server on the sample data, with the given contents in one data file. */
    public static void startServerWith(String file, String json) throws IOException {
        File data = Files.createTempDirectory("data").toFile();
        for (File each : new File("stubs/data").listFiles()) {
            if (!each.getName().equals(file)) {
                Files.createSymbolicLink(new File(data, each.getName()).toPath(), each.getAbsoluteFile().toPath());
            }
        }
        Files.write(new File(data, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
        Server.stop();
        Server.start(SERVER_PORT, data);
    }

    /** A fresh replacement server on the sample data with one more event, "Road work in two areas" (EV1005), a multi-polygon on I-25. */
    public static void startServerWithAnEventOfTwoAreas() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode events = (ArrayNode) mapper.readTree(new File("stubs/data/events.json"));
        ObjectNode event = events.addObject().setAll((ObjectNode) events.get(0).deepCopy());
        ((ObjectNode) event.get("report")).put("id", "EV1005").with("eventDescription").put("descriptionHeader", "Road work in two areas");
        ((ObjectNode) event.get("feature")).put("id", "EV1005").put("key", "EV1005:1").put("tooltip", "Road work in two areas")
                .set("geometry", mapper.readTree("{\"type\":\"MultiPolygon\",\"coordinates\":[[[[-104.995,39.735],[-104.985,39.735],"
                + "[-104.985,39.745],[-104.995,39.745],[-104.995,39.735]]],[[[-104.995,39.755],[-104.985,39.755],[-104.985,39.765],"
                + "[-104.995,39.765],[-104.995,39.755]]]]}"));
        startServerWith("events.json", mapper.writeValueAsString(events));
    }

    /** The number of points of each polygon on the map of the album's current page, once it has any. */
    public static List<Integer> albumPagePolygonSizes(Activity album) {
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        SupportMapFragment mapFragment = ReflectionHelpers.getField(pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()), "m_mapFragment");
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> map[0] = ready);
        List<Integer> sizes = new ArrayList<>();
        settle(() -> {
            sizes.clear();
            for (Object shape : map[0] == null ? new ArrayList<>() : mapShapes(map[0])) {
                if (shape instanceof Polygon) {
                    sizes.add(((Polygon) shape).getPoints().size());
                }
            }
            return !sizes.isEmpty();
        });
        return sizes;
    }

    /** Runs the main looper until the condition holds or ten seconds pass; returns the condition. */
    public static boolean settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** Lets the main looper and background tasks run for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        settle(() -> System.currentTimeMillis() >= end);
    }

    /** Starts, as the system would, the activity that the given one started last; null if none. */
    public static Activity launchNextStarted(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle(300);
        return controller.get();
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View view, File file) throws IOException {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Gives the app the preferences of a returning user: onboarding done, disclaimer accepted now. */
    public static void returningUser() {
        RuntimeEnvironment.getApplication().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("UserDidOnboarding", true).putLong("AcceptedDisclaimerDate", System.currentTimeMillis()).commit();
    }

    /** Drops the named app-wide controllers of AppModuleConfigurator, as a fresh app process has none. */
    public static void clearSharedControllers(String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field controller = AppModuleConfigurator.class.getDeclaredField(name);
            controller.setAccessible(true);
            controller.set(null, null);
        }
    }

    /** Starts the app as a returning user with the given layers selected, zoomed in by the zoom button's clicks. */
    public static ActivityController<RootActivity> startOnMap(String layerIds, int zoomInClicks) {
        returningUser();
        RuntimeEnvironment.getApplication().getSharedPreferences("MapLayerCollectionPrefs", Context.MODE_PRIVATE).edit()
                .putString("selectedIds", layerIds).commit();
        ActivityController<RootActivity> app = Robolectric.buildActivity(RootActivity.class).setup();
        for (int i = 0; i < zoomInClicks; i++) {
            app.get().findViewById(R.id.map_zoom_in_btn).performClick();
        }
        settle(1000);
        return app;
    }

    /** The main map of the activity, once it is ready. */
    public static GoogleMap mainMap(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        settle(() -> map[0] != null);
        return map[0];
    }

    /** The markers, lines and polygons on the map (the map stand-in's own list), in the order they were added. */
    public static List<Object> mapShapes(GoogleMap map) {
        return new ArrayList<>(ReflectionHelpers.<List<Object>>getField(map, "m_shapes"));
    }

    /** Taps, on the main map's view, the middle of the marker shown at the place; returns the activity the app starts. */
    public static Activity tapMarker(FragmentActivity root, double latitude, double longitude) throws ClassNotFoundException {
        return tapMarker(root, marker -> Math.abs(marker.getPosition().latitude - latitude) < 1e-6
                && Math.abs(marker.getPosition().longitude - longitude) < 1e-6);
    }

    /** Taps, on the main map's view, the middle of the last shown marker that matches; returns the activity the app starts. */
    public static Activity tapMarker(FragmentActivity root, Predicate<Marker> which) throws ClassNotFoundException {
        View view = root.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        GoogleMap map = mainMap(root);
        Marker[] marker = new Marker[1];
        if (!settle(() -> {
            for (Object shape : mapShapes(map)) {
                if (shape instanceof Marker && ((Marker) shape).isVisible() && ((Marker) shape).getIcon() != null
                        && which.test((Marker) shape)) {
                    marker[0] = (Marker) shape;
                }
            }
            return marker[0] != null;
        })) {
            throw new AssertionError("no such marker shown");
        }
        Point point = map.getProjection().toScreenLocation(marker[0].getPosition());
        Bitmap icon = marker[0].getIcon().getBitmap(view.getResources());
        float x = point.x + (0.5f - marker[0].getAnchorU()) * icon.getWidth();
        float y = point.y + (0.5f - marker[0].getAnchorV()) * icon.getHeight();
        if (!(x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight())) {
            throw new AssertionError("marker off screen");
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(500);
        return launchNextStarted(root);
    }

    /** A request to the replacement server's public accounts service; an error answer gives {status, error}. */
    public static JsonNode accountsRequest(String method, String path, String body) {
        return accountsRequest(method, path, body, false);
    }

    /** A request to the replacement server's public accounts service that must succeed. */
    public static JsonNode accountsRequestOk(String method, String path, String body) {
        return accountsRequest(method, path, body, true);
    }

    private static JsonNode accountsRequest(String method, String path, String body, boolean mustSucceed) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + SERVER_PORT + "/publicaccounts" + path)
                    .openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400 && mustSucceed) {
                throw new AssertionError(method + " " + path + ": " + status);
            }
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                JsonNode json = mapper.readTree(in);
                return status < 400 ? json : mapper.createObjectNode().put("status", status).set("error", json);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates an account (Ann Lee) on the server as its sign-up does, optionally activated; returns the sign-up's answer. */
    public static JsonNode createAccount(String email, String password, boolean activate) {
        JsonNode created = accountsRequestOk("POST", "/accounts/createAccountAndLogin?appContextId=android",
                "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"" + email + "\",\"userId\":\"" + email
                        + "\",\"password\":\"" + password + "\"}");
        if (activate) {
            String token = Uri.parse(Server.lastMessageTo(email)).getQueryParameter("activationToken");
            accountsRequestOk("POST", "/accounts/" + created.path("userAccount").path("id").asInt() + "/activate?activationToken=" + token, null);
        }
        return created;
    }

    /** The texts of the dialogs showing now. */
    public static List<String> shownDialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.addAll(visibleTexts(dialog.getWindow().getDecorView()));
            }
        }
        return texts;
    }

    /** Clicks the given button (AlertDialog.BUTTON_...) of the latest alert dialog. */
    public static void clickDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle(300);
    }

    /** The texts shown in the activity's window. */
    public static List<String> screenTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** Hands the finished activity's result back to the one that started it, as the system does. */
    public static void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
