package crc.carsapp.modules.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.models.predefinedRoadways.PredefinedRoadway;
import crc.carsapp.models.predefinedRoadways.PredefinedRoadwayFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapter for the predefined routes search results.
 */
public class PredefinedRoadwayAdapter extends BaseAdapter {

    /**
     * Application context.
     */
    @NotNull
    private final Context m_context;

    /**
     * The predefined routes that are populating this list.
     */
    @NotNull
    private final List<PredefinedRoadway> m_predefinedRoadways;


    /**
     * Constructor.  Initializes the context member and loads the
     * predefined routes from the application resources.
     * @param context the application context.
     */
    public PredefinedRoadwayAdapter(@NotNull Context context) {
        // The context is kept to reach the inflater service in getView.
        m_context = context;
        // The list is loaded once, here, and never replaced, so every later position refers to the
        // same list.
        m_predefinedRoadways = PredefinedRoadwayFactory.getPredefinedRoadwaysFromResources(m_context);
    }

    // ------------------------
    // BaseAdapter methods
    // ------------------------
    @Override
    public int getCount() {
        return m_predefinedRoadways.size();
    }

    @Override
    public Object getItem(int i) {
        return m_predefinedRoadways.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id. That holds only because the list order never changes
        // after construction.
        return i;
    }

    /**
     * Called to represent the predefined route in the list.  Shows
     * the route designator of the route at the given position.
     * @param i the position of the item in the list.
     * @param view the current view.
     * @param parent the parent ViewGroup used when inflating a new view.
     * @return the view to display for this cell.
     */
    @NotNull
    @Override
    public View getView(int i, @Nullable View view, @Nullable ViewGroup parent) {

        // first get the route to display
        TextView listViewCell = (TextView) view;

        // A recycled view is reused as is. The cast above assumes every view the list hands back
        // came from this adapter's TextView layout.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false lets the parent supply layout params, while the list view itself adds
            // the row.
            listViewCell = (TextView) vi.inflate(R.layout.predefined_roadway_textview, parent, false);
        }
        PredefinedRoadway route = m_predefinedRoadways.get(i);

        listViewCell.setText(route.getRouteDesignator());

        return listViewCell;
    }
}
