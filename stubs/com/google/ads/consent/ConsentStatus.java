// Stand-in for the Google consent SDK, which no reachable registry serves: not the real library.
package com.google.ads.consent;

public enum ConsentStatus {
	PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
