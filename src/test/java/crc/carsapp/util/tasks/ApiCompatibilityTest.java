/*
 * Checks the warning shown when a server API's major version is ahead of the app's, using the stub
 * server. One test serves a copy of the sample data in which the signs API reports major version
 * 2, and expects the update dialog; its confirm button must leave the root activity running. The
 * other test starts with no server and expects no dialog. warning() finds the dialog by its title
 * text among all the dialogs shown.
 */
package crc.carsapp.util.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import crc.carsapp.AppTestSupport;
import crc.carsapp.activities.RootActivity;
import crc.stubs.server.Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The warning when a server API's major version is newer than the app's. */
@RunWith(RobolectricTestRunner.class)
public class ApiCompatibilityTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Before
    public void returningUser() {
        AppTestSupport.returningUser();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void newerSignsApiWarns() throws Exception {
        // The sample data, with the signs API (checked after events, locations and cameras) at major 2.
        Path data = m_folder.getRoot().toPath();
        // Copies the stub data tree into the temp folder. The walk visits each directory before
        // its files, and copying a directory makes an empty one, so folders exist before their
        // files arrive; the root maps onto the temp folder itself and is skipped.
        try (Stream<Path> files = Files.walk(new File("stubs/data").toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(new File("stubs/data").toPath().relativize(file).toString());
                if (!Files.isDirectory(copy)) {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path versions = data.resolve("versions.json");
        // The pattern has only one group, so in the replacement $1 is that group and the 2 after
        // it is a literal; major version 1 becomes 2 and the rest of the text stays.
        Files.writeString(versions, Files.readString(versions)
                .replaceFirst("(\"signs\": \\{\\s*\"majorVersion\": )1", "$12"));
        Server.stop();
        // The server restarts on the edited copy, so the shared sample data is left untouched.
        Server.start(AppTestSupport.SERVER_PORT, data.toFile());

        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        assertTrue(AppTestSupport.settle(() -> warning() != null));
        assertTrue(AppTestSupport.visibleTexts(warning().getWindow().getDecorView())
                .contains("This version of the app no longer works with the server. Please update the app."));
        warning().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(200);
        // Confirming the warning must not close the app.
        assertFalse(root.isFinishing());
    }

    @Test
    public void unreachableServerGivesNoWarning() {
        Server.stop();
        Robolectric.buildActivity(RootActivity.class).setup();
        // A fixed two seconds gives a failed version check time to show anything before the test
        // checks that nothing is shown.
        AppTestSupport.settle(2000);
        assertTrue(warning() == null);
    }

    private static AlertDialog warning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("Update required")) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
