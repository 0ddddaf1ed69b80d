// Stand-in for the ad network's banner size: only the BANNER constant the app names.
package com.google.ads;

public class AdSize {

	/**
	 * Unlike the SDK's BANNER, it has no width or height.
	 */
	public static final AdSize BANNER = new AdSize();
}
