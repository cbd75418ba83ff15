/*
 * Feeds a sticky-header list of map layers from the shared MapLayerCollection, addressing each
 * layer by a flat index across all layer groups. Each row shows a layer's name, an optional icon
 * and a selected indicator. Rows are grouped under one header per layer group. The adapter
 * subscribes to the collection when it is built and redraws the whole list on every model change,
 * so rows follow the collection's current selection.
 */
package crc.carsapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerGroup;
import crc.carsapp.models.mapLayer.MapLayerModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LayerMenuAdapter extends BaseAdapter implements MapLayerCollection.MapLayerCollectionListener, StickyListHeadersAdapter {

    private static final String LOG_TAG = "LayerMenuAdapter";

    @NotNull
    private final MapLayerCollection m_mapLayerCollection;
    /**
     * Any change to any layer model in the shared collection triggers notifyDataSetChanged on this
     * adapter.
     */
    public LayerMenuAdapter(@NotNull Context context) {
        m_mapLayerCollection = MapLayerCollection.getSharedInstance(context);
        m_mapLayerCollection.addModelChangeListener(this);
    }

    @Override
    public int getCount() {
        return m_mapLayerCollection.getMapLayerCount();
    }

    @Override
    public Object getItem(int position) {
        return m_mapLayerCollection.getMapLayerAtFlatIndex(position);
    }

    @Override
    public long getItemId(int position) {
        // The flat index doubles as the id, so a layer's id shifts when layers ahead of it are
        // added or removed.
        return position;
    }

    @NotNull
    @Override
    public View getView(int position, @Nullable View convertView, @NotNull ViewGroup parent) {
        MapLayerModel layerModel = (MapLayerModel)getItem(position);

        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is, so every branch below resets visibility, padding,
        // background and indicator; otherwise state from the layer shown before would leak into
        // this row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_list_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.menu_item_textview);
        textView.setText(layerModel.getDisplayName());

        ImageView imgView = (ImageView)convertView.findViewById(R.id.menu_item_image);
        // An icon resource of 0 means the layer has none; the text then gets a fixed 10-pixel left
        // inset where the image was, and otherwise sits flush against the icon.
        if (layerModel.getIconResource() != 0) {
            imgView.setImageResource(layerModel.getIconResource());
            imgView.setVisibility(View.VISIBLE);
            textView.setPadding(0, textView.getPaddingTop(),
                    textView.getPaddingRight(), textView.getPaddingBottom());
        }
        else {
            // no icon to be displayed, set view
            // to GONE and adjust padding as desired
            imgView.setVisibility(View.GONE);
            textView.setPadding(10, textView.getPaddingTop(),
                    textView.getPaddingRight(), textView.getPaddingBottom());
        }

        ImageView checkOrRadioButton = (ImageView)convertView.findViewById(R.id.selected_indicator);
        // Selection shows in two places, the row background colour and the indicator image, and
        // both switch together.
        if (layerModel.isSelected()) {
            convertView.setBackgroundResource(R.color.layer_menu_item_selected);
            checkOrRadioButton.setImageResource(R.drawable.layer_menu_item_selected);
        }
        else {
            convertView.setBackgroundResource(R.color.darkGray_with_transparency);
            checkOrRadioButton.setImageResource(R.drawable.layer_menu_item_unselected);
        }

        return convertView;
    }

    @Override
    public void onMapLayerCollectionModelChange(@NotNull MapLayerCollection mapLayerCollection, @NotNull MapLayerModel mapLayerModel) {
        notifyDataSetChanged();
    }

    ///
    /// 1 header for each map layer group within map layer collection
    ///
    @Override
    @NotNull
    public View getHeaderView(final int position, final View convertView, ViewGroup parent) {
        View        v = convertView;
        final Context context = parent.getContext();
        // The item's flat index is mapped to its group, so every row of one group resolves to the
        // same group and title.
        final int groupIdxForPosition = m_mapLayerCollection.getGroupIndexForLayerAtFlatIndex(position);
        final MapLayerGroup group = (MapLayerGroup) m_mapLayerCollection.getLayerGroups().get(groupIdxForPosition);
        final String title = group.getTitle();
        // A titled header appears only for a group with a non-empty title and at least two
        // available layers; a group with one layer gets no title even if it has one.
        if (title == null || title.length()==0 || group.getAvailableLayers().size() < 2) {
            //no header
            if (position == 0){
                //empty header with no height
                v = getEmptyHeader(context);
            } else {
                //there has to be a header, but can't have one to pinned to the list view cause otherwise while scrolling it would be pinned down.
                v = getSpacerHeader(context);
            }
        } else {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If the inflater service is unavailable, v stays the passed convertView.
            if (inflater != null) {
                v = inflater.inflate(R.layout.layer_menu_section_header, parent, false);
                ((TextView)v).setText(title);
            }
        }

        return v;

    }

    @Override
    public long getHeaderId(int position) {
        // The library puts consecutive rows with equal header ids under one header, so the group
        // index makes each layer group one section.
        return m_mapLayerCollection.getGroupIndexForLayerAtFlatIndex(position);
    }

    //
    // header taking no vertical space
    //
    private View getEmptyHeader(@NotNull Context context) {
        // Zero height lets the first group have a header view without pushing its rows down.
        View emptyHeader = new View(context);
        emptyHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return emptyHeader;
    }

    //
    // headers whose sole purpose is to block
    // out the space between items
    //
    private View getSpacerHeader(@NotNull Context context) {
        View spacerHeader = new View(context);

        // Rounding the density gives about one dp in pixels: density 2.0 gives 2 px, 1.5 gives 2,
        // 0.75 gives 1.
        float density = context.getResources().getDisplayMetrics().density;

        // similar to 1dp but density aware
        int spacerHeight = Math.round(density);

        spacerHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight));

        // Opaque white in ARGB, so the spacer shows as a thin line between groups.
        spacerHeader.setBackgroundColor(0xFFFFFFFF);

        return spacerHeader;
    }

}
