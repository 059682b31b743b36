// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: not the real library.
package com.google.android.gms.ads;

public class AdSize {
	/** The 320 x 50 banner. */
	public static final AdSize BANNER = new AdSize();

	/**
	 * Holds no width or height, unlike the real class.
	 */
	private AdSize() {
	}
}
