/*
 * Draws one icon for each selected map layer into a container view. The row is rebuilt whenever
 * the fragment resumes and whenever the shared MapLayerCollection reports a change to a model.
 * onCreate registers this fragment as a listener on that shared collection and keeps the instance
 * across configuration changes. Each reloadView call therefore reads getSelectedLayers fresh,
 * clears the old icons and inflates new ones.
 */
package crc.carsapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A Class that represents the fragment that is responsible for showing all icons that are displayed as active layers
 * Class: SelectedLayersIconsFragment
 */
public class SelectedLayersIconsFragment extends Fragment implements MapLayerCollection.MapLayerCollectionListener
{
    private final static String LOG_TAG = "SelectedLayersIconFragment";

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the listener registered below stays tied to one
        // fragment object across configuration changes, instead of a new object registering after
        // every recreation.
        setRetainInstance(true);
        final Activity activity = getActivity();
        final MapLayerCollection mapLayerSharedInstance = MapLayerCollection.getSharedInstance(activity);
        mapLayerSharedInstance.addModelChangeListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.selected_layer_icons_fragment, container, false);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        reloadView();
    }

    @Override
    public void onMapLayerCollectionModelChange(@NotNull final MapLayerCollection collection, @NotNull final MapLayerModel model)
    {
        // Any model change causes a full rebuild. The changed layer's own icon is not updated on
        // its own.
        reloadView();
    }

    /**
     * This loads up the view and draws all of the "active" icons on the layers.
     */
    public void reloadView()
    {
        // A change notification can arrive before onCreateView runs or after the view has been
        // destroyed, and in both cases getView returns null.
        final View myView = getView();

        // Since the view is gone, we can't display the icons.
        if (myView == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "View is null. Cannot continue with reload view.");
            return;
        }

        final Context context = myView.getContext();
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // But without an inflater, it has to exit.
        if (inflater == null)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Inflater is null; not reloading the view");
            return;
        }

        final LinearLayout iconContainer = myView.findViewById(R.id.selected_layers_icons_container);
        // The container is cleared first so that icons do not pile up. Without this, every reload
        // would append a second copy of each icon.
        iconContainer.removeAllViews();  // Remove all the views that are currently being displayed.

        // One params object, which wraps its content in both directions, is passed to addView for
        // every icon.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final MapLayerCollection mapLayerSharedInstance = MapLayerCollection.getSharedInstance(context);
        // If no layers are selected, the list is empty and the container stays blank.
        final List<MapLayerModel> selectedLayers = mapLayerSharedInstance.getSelectedLayers();
        for (MapLayerModel layer : selectedLayers)
        {
            final int iconId = layer.getIconResource();
            // The container is passed only so the icon gets the right layout parameters;
            // attachToRoot is false, so the addView call below does the attaching. The root of the
            // inflated layout must be an ImageView, or the cast fails.
            final ImageView iconImageView = (ImageView) inflater.inflate(R.layout.selected_layer_icon, iconContainer, false);
            iconImageView.setImageResource(iconId);
            iconContainer.addView(iconImageView, layoutParams);
        }
    }
}
