/*
 * Static entry points that start and stop the Tell Me session service. startTellMe first checks a
 * shared-preferences flag that records a previous run. If the flag is unset it shows an
 * explanation dialog; if location services are off it shows an alert. It returns true only once
 * both checks pass. In driver travel mode it also opens the large-text driver screen for a result.
 */
package crc.carsapp.modules.tellme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.settings.TravelMode;
import crc.carsapp.modules.tellme.fragments.ExplainTellMeDialogFragment;
import crc.carsapp.util.LocationAvailableHelper;

import org.jetbrains.annotations.NotNull;

public class TellMeManager {

	private static final String LOG_TAG = "TellMeManager";

	public static boolean startTellMe(@NotNull FragmentActivity activity) {
		if (hasTellMeRunPreviously(activity)) {
			if (LocationAvailableHelper.areLocationServicesAvailable(activity)) {
				// Starts the service only when it is not already running.
				if (!TellMeSessionService.isCurrentlyRunning()) {
					activity.startService(new Intent(activity, TellMeSessionService.class));
				}

				if (TravelMode.getCurrentTravelMode(activity) == TravelMode.DRIVER) {
					// The request code lets RootActivity recognise the result of this screen, such
					// as the 101 it sets.
					activity.startActivityForResult(new Intent(activity, TellMeDriverModeAlbumActivity.class),
							RootActivity.RootActivityRequestCode.LARGE_TEXT_TELL_ME_ACTIVITY
									.getValue());
				}

				return true;
			} else {
				new AlertDialog.Builder(activity)
						.setMessage("Locations Services must be enabled to use Tell Me features.")
						.show();
			}
		} else {
			explainTellMeDialog(activity);
		}

		return false;
	}

	public static void stopTellMe(@NotNull FragmentActivity activity) {
		activity.stopService(new Intent(activity, TellMeSessionService.class));
	}

	/**
	 * Whether Tell Me has run at least once before.
	 */
	public static final String TELL_ME_RUN_PREVIOUSLY_KEY = "HasTellMeRunPreviously";
	public static boolean hasTellMeRunPreviously(@NotNull FragmentActivity activity) {
		// The flag defaults to false, so until it is stored as true every call takes the
		// explanation-dialog path.
		return activity.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE).getBoolean(TELL_ME_RUN_PREVIOUSLY_KEY, false);
	}

	private static void explainTellMeDialog(@NotNull FragmentActivity activity) {
		//Can't DialogFragment unless still running
		if (activity.isFinishing() == false) {
			ExplainTellMeDialogFragment explainTellMeDialogFragment = new ExplainTellMeDialogFragment();
			explainTellMeDialogFragment.show(activity.getSupportFragmentManager(), "tellMeFirstTimeIntro");
		} else {
			CrcLogger.LOG_INFO(LOG_TAG, "Cannot show explain TellMe dialog as activity is going away");
		}
	}
}
