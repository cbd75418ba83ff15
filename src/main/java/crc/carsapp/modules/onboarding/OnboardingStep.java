/*
 * Holds one onboarding page's position, description text and animated GIF file name, read from the
 * attributes of an onboarding_step XML element. Steps order by position so that
 * OnboardingCollection can sort them. They are Parcelable by packing the three values into a
 * Bundle, which the private Parcel constructor unpacks.
 */
package crc.carsapp.modules.onboarding;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import org.jetbrains.annotations.NotNull;

/**
 * A single onboarding step that contains information for a single view in the onboarding
 * process.
 *
 */
/*package-private*/
class OnboardingStep implements Parcelable, Comparable<OnboardingStep> {

    /**
     * Attributes other than position, displayDetails and gif are ignored; a missing one leaves its
     * field at 0 or null.
     */
    OnboardingStep (@NotNull AttributeSet elementAttributes) {
        int numAttributes = elementAttributes.getAttributeCount();
        for (int attributeIdx = 0; attributeIdx < numAttributes; attributeIdx++) {
            String name = elementAttributes.getAttributeName(attributeIdx);
            if ("position".equals(name)) {
                m_step = elementAttributes.getAttributeIntValue(attributeIdx, 0);
            }
            else if ("displayDetails".equals(name)) {
                m_description = elementAttributes.getAttributeValue(attributeIdx);
            }
            else if ("gif".equals(name)) {
                m_animatedGifFilename = elementAttributes.getAttributeValue(attributeIdx);
            }

        }
    }

    private OnboardingStep(@NotNull final Parcel in) {

        // Mirrors writeToParcel, which writes exactly one Bundle holding the three keyed values.
        Bundle b = in.readBundle(OnboardingStep.class.getClassLoader());

        m_step = b.getInt(STEP_KEY);
        m_description = b.getString(DESCRIPTION_KEY);
        m_animatedGifFilename = b.getString(ANIMATED_GIF_FILENAME_KEY);
    }

    /**
     * @return the step for this onboarding screen.
     */
    int getStep() {
        return m_step;
    }

    @NotNull
    public String getDescription() {
        return m_description;
    }

    @NotNull
    String getAnimatedGifFilename() {
        return m_animatedGifFilename;
    }

    // comparable
    @Override
    public int compareTo(@NotNull final OnboardingStep other) {
        // Comparing step 1 with step 3 gives 1 - 3 = -2, so step 1 sorts first; equal positions
        // give 0, and Collections.sort then keeps their document order.
        return getStep() - other.getStep();
    }

    // Parcelable

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (@NotNull final Parcel dest, final int flags) {
        // all properties must be saved into bundle

        int bundleLength = 3;
        // The 3 is only the Bundle's starting capacity; values are stored by key, so the order in
        // which the Parcel constructor reads them does not matter.
        final Bundle b = new Bundle(bundleLength);

        b.putInt(STEP_KEY, m_step);
        b.putString(DESCRIPTION_KEY, m_description);
        b.putString(ANIMATED_GIF_FILENAME_KEY, m_animatedGifFilename);

        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<OnboardingStep> CREATOR = new Parcelable.Creator<OnboardingStep>() {

        @Override
        public OnboardingStep createFromParcel (@NotNull final Parcel in) {
            return new OnboardingStep(in);
        }

        @Override
        public OnboardingStep[] newArray (final int size) {
            return new OnboardingStep[size];
        }
    };

    private int m_step;
    private String m_description;
    private String m_animatedGifFilename;


    // keys for parcels

    private final static String STEP_KEY = "step";
    private final static String DESCRIPTION_KEY = "description";
    private final static String ANIMATED_GIF_FILENAME_KEY = "animatedGifFilename";
}
