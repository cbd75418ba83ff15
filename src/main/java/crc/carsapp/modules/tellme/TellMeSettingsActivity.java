package crc.carsapp.modules.tellme;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.modules.tellme.fragments.TellMeSettingsFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Settings Activity for giving the user a settings menu item
 * that will bring them to TellMe's Settings page
 */
public class TellMeSettingsActivity extends BaseActivity {

    /**
     * Checks resources to see if REST AREAS are available in the
     * TellMe settings.
     */
    public static boolean isTellMeRestAreasAvailable(@NotNull Context context) {
        // Read from a boolean resource, so the value can differ per resource configuration without
        // code changes.
        return context.getResources().getBoolean(R.bool.tellme_restareas_available);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide action bar since we have just a settings fragment
        // as a content view
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // inflate the secondary settings activity
        setContentView(R.layout.tellme_settings_activity);

        // setup the fragment to show settings list
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragment itself; adding it
            // again here would stack a second copy in the container.
            startSettingsFragment();
        }
    }

    /**
     * don't add to the fragment manager backstack
     * so back button simply closes activity
     */
    private void startSettingsFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.tellme_settings_fragment_container, TellMeSettingsFragment.newInstance());
        transaction.commit();
    }

}
