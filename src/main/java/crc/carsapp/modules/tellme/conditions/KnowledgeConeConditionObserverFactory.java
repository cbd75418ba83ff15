/*
 * Reads the tellme_knowledge_cone_conditions XML resource and builds one
 * KnowledgeConeConditionObserver for each condition element, in document order, all sharing the
 * given executor and listener. Parse and IO failures are logged and rethrown as
 * IllegalStateException.
 */
package crc.carsapp.modules.tellme.conditions;

import android.content.Context;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class that parses an XML config file for generating the condition objects
 */

public class KnowledgeConeConditionObserverFactory {

    private static final String LOG_TAG = "KnowledgeConeConditionObserverFactory";

    /**
     * Parse XML resource & create condition observers
     */
    public static List<KnowledgeConeConditionObserver> createConditionObservers(@NotNull Context context,
                                                                                @NotNull ScheduledThreadPoolExecutor executor,
                                                                                @NotNull KnowledgeConeConditionObserverListener listener) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.tellme_knowledge_cone_conditions);
        List<KnowledgeConeConditionObserver> observers = new ArrayList<>();

        try {
            while (true) {
                // next() steps through start tags, text and end tags in turn; a document with no
                // condition tags yields an empty list.
                int eventType = parser.next();

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG && "condition".equals(parser.getName())) {
                    // The parser itself serves as the AttributeSet, so the observer must read its
                    // attributes now, while the parser sits on this start tag; condition tags
                    // nested anywhere also produce observers.
                    observers.add(new KnowledgeConeConditionObserver(parser, executor, listener));
                }
            }
        } catch (XmlPullParserException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "TellMe settings parsing error with the XML parser\n" + e);
            throw new IllegalStateException("TellMe settings parsing error", e);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "TellMe settings parsing error with the file IO\n" + e);
            throw new IllegalStateException("TellMe settings parsing error", e);
        } finally {
            // Closing in finally releases the parser both on a normal return and when an exception
            // is rethrown.
            parser.close();
        }

        return observers;
    }

}
