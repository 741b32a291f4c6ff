/*
 * Hosts the game on Cocos2d-x and forwards its lifecycle and activity results to the shared
 * StoreManager, so in-app purchase code follows the activity. Only a task-root instance publishes
 * itself through getInstance and runs the store's onCreate, while start, resume, destroy and
 * results reach the store from any instance.
 */
package net.mivatix.brokenbrush;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Set only in onCreate of a task-root instance and null until then.
	 */
	private static AppActivity mActivity = null;

	public static AppActivity getInstance() {
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		super.setEnableVirtualButton(false);
		super.onCreate(savedInstanceState);

		if (isTaskRoot()) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			mActivity = this;

			StoreManager.getInstance().onCreate();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		StoreManager.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		StoreManager.getInstance().onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		StoreManager.getInstance().onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The store gets the first claim on the result, and the base class sees it only when the
		// store returns false.
		if (!StoreManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
