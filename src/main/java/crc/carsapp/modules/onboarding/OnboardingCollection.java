/*
 * Loads the onboarding configuration once from the onboarding_steps XML resource and hands it out
 * through a lazily created, synchronized singleton. The private constructor walks the document
 * with a pull parser. An onboarding element sets the enabled flag, each onboarding_step element
 * becomes an OnboardingStep, and a homepage element supplies the title, icon and details text.
 * Steps are sorted by position once the document ends, and the album activity and homepage
 * fragment read the results through the package-private getters.
 */
package crc.carsapp.modules.onboarding;

import android.content.Context;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains instances of all the onboarding steps
 *
 */
public
class OnboardingCollection {

    /**
     * @return shared instance of the onboarding collection
     */
    public static synchronized OnboardingCollection getSharedInstance(@NotNull Context context) {
        // If the constructor threw, the field stays null, and the next call parses the resource
        // again.
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new OnboardingCollection(context);
        }

        return SHARED_INSTANCE;
    }

    /**
     * @return whether onboarding is enabled
     *
     */
    public
    boolean onboardingEnabled() {
        return m_enabled;
    }


    // Getters for Homepage
    int getHomepageIconResource() {
        return m_homepageIconResource;
    }

    String getHomepageTitle() {
        return m_homepageTitle;
    }

    String getHomepageDetails() {
        return m_homepageDetails;
    }

    /**
     * Returns the collection's own list rather than a copy, so any change made to it changes what
     * every later caller sees.
     */
    List<OnboardingStep> getAllSteps() {
        return m_onboardingSteps;
    }


    /**
     * The context is used only to open the resource here and is not kept, so passing an Activity
     * does not make the collection hold on to it.
     */
    private OnboardingCollection(@NotNull Context applicationContext) {

        // These are the values left when the resource lacks the matching element or attribute:
        // onboarding off, no steps, null homepage texts and an icon of 0.
        m_enabled = false;
        m_onboardingSteps = new ArrayList<OnboardingStep>();

        XmlResourceParser parser = null;
        try {
            parser = applicationContext.getResources().getXml(R.xml.onboarding_steps);
            if (parser == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "No onboarding established for this app instance.");
            }
            else {
                while (true) {
                    // Only start tags are acted on; text, end tags and unrecognised element names
                    // fall through, so the loop just advances until END_DOCUMENT.
                    int eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }

                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("onboarding".equals(tag)) {
                            int numAttributes = parser.getAttributeCount();
                            for (int attributeIdx = 0; attributeIdx < numAttributes; ++attributeIdx) {
                                String name = parser.getAttributeName(attributeIdx);
                                if ("enabled".equals(name)) {
                                    m_enabled = parser.getAttributeBooleanValue(attributeIdx, false);
                                }
                            }
                        }
                        else if ("onboarding_step".equals(tag)) {
                            // The parser is positioned on this start tag, so the step reads its
                            // attributes straight from it as an AttributeSet.
                            m_onboardingSteps.add(new OnboardingStep(parser));
                        }
                        else if ("homepage".equals(tag)) {
                            int numAttributes = parser.getAttributeCount();
                            for (
                                    int attributeIdx = 0;
                                    attributeIdx < numAttributes;
                                    ++attributeIdx) {

                                String name = parser.getAttributeName(attributeIdx);

                                if ("title".equals(name)) {
                                    m_homepageTitle = parser.getAttributeValue(attributeIdx);
                                }
                                else if ("icon".equals(name)) {
                                    // A missing or non-resource icon value yields 0.
                                    m_homepageIconResource = parser.getAttributeResourceValue(attributeIdx, 0);
                                }
                                else if ("details".equals(name)) {
                                    m_homepageDetails = parser.getAttributeValue(attributeIdx);
                                }
                            }
                        }
                    }
                }

                //Order the retrieved list of steps
                Collections.sort(m_onboardingSteps);
            }
        }
        catch (XmlPullParserException ex) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing onboarding XML" + ex);
            // Parse and read failures become unchecked exceptions, so they surface from
            // getSharedInstance in whichever caller first asks for the collection.
            throw new RuntimeException("Error parsing onboarding XML", ex);
        }
        catch (IOException ex) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error reading onboarding XML" + ex);
            throw new RuntimeException("Error reading onboarding XML", ex);
        }
        finally {
            if (parser != null) {
                // Closing in finally releases the parser whether parsing finished or threw.
                parser.close();
            }
        }
    }

    private boolean                             m_enabled;
    private List<OnboardingStep>                m_onboardingSteps;

    //Variables for Homepage
    private String                              m_homepageTitle;
    private int                                 m_homepageIconResource;
    private String                              m_homepageDetails;

    // shared instance of the onboarding collection
    private static OnboardingCollection           SHARED_INSTANCE = null;

    private static final String                   LOG_TAG = "OnboardingCollection";
}
