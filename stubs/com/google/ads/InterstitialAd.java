// Stand-in for the old AdMob SDK, which is not served: a full-screen ad with no ad network behind it.
package com.google.ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd implements Ad {

	private final String adUnitId;
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** With no network to ask, the ad is received at once and handed to the listener. */
	public void loadAd(AdRequest request) {
		if (listener != null)
			listener.onReceiveAd(this);
	}

	/** Stands in for showing the ad. */
	public void show() {
		// Only logs under the Ads tag; it displays nothing and never calls onPresentScreen.
		Log.i("Ads", "Interstitial shown: " + adUnitId);
	}
}
