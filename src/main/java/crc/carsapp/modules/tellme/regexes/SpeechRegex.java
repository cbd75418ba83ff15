/*
 * Wraps one regular-expression rewrite rule read from an XML element's attributes. The constructor
 * scans every attribute and keeps the values named "pattern" and "template", each defaulting to an
 * empty string when absent, and escape applies that pair to text.
 */
package crc.carsapp.modules.tellme.regexes;

import android.util.AttributeSet;

import org.jetbrains.annotations.NotNull;

class SpeechRegex {
    @NotNull private String m_pattern;
    @NotNull private String m_template;

    SpeechRegex(@NotNull AttributeSet xmlAttributes) {
        m_pattern = "";
        m_template = "";
        int numberOfAttributes = xmlAttributes.getAttributeCount();
        for (int i = 0; i < numberOfAttributes; i++) {
            String attributeName = xmlAttributes.getAttributeName(i);

            if ("pattern".equals(attributeName)) {
                m_pattern = xmlAttributes.getAttributeValue(i);
            } else if ("template".equals(attributeName)) {
                m_template = xmlAttributes.getAttributeValue(i);
            }
        }
    }

    @NotNull
    String escape(@NotNull String candidate) {
        // String.replaceAll treats the pattern as a Java regex and the template as a replacement
        // in which $n group references and backslashes are special, and it rewrites every match,
        // not just the first.
        return candidate.replaceAll(m_pattern, m_template);
    }

}
