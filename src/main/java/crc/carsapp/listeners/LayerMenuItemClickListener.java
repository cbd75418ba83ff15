package crc.carsapp.listeners;

import android.view.View;
import android.widget.AdapterView;

import crc.apikit.CrcLogger;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;

import org.jetbrains.annotations.NotNull;

/**
 * This is used whenever the user toggles the selected field on a map layer.
 * Class: LayerMenuItemClickListener
 */
public class LayerMenuItemClickListener implements AdapterView.OnItemClickListener
{
    private static final String LOG_TAG = "LayerMenuItemClickListener";

    @Override
    public void onItemClick(@NotNull final AdapterView<?> parent, @NotNull final View view, final int position, final long id)
    {
        final MapLayerCollection mapLayerModels = MapLayerCollection.getSharedInstance(parent.getContext());
        try
        {
            // The adapter position is used as a flat index into the collection; a position with no
            // layer throws IndexOutOfBoundsException.
            final MapLayerModel mapLayerAtIndex = mapLayerModels.getMapLayerAtFlatIndex(position);
            final boolean previousSelectFlag = mapLayerAtIndex.isSelected();
            mapLayerAtIndex.setSelected(!previousSelectFlag);
            // Returning here skips the error log, so only a failed lookup reaches it.
            return;
        }
        catch ( IndexOutOfBoundsException ibe )
        {
            // handled below
        }

        // Reached only when there is no layer at the given position
        CrcLogger.LOG_ERROR(LOG_TAG, "Could not find layer at index " + position);
    }
}
