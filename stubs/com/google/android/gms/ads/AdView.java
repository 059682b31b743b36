// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: not the real library.
// A plain, empty View: no ad is fetched or shown; it keeps what it is given.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdSize adSize;
	private String adUnitId;
	private AdRequest adRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest adRequest) {
		// No size or unit ID is required first; the real AdView throws.
		this.adRequest = adRequest;
	}

	/** The request last loaded, so that a test can read what the app asked for. */
	public AdRequest getAdRequest() {
		return adRequest;
	}
}
