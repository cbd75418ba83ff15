/*
 * Album page for a closed rest area. newInstance puts the RestArea into the arguments bundle and
 * retains the fragment across configuration changes. onCreate reads it back into m_restArea before
 * the base onCreateView needs it, and the camera panel shows the closed-sign layout.
 */
package crc.carsapp.modules.restAreas;

import android.os.Bundle;
import android.view.ViewStub;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.restAreas.models.RestArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestAreaAlbumItemClosedFragment extends RestAreaAlbumItemBaseFragment {
    private final static String REST_AREA_ALBUM_ITEM_STATION_KEY = "restArea";

    private final static String LOG_TAG = "RAAlbumItemClosedFragment";

    public static RestAreaAlbumItemClosedFragment newInstance (@NotNull RestArea model) {
        RestAreaAlbumItemClosedFragment fragment = new RestAreaAlbumItemClosedFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        // This key must match the one read in onCreate.
        args.putParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY, model);
        fragment.setArguments(args);

        return fragment;
    }

    @Override public void onCreate (@Nullable Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        RestArea area = getArguments().getParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY);
        // A missing parcel is replaced by an empty RestArea, so the base class never dereferences
        // null.
        if (area == null) {
            area = new RestArea();
            CrcLogger.LOG_WARNING(LOG_TAG, "Rest Area was null in onCreate()");
        }
        m_restArea = area;
    }

    @Override
    public void setupDisplayContainer() {
        // The container is a ViewStub; inflating replaces the stub, so this can run only once per
        // created view.
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.display_container);

        viewStub.setLayoutResource(R.layout.rest_area_closed_sign);
        viewStub.inflate();
    }
}
