// Stand-in for the ad SDK's AdListener, which no registry here serves: only what the game calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
