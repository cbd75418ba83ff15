package crc.apikit;

import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for routes and stations - everything that has a lat/long.
 */
public abstract class ItemWithLocation extends Fetchable implements Comparable<ItemWithLocation>, Parcelable
{
	/**
	 * All child classes must implement this.
	 *
	 * @return a short description of this feature
	 */
	@NotNull
	abstract public String getShortDescription();

	/**
	 * @return -1 if this feature has no icon
	 */
	abstract public int getIconImageResource();

	/**
	 * @return true if the icon is included via resources in the APK.
	 */
	public boolean hasLocalIcon()
	{
		// Defaults to true. Subclasses whose icon comes from getIconName override this.
		return true;
	}

	/**
	 * The name of the icon to be downloaded over the network.
	 */
	@Nullable
	abstract public String getIconName();

	/**
	 * @return null if not within any route
	 */
	@Nullable
	abstract public Double getPrimaryPointLinearReference();

	@Nullable
	abstract public String getRouteDesignator();

	/**
	 * @return the distance this item is from some point, or null until a point is specified
	 */
	@Nullable
	abstract public Double getDistanceWeight();

	/**
	 * Comparison is by distance weight first. If no distance weight or a tie,
	 * compare by route/service, then by linear reference.
	 * @param otherFeature feature to be compared with
	 * @return negative, zero or positive if this item sorts before, equal to or after the other
	 */
	@Override
	public int compareTo( @NotNull ItemWithLocation otherFeature )
	{
		// First try distance weights
		int distanceComparison = 0;

		// Distance counts only when both items have one. If either is null, ordering falls to
		// route designator, then linear reference.
		if ( ( getDistanceWeight() != null ) && ( otherFeature.getDistanceWeight() != null ) )
		{
			distanceComparison = SortUtils.distanceWeightComparator( getDistanceWeight(), otherFeature
					.getDistanceWeight() );
		}

		// Each later key applies only while all earlier keys tie.
		if ( distanceComparison == 0 )
		{
			// A tie? So, compare by route.
			distanceComparison = SortUtils.routeDesignatorComparison( this.getRouteDesignator(), otherFeature
					.getRouteDesignator() );
		}

		if ( distanceComparison == 0 )
		{
			// Compare by linear reference.
			distanceComparison = SortUtils.linearReferenceComparator( this.getPrimaryPointLinearReference(),
																	 otherFeature.getPrimaryPointLinearReference() );
		}

		// Zero means a tie on all three keys. TreeSet and TreeMap treat such items as duplicates.
		return distanceComparison;
	}

}
