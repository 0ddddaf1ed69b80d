// Stand-in for the ad network's ad request: it carries nothing.
package com.google.ads;

/**
 * Unlike the SDK, keywords and test settings cannot be set.
 */
public class AdRequest {
}
