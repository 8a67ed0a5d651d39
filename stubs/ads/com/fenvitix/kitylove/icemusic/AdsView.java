// Stand-in for the ad networks: places no ad.
package com.fenvitix.kitylove.icemusic;

import android.app.Activity;

/**
 * Stand-in for the ad networks (AdWhirl and AdMob), which can't be had here: the screens' two
 * calls, placing no ad.
 */
public class AdsView {
	public static void createAdWhirl(Activity activity) {
	}

	public static void createAdMobAd(Activity activity, String keywords) {
	}
}
