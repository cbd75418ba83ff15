/*
 * Groups the models added, updated and removed by one change to a collection. Each list may be
 * stored as null, but the getters substitute an empty list so callers can size and iterate without
 * null checks.
 */
package crc.apikit;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionUpdateData<T>
{
	@Nullable
	private List<T> m_newModels;
	@Nullable
	private List<T> m_updatedModels;
	@Nullable
	private List<T> m_removedModels;

	public CollectionUpdateData()
	{
	}

	public CollectionUpdateData( @Nullable List<T> newModels, @Nullable List<T> updatedModels, @Nullable List<T>
			removedModels )
	{
		m_newModels = newModels;
		m_updatedModels = updatedModels;
		m_removedModels = removedModels;
	}

	@NotNull
	public List<T> getNewModels()
	{
		if ( m_newModels == null )
		{
			// A fresh empty list is made on every call and not stored, so adding to it does not
			// change this object.
			return new ArrayList<>( 0 );
		}
		else return m_newModels;
	}

	public void setNewModels( @Nullable List<T> newModels )
	{
		m_newModels = newModels;
	}

	@NotNull
	public List<T> getUpdatedModels()
	{
		if ( m_updatedModels == null )
		{
			return new ArrayList<>( 0 );
		}
		else return m_updatedModels;
	}

	public void setUpdatedModels( @Nullable List<T> updatedModels )
	{
		m_updatedModels = updatedModels;
	}

	@NotNull
	public List<T> getRemovedModels()
	{
		if ( m_removedModels == null )
		{
			return new ArrayList<>( 0 );
		}
		else return m_removedModels;
	}

	public int getChangedCount()
	{
		// Sums the three lists; for example, 2 new, 1 updated and 0 removed gives 3. Null lists
		// count as zero through the getters.
		int count = getNewModels().size() + getUpdatedModels().size() + getRemovedModels().size();
		return count;
	}

	public void setRemovedModels( @Nullable List<T> removedModels )
	{
		m_removedModels = removedModels;
	}
}
