// Stand-in for the ad network's banner view, which is not rebuilt here: an empty view that
// shows no ad and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * Ignores the size and unit ID, which the SDK view uses.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
