/*
 * Shows the splash layout and, when a network is active, loads an interstitial ad, while a timer
 * of SPLASH_WAIT_TIME (4000 ms) opens the main activity if nothing else does first. A loaded ad
 * cancels the timer and is shown, and a failed load cancels it and opens the main activity at
 * once. The interstitialCanceled flag is shared by the timer, onPause and the ad callbacks. Once
 * it is set, a late ad is no longer shown, and onResume opens the main activity.
 */
package net.dratatra.VoiceChanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {
	/**
	 * Splash activity wait for the interstitial ad to loaded and display it on
	 * activity show. It's wait not more then SPLASH_WAIT_TIME in case if no
	 * interstitial can be displayed.
	 */

	private static final int SPLASH_WAIT_TIME = 4000;
	private InterstitialAd interstitialAd;
	/**
	 * Set when the wait ends or the activity pauses, and never cleared afterwards.
	 */
	private boolean interstitialCanceled = false;
	private Timer splashWaitTimer = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		if (isNetworkAvailable()) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getResources().getString(
					R.string.app_ads_admob_id));
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The timer is cancelled here so that it does not open the main activity
					// underneath the ad being shown.
					if (!interstitialCanceled && interstitialAd.isLoaded()) {
						splashWaitTimer.cancel();
						interstitialAd.show();
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Without a loaded ad there is nothing to wait for, so the main activity opens
					// at once, unless the ended wait has opened it already.
					if (!interstitialCanceled) {
						splashWaitTimer.cancel();
						startMainActivity();
					}
				};
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
		// The timer runs even without a network, so the splash ends after 4000 ms unless it is
		// cancelled first.
		splashWaitTimer = new Timer();
		splashWaitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The flag is set before the switch to the UI thread, so a load or fail callback
				// arriving in between leaves the opening to this task.
				interstitialCanceled = true;
				runOnUiThread(new Runnable() {
					public void run() {
						startMainActivity();
					}
				});
			}
		}, SPLASH_WAIT_TIME);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Covering the screen, whether by the ad or by leaving the app, ends the wait, and
		// onResume then decides what comes next.
		interstitialCanceled = true;
		splashWaitTimer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else if (interstitialCanceled) {
			startMainActivity();
		}
	}

	/* Start main activity */
	private void startMainActivity() {
		Intent mainActivityIntent = new Intent(SplashScreen.this,
				VoiceChanger.class);
		startActivity(mainActivityIntent);
		// Finishing means that going back from the main activity does not return to the splash.
		finish();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// This only checks that an active network exists, not that it is connected.
		return activeNetwork != null;
	}

	private String getDisplayDensity() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.density == 0.75 ? "ldpi" : dm.density == 1.0 ? "mdpi"
				: dm.density == 1.5 ? "hdpi" : dm.density == 2 ? "xhdpi"
						: dm.density == 3 ? "xxhdpi"
								: dm.density == 4 ? "xxxhdpi" : "unknown";
	}

}
