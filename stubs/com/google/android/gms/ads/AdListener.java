/*
 * Stand-in for the ads SDK's listener (stubs/): ads are not rebuilt here. Only the members that
 * the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
