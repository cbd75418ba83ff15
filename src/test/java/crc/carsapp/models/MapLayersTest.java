/*
 * Robolectric tests of the map layer menu, the icons of the selected layers and the legend. Before
 * each test the server is started, a returning user set and fine location granted, then
 * RootActivity is built and, after a wait, its latest dialog is dismissed. Tests find a layer's
 * row by its display name with position and select it with clickLayer, both of which work on the
 * adapter behind the StickyListHeadersListView. The checks cover the icon count, how selections
 * affect one another, the ids saved to preferences, the row icons during scrolling, the legend
 * entries and timeout, and the dialog shown when no reports load.
 */
package crc.carsapp.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import crc.carsapp.AppTestSupport;
import crc.carsapp.R;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.stubs.server.Server;

import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The layer menu, the selected-layer icons and the legend. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    private final Application m_app = RuntimeEnvironment.getApplication();
    private ActivityController<RootActivity> m_controller;
    /**
     * The activity built in startApp; every test and helper works on it.
     */
    private RootActivity m_activity;

    @Before
    public void startApp() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.returningUser();
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        m_controller = Robolectric.buildActivity(RootActivity.class).setup();
        m_activity = m_controller.get();
        AppTestSupport.settle(2000);
        // The latest dialog shown during start-up is dismissed so it does not cover the menu; this
        // throws if no dialog was shown.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void layerMenuSelectsTheShownLayers() {
        // Closures has no events now: the availability check leaves it out and selects its fallback, construction.
        assertEquals(3, ((ViewGroup) m_activity.findViewById(R.id.selected_layers_icons_container)).getChildCount());
        m_activity.findViewById(R.id.layer_button).performClick();
        StickyListHeadersListView menu = m_activity.findViewById(R.id.layer_menu);
        // The layer button only toggles the menu, so the menu must be visible after one click.
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("[Incidents, Road reports, Construction, Winter driving, Traffic speeds, Traffic and cameras]",
                AppTestSupport.visibleTexts(menu).toString());
        // Closures is not in the adapter at all, so position finds no match and returns -1.
        assertEquals(-1, position(menu, "Closures"));

        clickLayer("Plow cameras");
        // Selecting Plow cameras adds a fourth icon to the three shown at start.
        assertEquals(4, ((ViewGroup) m_activity.findViewById(R.id.selected_layers_icons_container)).getChildCount());
        clickLayer("Plow locations");
        // Selecting Plow locations clears Plow cameras, so at most one of the two stays selected.
        assertFalse(((MapLayerModel) menu.getAdapter().getItem(position(menu, "Plow cameras"))).isSelected());
        assertTrue(((MapLayerModel) menu.getAdapter().getItem(position(menu, "Plow locations"))).isSelected());

        m_activity.findViewById(R.id.map_zoom_in_btn).performClick();
        AppTestSupport.settle(1000);
        // Tapping zoom in also closes the menu.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        m_controller.pause().stop();
        AppTestSupport.settle(300);
        // Stopping the activity saves the selection as one comma-joined string, so the order of
        // the ids is checked as well.
        assertEquals("incidents,construction,cameras,plowLocations", m_app.getSharedPreferences("MapLayerCollectionPrefs",
                Context.MODE_PRIVATE).getString("selectedIds", null));
    }

    @Test
    public void layerIconsStayWhileTheMenuScrolls() {
        m_activity.findViewById(R.id.layer_button).performClick();
        AppTestSupport.settle(300);
        // The inner ListView holds the actual rows as children, and only the rows on screen are
        // children.
        ListView rows = ((StickyListHeadersListView) m_activity.findViewById(R.id.layer_menu)).getWrappedList();
        Set<String> withoutIcon = new TreeSet<>();
        // The list scrolls 20 px before each pass, and the loop ends once it cannot scroll further
        // down, so each row is checked while it is on screen.
        do {
            rows.scrollListBy(20);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView name = rows.getChildAt(i).findViewById(R.id.menu_item_textview);
                // Rows without a name view, such as section headers, are skipped by the null
                // check.
                if (name != null && !rows.getChildAt(i).findViewById(R.id.menu_item_image).isShown()) {
                    // The TreeSet drops names seen on more than one pass and sorts them, which
                    // makes the expected string alphabetical.
                    withoutIcon.add(name.getText().toString());
                }
            }
        } while (rows.canScrollList(1));
        assertEquals("[Construction, Incidents, Plow locations, Ports of entry, Traffic speeds, Winter driving]", withoutIcon.toString());
    }

    @Test
    public void legendShowsTheSelectedLayers() {
        View legend = m_activity.findViewById(R.id.legend_layout);
        // The legend starts with one entry; after 10.5 s it hides itself.
        assertEquals("[Camera]", AppTestSupport.visibleTexts(legend).toString());
        AppTestSupport.settle(10500);
        assertEquals(View.INVISIBLE, legend.getVisibility());

        clickLayer("Message signs");
        m_activity.findViewById(R.id.legend_button).performClick();
        AppTestSupport.settle(500);
        // Adding Message signs brings three more legend entries after Camera, and the legend
        // button shows the legend again.
        assertEquals("[Camera, Sign with a message, Travel time sign, Blank sign]", AppTestSupport.visibleTexts(legend).toString());
    }

    @Test
    public void winterDrivingWithoutReportsSaysSo() {
        // The server stops before the layer is selected, so no winter driving reports can load.
        Server.stop();
        clickLayer("Winter driving");
        AppTestSupport.settle(1000);
        assertEquals("[No winter driving reports, There are no winter driving reports right now., OK]",
                AppTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
    }

    private void clickLayer(String name) {
        StickyListHeadersListView menu = m_activity.findViewById(R.id.layer_menu);
        int position = position(menu, name);
        // The click goes to the wrapped list with no row view, and the position also serves as the
        // row id.
        menu.getWrappedList().performItemClick(null, position, position);
        AppTestSupport.settle(300);
    }

    private static int position(StickyListHeadersListView menu, String name) {
        // Returns the first row whose display name matches, or -1 when none does; each adapter
        // item is cast to MapLayerModel.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MapLayerModel) menu.getAdapter().getItem(i)).getDisplayName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
