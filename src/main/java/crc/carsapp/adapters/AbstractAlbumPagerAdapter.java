package crc.carsapp.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import crc.carsapp.fragments.AlbumItemFragment;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Implementation of FragmentStatePagerAdapter that maintains a list of the currently active contextual fragments
// (i.e. fragments corresponding to the "current" pages)
//
// It is up to subclass implementations to instantiate new fragments to be displayed in the pager
//
public abstract class AbstractAlbumPagerAdapter extends FragmentStatePagerAdapter {
    // Registered fragments, keyed by pager position
    @NotNull
    protected final SparseArray<AlbumItemFragment> m_registeredFragments = new SparseArray<>();

    // Required for extension of FragmentStatePagerAdapter
    public AbstractAlbumPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    //
    // Internal method used by the ViewPager, and may not be called by the application code
    //
    @Override
    public void destroyItem(@NotNull ViewGroup container, int position, Object object) {
        // Drop the position before the superclass destroys the fragment, so a lookup for this
        // position returns null once its page is gone.
        m_registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Nullable
    public AlbumItemFragment getRegisteredFragment(int position) {
        // SparseArray.get returns null for a position with no registered fragment, so null means
        // that page is not currently live.
        if (m_registeredFragments.get(position) != null) {
            return m_registeredFragments.get(position);
        }
        else
            return null;
    }

    //
    // Provides the ability to iterate through all the fragments that count as
    // contextual to the current fragment, that are maintained by this pager adapter
    //
    public FragmentIterator getFragmentIterator() {
        return new FragmentIterator();
    }

    /**
     * Iterates the registered fragments in ascending position order, since SparseArray keeps its
     * keys sorted. The count is captured once at creation, so the array must not gain or lose
     * entries while an iterator is in use.
     */
    public class FragmentIterator implements Iterator<AlbumItemFragment> {

        private final int m_count;
        private int m_idx;

        private FragmentIterator() {
            m_count = m_registeredFragments.size();
        }

        @Override
        public boolean hasNext() {
            return m_idx < m_count;
        }

        @Override
        public AlbumItemFragment next() {
            // Required by the Iterator contract once every captured entry has been returned.
            if (m_idx >= m_count) {
                throw new NoSuchElementException();
            }
            return m_registeredFragments.valueAt(m_idx++);
        }

        @Override
        public void remove() {
            // do nothing
        }
    }
}
