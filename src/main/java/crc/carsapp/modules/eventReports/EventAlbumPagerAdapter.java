/*
 * Supplies one EventAlbumItemFragment per event report to a fragment pager. Each page reads its
 * report by position from the collection passed to the superclass, and each instantiated fragment
 * is recorded by position so the album activity can find it later.
 */
package crc.carsapp.modules.eventReports;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.eventreportskit.collections.EventReportCollection;
import crc.eventreportskit.models.EventReport;

import org.jetbrains.annotations.NotNull;

public class EventAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<EventReport> {

  public EventAlbumPagerAdapter(@NotNull FragmentManager fm, @NotNull EventReportCollection eventReportCollection) {
    super(fm, eventReportCollection);
  }

  @NotNull
  @Override
  public Fragment getItem(int position) {
    return EventAlbumItemFragment.newInstance(m_modelCollection.getAllModels().get(position));
  }

  @Override
  public Object instantiateItem(@NotNull ViewGroup container, int position) {
    EventAlbumItemFragment fragment = (EventAlbumItemFragment) super.instantiateItem(container, position);
    // Records the fragment under its page position so later lookups by position can find it.
    m_registeredFragments.put(position, fragment);
    return fragment;
  }
}
