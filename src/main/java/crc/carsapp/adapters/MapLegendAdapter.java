/*
 * Gives a LegendScrollView one view per legend group that the MapLegendManager currently reports
 * as displayed, with an image and text for each item in the group. The adapter creates its own
 * manager and listens to it. Whenever the displayed groups change, it asks the scroll view to
 * reload its children, which makes the view call getCount and getView again. When no groups are
 * displayed, it reports a single position that is filled by a no-content view.
 */
package crc.carsapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.models.mapLegend.MapLegendGroup;
import crc.carsapp.models.mapLegend.MapLegendItem;
import crc.carsapp.models.mapLegend.MapLegendManager;
import crc.carsapp.views.LegendScrollView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MapLegendAdapter implements LegendScrollView.LegendAdapter, MapLegendManager.LegendManagerListener {

    @NotNull private final LegendScrollView m_legendScrollView;
    @NotNull private final MapLegendManager m_mapLegendManager;


    public MapLegendAdapter(@NotNull LegendScrollView legendScrollView) {
        m_legendScrollView = legendScrollView;
        Context context = m_legendScrollView.getContext();
        m_mapLegendManager = new MapLegendManager(context);
        m_mapLegendManager.setLegendManagerListener(this);
    }

    @Override
    public int getCount() {
        Context context = m_legendScrollView.getContext();
        int count = m_mapLegendManager.getDisplayedMapLegendGroups(context).size();;
        // Reporting 1 when empty keeps one placeholder slot so the legend area still shows the
        // no-content layout; getItem returns null for that slot.
        if (count == 0) {
            return 1;
        }
        else {
            return count;
        }
    }

    @Override
    public View getView(int position) {
        LayoutInflater layoutInflater = (LayoutInflater) m_legendScrollView.getContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View legendGroupView = layoutInflater.inflate(R.layout.legend_group, null, false);
        LinearLayout legendItemsContainerView = (LinearLayout) legendGroupView.findViewById(R.id.legend_group_items);
        // The container is cleared first so it holds only this group's items and its divider.
        legendItemsContainerView.removeAllViews();

        MapLegendGroup legendGroup = getItem(position);
        if (legendGroup == null) {
            View emptyLegendView = layoutInflater.inflate(R.layout.legend_no_content, null, false);
            return emptyLegendView;
        }

        // One params object is shared by every item and by the divider; each takes its own width
        // and fills the container's height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        for (MapLegendItem legendItem : legendGroup.getItems()) {
            View legendItemView = layoutInflater.inflate(R.layout.legend_item, null, false);
            ImageView legendItemImageView = (ImageView) legendItemView.findViewById(R.id.legend_item_image);
            legendItemImageView.setImageResource(legendItem.getImageResource());
            TextView legendItemTextView = (TextView) legendItemView.findViewById(R.id.legend_item_textview);
            legendItemTextView.setText(legendItem.getText());
            legendItemsContainerView.addView(legendItemView, layoutParams);
        }

        // Every group but the last gets a trailing divider: with three groups, positions 0 and 1
        // end in a divider and position 2 does not. The count is fetched again from the manager
        // here.
        if (position < (getCount() - 1)) {
            // We have more items to be shown to the right, so add a section divider view
            LinearLayout sectionDividerView = (LinearLayout) layoutInflater.inflate(R.layout.legend_section_divider, null, false);
            // Adding the section divider view within legendItemsContainerView, in order
            // to use legendItemsContainerView's layout_height (which is set to match_parent)
            legendItemsContainerView.addView(sectionDividerView, layoutParams);
        }

        return legendGroupView;
    }

    @Override
    public void onLegendManagerChangeDisplayedGroups(@NotNull MapLegendManager manager) {
        m_legendScrollView.reloadChildren();
    }

    private MapLegendGroup getItem(int position) {
        Context context = m_legendScrollView.getContext();
        List<MapLegendGroup> groups = m_mapLegendManager.getDisplayedMapLegendGroups(context);
        // An empty list yields null, which getView turns into the placeholder; otherwise the list
        // is indexed directly, so position must lie within the displayed groups.
        if (groups.size() == 0) {
            return null;
        }
        else {
            return groups.get(position);
        }
    }

}
