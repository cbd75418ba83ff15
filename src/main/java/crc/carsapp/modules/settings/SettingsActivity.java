package crc.carsapp.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.AboutActivity;
import crc.carsapp.activities.HomeButtonFinishActivity;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.tellme.TellMeManager;
import crc.carsapp.modules.tellme.TellMeSettingsActivity;
import crc.carsapp.util.AppModuleConfigurator;

import org.jetbrains.annotations.NotNull;

/**
 * Activity for showing settings.
 */
public class SettingsActivity extends HomeButtonFinishActivity {

    private static final String LOG_TAG = "SettingsActivity";

    /**
     * Determines whether it makes sense to display the settings activity.  Specifically, if any
     * of the popular settings categories (About, Travel Mode, etc) are visible, then the settings
     * activity should be as well.
     *
     * @param context caller's context
     * @return true if settings activity can be displayed, false otherwise.
     */
    public static boolean canDisplaySettingsActivity(@NotNull Context context) {
        // Any one enabled feature is enough to show the activity. The result is false only when
        // every check fails.
        return AboutActivity.canDisplayAboutActivity(context)
            || TravelMode.canSelectTravelMode(context)
            || AppModuleConfigurator.isYour511Enabled(context)
            || AppModuleConfigurator.showKeepScreenOnOption(context)
            || TellMeSettingsActivity.isTellMeRestAreasAvailable(context);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both TellMe request codes are handled the same way. Result 101 stops TellMe, 102 keeps
        // it running and passes the result up, and any other result code is ignored.
        if(requestCode == RootActivity.RootActivityRequestCode.TELL_ME_ACTIVITY.getValue()){
            if(resultCode == 101) {
                TellMeManager.stopTellMe(this);
            } else if(resultCode == 102) {
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
                // User has tapped the map button. Let TellMe keep running and forward the
                // response to root activity
                setResult(resultCode);
                // Finishing here delivers the result set just above to whichever activity started
                // settings.
                finish();
            }
        }else if(requestCode == RootActivity.RootActivityRequestCode.LARGE_TEXT_TELL_ME_ACTIVITY.getValue()) {
            if (resultCode == 101) {
                TellMeManager.stopTellMe(this);
            } else if (resultCode == 102) {
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
                // User has tapped the map button. Let TellMe keep running and forward the
                // response to root activity
                setResult(resultCode);
                finish();
            }
        }
    }
}
