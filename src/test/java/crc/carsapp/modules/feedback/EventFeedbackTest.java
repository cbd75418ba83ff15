/*
 * Robolectric tests of giving feedback on an event from its page in the event album. Before each
 * test the app starts as a returning user with location granted and chooses passenger travel mode.
 * It then taps the event's map position until an album activity is queued, launches that album and
 * tells the page's WebViewClient the page has finished, which must make the page load
 * showFeedbackBtn. Tests open feedback through the object registered as the page's "Android"
 * interface and walk the choice dialogs with latestDialog. They then check what the stub server
 * stored for EVENT, the toast and the summary JavaScript sent back to the page. m_page is the
 * WebView that every helper and check reads.
 */
package crc.carsapp.modules.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumItemFragment;
import crc.stubs.server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Feedback on an event from its page in the event album, and the summary of what is stored. */
@RunWith(RobolectricTestRunner.class)
public class EventFeedbackTest {
    /**
     * The event id under which the stub server's stored feedback is read.
     */
    private static final String EVENT = "EV1001";

    private Application m_app;
    /**
     * The album page's WebView; its last loaded URL shows which JavaScript the app sent to the
     * page.
     */
    private WebView m_page;

    @Before
    public void openEventPage() throws Exception {
        AppTestSupport.startServer();
        m_app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Waits for the first alert dialog of start-up, the travel mode choice answered on the
        // next line.
        AppTestSupport.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // travel mode: passenger
        SupportMapFragment mapFragment = (SupportMapFragment) root.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = AppTestSupport.mainMap(root);
        // The event's map position turned into screen pixels, where the touches below are sent.
        Point marker = map.getProjection().toScreenLocation(new LatLng(39.7, -104.99));
        // Tapped again until the event's marker is on the map and its album starts.
        for (int i = 0; i < 5 && shadowOf(root).peekNextStartedActivity() == null; i++) {
            // Each attempt first waits so the event's marker can load, then taps, then waits for
            // an activity start.
            AppTestSupport.settle(1000);
            long now = SystemClock.uptimeMillis();
            // Down and then up 50 ms later at the same point, sent to the map fragment's view,
            // make a tap on the marker.
            mapFragment.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, marker.x, marker.y, 0));
            mapFragment.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, marker.x, marker.y, 0));
            AppTestSupport.settle(() -> shadowOf(root).peekNextStartedActivity() != null);
        }
        // Launches the activity whose start was queued by the marker tap.
        AlbumActivity album = (AlbumActivity) AppTestSupport.launchNextStarted(root);
        m_page = album.getCurrentItemFragment().getView().findViewById(R.id.album_webview);
        // The WebView of the host loads no page: tell its client the description page has finished.
        shadowOf(m_page).getWebViewClient().onPageFinished(m_page, "file:///android_asset/");
        // The app answers a finished page by loading the showFeedbackBtn JavaScript; setUp fails
        // if that does not happen.
        assertTrue(AppTestSupport.settle(() -> "javascript:showFeedbackBtn()".equals(shadowOf(m_page).getLastLoadedUrl())));
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void choiceIsStoredAndSummarized() throws Exception {
        AlertDialog nodes = startFeedback();
        assertEquals(Arrays.asList("Is this still there?", "Something else"), items(nodes));
        shadowOf(nodes).clickOnItem(0);
        // Choosing the first question opens a second dialog with its answers.
        AlertDialog children = latestDialog(nodes);
        assertEquals(Arrays.asList("Yes, it is still there", "No, it is gone"), items(children));
        shadowOf(children).clickOnItem(0);

        // Once the answer is saved, the app sends the page a renderFeedbackSummary call.
        assertTrue(AppTestSupport.settle(() -> shadowOf(m_page).getLastLoadedUrl().startsWith("javascript:renderFeedbackSummary(")));
        // Exactly one body was stored for the event, holding only the chosen response id.
        assertEquals(Collections.singletonList("{\"responseId\":\"still-there-yes\"}"), Server.storedFeedback(EVENT));
        assertEquals(m_app.getString(R.string.feedback_submitted_msg), ShadowToast.getTextOfLatestToast());
        String render = shadowOf(m_page).getLastLoadedUrl();
        // The summary counts this one response and gives it a label.
        assertTrue(render, render.contains("\"responseId\":\"still-there-yes\"") && render.contains("\"count\":1"));
        assertTrue(render, render.contains("\"label\":\"Still there\""));
        String icon = render.substring(render.lastIndexOf("\"file://") + 8, render.length() - 2);
        // The icon must be a PNG file that exists on disk.
        assertTrue(icon, icon.endsWith(".png") && new File(icon).isFile());
    }

    @Test
    public void freeTextFollowsTheLengthRule() throws Exception {
        AlertDialog text = openTextEntry();
        // The text entry dialog is titled with the event's name.
        assertEquals("Crash on I-25 northbound", shadowOf(text).getTitle().toString());
        EditText entry = text.findViewById(R.id.feedback_edittext);
        TextView counter = text.findViewById(R.id.feedback_character_count_textview);
        Button submit = text.getButton(DialogInterface.BUTTON_POSITIVE);
        // The counter shows the characters left out of 300, so it starts at 300 and submit stays
        // disabled while the entry is empty.
        assertEquals("300", counter.getText().toString());
        assertFalse(submit.isEnabled());
        // A char array starts as all '\0', so replacing them gives 301 x's, and the counter reads
        // 300 - 301 = -1.
        entry.setText(new String(new char[301]).replace('\0', 'x'));
        assertEquals("-1", counter.getText().toString());
        assertFalse(submit.isEnabled());
        entry.setText("Two lanes open again");
        // "Two lanes open again" is 20 characters, so 300 - 20 = 280, and submit is enabled.
        assertEquals("280", counter.getText().toString());
        assertTrue(submit.isEnabled());
        submit.performClick();

        assertTrue(AppTestSupport.settle(() -> !Server.storedFeedback(EVENT).isEmpty()));
        // Free text is stored under the "other" response id.
        assertEquals("{\"responseId\":\"other\",\"userFreeText\":\"Two lanes open again\"}", Server.storedFeedback(EVENT).get(0));
    }

    @Test
    public void audioIsRecordedPlayedAndUploaded() throws Exception {
        // Recording permission is granted before the recorder opens.
        shadowOf(m_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AlertDialog text = openTextEntry();
        text.findViewById(R.id.feedback_mic_button).performClick();
        AlertDialog recorder = latestDialog(text);
        View button = recorder.findViewById(R.id.feedback_record_play_btn);
        TextView label = recorder.findViewById(R.id.feedback_record_play_label);
        assertEquals("Record", label.getText().toString());
        button.performClick();
        assertEquals("Stop", label.getText().toString());
        // The microphone of the host: the recorder's output file gets 3 s of sound.
        String path = m_app.getCacheDir() + "/audioFeedback.m4a";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[4096]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Stopping the recording turns the button into Play and shows the length.
        button.performClick();
        assertEquals("Play", label.getText().toString());
        assertEquals("0:03", ((TextView) recorder.findViewById(R.id.feedback_maxtime_label)).getText().toString());
        // The same button then toggles between Play and Pause.
        button.performClick();
        assertEquals("Pause", label.getText().toString());
        button.performClick();
        assertEquals("Play", label.getText().toString());
        recorder.findViewById(R.id.feedback_submit_button).performClick();

        assertTrue(AppTestSupport.settle(() -> !Server.storedFeedback(EVENT).isEmpty()));
        // The stored size of 4096 matches the bytes written above.
        assertEquals("{\"responseId\":\"other\",\"audioBytes\":4096}", Server.storedFeedback(EVENT).get(0));
        // The page's summary is then rendered with the "other" response.
        assertTrue(AppTestSupport.settle(() -> shadowOf(m_page).getLastLoadedUrl().contains("\"responseId\":\"other\"")));
    }

    @Test
    public void cancelEndsTheFlowAndAFailedSaveIsToasted() throws Exception {
        AlertDialog text = openTextEntry();
        // Cancel closes the flow: after half a second nothing has been stored.
        text.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle(500);
        assertTrue(Server.storedFeedback(EVENT).isEmpty());

        AlertDialog nodes = startFeedback();
        shadowOf(nodes).clickOnItem(0);
        // The server stops after the question is chosen but before the answer, so saving that
        // answer fails and a failure toast is expected.
        Server.stop();
        shadowOf(latestDialog(nodes)).clickOnItem(1);
        assertTrue(AppTestSupport.settle(() -> m_app.getString(R.string.feedback_submit_failed_msg).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The page's feedback button: the page script calls the app's "Android" interface. */
    private AlertDialog startFeedback() {
        // The dialog shown before the call is kept, so latestDialog can tell the new one apart
        // from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((PresentationEventAlbumItemFragment) shadowOf(m_page).getJavascriptInterface("Android")).startFeedback();
        return latestDialog(before);
    }

    private AlertDialog openTextEntry() {
        AlertDialog nodes = startFeedback();
        // Item 1, "Something else", opens the free text entry.
        shadowOf(nodes).clickOnItem(1);
        return latestDialog(nodes);
    }

    private static AlertDialog latestDialog(AlertDialog before) {
        // Passes only once a dialog other than before is the latest and is showing; compared by
        // reference.
        assertTrue(AppTestSupport.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        // The items are copied as Strings so they compare equal to plain String lists.
        for (CharSequence item : shadowOf(dialog).getItems()) {
            texts.add(item.toString());
        }
        return texts;
    }
}
