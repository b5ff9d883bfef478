// Stand-in for the ad SDK's interstitial, which no registry here serves: an ad is loaded once
// loadAd is called, and show() closes it at once through the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		mLoaded = true;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		mLoaded = false;
		mListener.onAdClosed();
	}
}
