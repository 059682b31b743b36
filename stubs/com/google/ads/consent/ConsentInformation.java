// Stand-in for the Google consent SDK, which no reachable registry serves: not the real library.
// No consent server is asked: the status is the one last picked in the ConsentForm stand-in,
// kept in the app's SharedPreferences, and UNKNOWN until a pick.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private static ConsentInformation instance;
	private final Context app;
	private final SharedPreferences store;

	private ConsentInformation(Context app) {
		this.app = app;
		store = app.getSharedPreferences("consent_stand_in", 0);
	}

	/** One instance for the application. */
	public static synchronized ConsentInformation getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.app != app) instance = new ConsentInformation(app);
		return instance;
	}

	/** Answers later on the main thread, as the real service answers from the network. */
	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
		// Publisher IDs are ignored, unlike the real SDK, which sends them to its server.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentInfoUpdated(getConsentStatus());
			}
		});
	}

	/** No location is known here. */
	public boolean isRequestLocationInEeaOrUnknown() {
		// Always true; the real SDK answers from its last update.
		return true;
	}

	ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name()));
	}

	void setConsentStatus(ConsentStatus status) {
		store.edit().putString("status", status.name()).commit();
	}
}
