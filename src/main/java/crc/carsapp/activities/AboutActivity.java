package crc.carsapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import crc.carsapp.R;
import crc.carsapp.fragments.AboutFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the About page: hosts AboutFragment, which displays the HTML of the raw resource named
 * "about". The settings offer this screen only when that resource exists.
 */
public class AboutActivity extends BaseActivity {

    private static final String ABOUT_HTML_RESOURCE_NAME = "about";
    static final String ABOUT_YOUR_511_HTML_RESOURCE_NAME = "about_your_511";

    /**
     * @param context caller's context
     * @return true if the app has an About page to show
     */
    public static boolean canDisplayAboutActivity(@NotNull Context context) {
        return getRawResourceId(context, ABOUT_HTML_RESOURCE_NAME) != 0;
    }

    /**
     * The raw HTML resource for the about screen that is showing: the Your 511 page inside
     * AboutYour511Activity, the About page otherwise.
     *
     * @param context the about activity
     * @return the raw resource id, or 0 if there is no such resource
     */
    public static int getAboutHtmlResourceId(@NotNull Context context) {
        final String name = (context instanceof AboutYour511Activity)
                ? ABOUT_YOUR_511_HTML_RESOURCE_NAME
                : ABOUT_HTML_RESOURCE_NAME;
        return getRawResourceId(context, name);
    }

    static int getRawResourceId(@NotNull Context context, @NotNull String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

        // On recreation the fragment manager restores the retained fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.about_fragment_container, AboutFragment.newInstance())
                    .commit();
        }
    }

    /**
     * AboutFragment calls this when the user goes back; the about screen is closed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
