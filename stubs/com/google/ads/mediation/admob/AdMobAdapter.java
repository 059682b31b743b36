// Stand-in for the AdMob mediation adapter, which no reachable registry serves: not the real
// library. Only its class is used, as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

/**
 * Empty, unlike the real adapter, which implements mediation.
 */
public class AdMobAdapter {
}
