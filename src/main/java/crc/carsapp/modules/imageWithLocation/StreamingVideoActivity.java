/*
 * Full-screen host for a streaming video. onCreate reads the video URL and the screen title from
 * the launching intent's extras and hides the action bar. On a fresh start it then adds a
 * streaming video fragment, built from those two values, into the container. Up navigation returns
 * to the parent screen, and any activity result closes this one.
 */
package crc.carsapp.modules.imageWithLocation;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import org.jetbrains.annotations.Nullable;

public class StreamingVideoActivity extends FragmentActivity {

	/**
	 * Extra keys that the album item fragment fills in when it launches this activity.
	 */
	public static final String VIDEO_URL = "video_url";
	public static final String SCREEN_TITLE = "screen_title";

	private static final String LOG_TAG = "StreamingVideoActivity";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.streaming_video_activity);

		String streamingVideoURL = getIntent().getStringExtra(VIDEO_URL);
		String screenTitle = getIntent().getStringExtra(SCREEN_TITLE);

		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		
		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a second one.
		if (savedInstanceState == null) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			StreamingVideoFragment streamingVideoFragment = StreamingVideoFragment.newInstance(streamingVideoURL, screenTitle);

			fragmentTransaction.add(R.id.streaming_video_fragment_container, streamingVideoFragment);

			fragmentTransaction.commit();
		}
	}


	/*
	 * ActionBar Methods
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumingMethod = false;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			NavUtils.navigateUpFromSameTask(this);
			consumingMethod = true;
		} else {
			consumingMethod = super.onOptionsItemSelected(item);
		}

		return consumingMethod;
	}


	/*
	 * Activity Methods
	 */	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Simply finish when the user wants to exit the video screen.
		CrcLogger.LOG_INFO(LOG_TAG, "User is done viewing the video and wants to go back");
		// Any request code or result code closes the screen, and the returned intent is ignored.
		finish();
	}
}
