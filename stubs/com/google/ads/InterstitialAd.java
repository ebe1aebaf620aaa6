// Stand-in for the AdMob SDK's interstitial: no ad network is reached, loadAd takes
// a blank placeholder ad at once, and a shown placeholder is closed at once.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private AdListener listener;
	private boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		ready = true;
		listener.onReceiveAd(this);
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready)
			return;
		ready = false;
		listener.onPresentScreen(this);
		listener.onDismissScreen(this);
	}
}
