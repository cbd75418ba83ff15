package crc.apikit;

import org.jetbrains.annotations.Nullable;

/**
 * Comparators that sort null before any non-null value.
 */
public class SortUtils
{
    /**
     * Used to sort route designators by their numeric part.
     *
     * @param firstRouteDesignator (String)
     * @param secondRouteDesignator (String)
     * @return (0) if the objects are equal, (negative) if the firstRouteDesignator is less than secondRouteDesignator,
     * or (positive) if the firstRouteDesignator is greater than the secondRouteDesignator
     */
    public static int routeDesignatorComparison(@Nullable String firstRouteDesignator, @Nullable String secondRouteDesignator)
    {
        // A null designator sorts first, so null against "5" gives -1.
        int preemptiveResult = nullComparison(firstRouteDesignator, secondRouteDesignator);
        if(preemptiveResult != 0) return preemptiveResult;

        // Both objects are null, obviously they're equal
        if(firstRouteDesignator == null && secondRouteDesignator == null) return 0;

        // Strips every non-digit and joins what remains. For example, "I-95N" becomes "95" and "US
        // 1A2" becomes "12".
        String first = firstRouteDesignator.replaceAll("[\\D]", "");
        String second = secondRouteDesignator.replaceAll("[\\D]", "");

        Integer firstValue = null;
        Integer secondValue = null;
        try
        {
            // Fails on an empty string, meaning no digits, and on values above Integer.MAX_VALUE.
            // The value then stays null.
            firstValue = Integer.parseInt(first);
        }
        catch (NumberFormatException e)
        {
            // Nothing for now
        }

        try
        {
            secondValue = Integer.parseInt(second);
        }
        catch (NumberFormatException e)
        {
            // Nothing for now
        }

        if(firstValue != null && secondValue != null)
        {
            // Orders numerically, so "10" sorts after "9" even though it is smaller as text.
            return firstValue - secondValue;
        }
        else if(firstValue != null && secondValue == null)
        {
            // A designator with digits sorts after one without them, so "Loop" comes before "I-5".
            return +1;
        }
        else if(firstValue == null && secondValue != null)
        {
            return -1;
        }

        // Compares only the stripped digits. Two designators with no digits, such as "Loop" and
        // "Main", compare equal.
        return first.compareTo(second);
    }

    /**
     * Used to sort linear references.
     *
     * @param firstLinearReference (Double)
     * @param secondLinearReference (Double)
     * @return (0) if the objects are equal, (negative) if the firstLinearReference is less than secondLinearReference,
     * or (positive) if the firstLinearReference is greater than the secondLinearReference
     */
    public static int linearReferenceComparator(@Nullable Double firstLinearReference, @Nullable Double secondLinearReference)
    {
        int preemptiveResult = nullComparison(firstLinearReference, secondLinearReference);
        if(preemptiveResult != 0) return preemptiveResult;

        // Reached only when both are null, because nullComparison already handled the mixed case.
        if(firstLinearReference == null && secondLinearReference == null) return 0;

        // Double.compareTo puts NaN after every other value and -0.0 before 0.0.
        return firstLinearReference.compareTo(secondLinearReference);
    }

    /**
     * Used to sort distance weights.
     *
     * @param firstPercentDistance (Double)
     * @param secondPercentDistance (Double)
     * @return (0) if the objects are equal, (negative) if the firstPercentDistance is less than secondPercentDistance,
     * or (positive) if the firstPercentDistance is greater than the secondPercentDistance
     */
    public static int distanceWeightComparator(@Nullable Double firstPercentDistance, @Nullable Double secondPercentDistance)
    {
        int preemptiveResult = nullComparison(firstPercentDistance, secondPercentDistance);
        if(preemptiveResult != 0) return preemptiveResult;

        // Reached only when both are null, because nullComparison already handled the mixed case.
        if(firstPercentDistance == null && secondPercentDistance == null) return 0;

        // The same NaN and -0.0 ordering applies as in linearReferenceComparator.
        return firstPercentDistance.compareTo(secondPercentDistance);
    }

    /**
     * nullComparison - compares the two objects. Returns -1 if the 1st object is null
     * and the 2nd object is not null. Returns 1 if the 1st object is not null and the
     * 2nd object is null. The method returns 0 if both objects are null or both are
     * non-null.
     * @param firstObject (@Nullable Object) 1st object being compared
     * @param secondObject (@Nullable Object) 2nd object being compared
     * @return (int)
     * -1 if the 1st is null and the 2nd object is not
     * 1 if the 1st is not null and the 2nd object is
     * 0 otherwise
     */
    private static int nullComparison(@Nullable Object firstObject, @Nullable Object secondObject)
    {
        if(firstObject == null && secondObject != null)
        {
            return -1;
        }
        else if(firstObject != null && secondObject == null)
        {
            return 1;
        }

        return 0;
    }


}
