/*
 * Applies the whole set of speech rewrite rules to a string. getInstance builds the set once from
 * the XML resource through the factory and returns that same object on every later call, whatever
 * context is passed. escape feeds the text through each rule in list order, so each rule sees the
 * output of the one before it.
 */
package crc.carsapp.modules.tellme.regexes;

import android.content.Context;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpeechRegexes {

    @Nullable private static SpeechRegexes SHARED_INSTANCE = null;
    @NotNull
    public static SpeechRegexes getInstance(@NotNull Context context) {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = SpeechRegexesFactory.createSpeechRegexes(context);
        }
        return SHARED_INSTANCE;
    }

    private final List<SpeechRegex> m_speechRegexes;

    SpeechRegexes(@NotNull List<SpeechRegex> speechRegexes) {
        m_speechRegexes = speechRegexes;
    }

    @NotNull
    public String escape(@NotNull String candidate) {
        for (SpeechRegex speechRegex : m_speechRegexes) {
            candidate = speechRegex.escape(candidate);
        }
        return candidate;
    }

}
