/*
 * Builds the speech rewrite rules by walking the bundled XML resource with a pull parser. Each
 * start tag named "regex" becomes one SpeechRegex built from the parser's current attributes, in
 * document order, which is also the order SpeechRegexes applies them. A parse or read error is
 * logged and rethrown as IllegalStateException, and the parser is closed on every path.
 */
package crc.carsapp.modules.tellme.regexes;

import android.content.Context;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SpeechRegexesFactory {

    private static final String LOG_TAG = "SpeechRegexFactory";

    @NotNull
    public static SpeechRegexes createSpeechRegexes(@NotNull Context context) {
        XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.tellme_speech_regexes);

        List<SpeechRegex> speechRegexes = new ArrayList<>();
        try {
            do {
                // Other events, such as end tags and text, fall through and the loop reads the
                // next event. Only END_DOCUMENT ends the loop.
                int event = xmlResourceParser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (event == XmlPullParser.START_DOCUMENT) {
                    continue;
                }

                if (event == XmlPullParser.START_TAG) {
                    if ("regex".equals(xmlResourceParser.getName())) {
                        // The parser itself is passed as the AttributeSet, so its attributes must
                        // be read now, while it is still on this start tag.
                        SpeechRegex speechRegex = new SpeechRegex(xmlResourceParser);
                        speechRegexes.add(speechRegex);
                    }
                    continue;
                }
            } while (true);
        } catch (XmlPullParserException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "TellMe regexes parsing error with the xml parser\n" + e);
            throw new IllegalStateException("TellMe regexes parsing error", e);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "TellMe regexes parsing error with file IO\n" + e);
            throw new IllegalStateException("TellMe regexes parsing error", e);
        } finally {
            xmlResourceParser.close();
        }

        return new SpeechRegexes(speechRegexes);
    }
}
