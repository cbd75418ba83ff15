package crc.carsapp.activities;

import android.content.Context;

import crc.carsapp.util.AppModuleConfigurator;

import org.jetbrains.annotations.NotNull;

/**
 * The About page of Your 511: AboutActivity showing the raw HTML resource named "about_your_511".
 */
public class AboutYour511Activity extends AboutActivity {

    /**
     * @param context caller's context
     * @return true if Your 511 is enabled and has an About page to show
     */
    public static boolean canDisplayAboutYour511Activity(@NotNull Context context) {
        return AppModuleConfigurator.isYour511Enabled(context)
                && getRawResourceId(context, ABOUT_YOUR_511_HTML_RESOURCE_NAME) != 0;
    }
}
