// Stand-in for the old AdMob SDK, which is not served: a request for an ad.
package com.google.ads;

public class AdRequest {

	/** Why an ad failed to arrive; the stand-in never fails. */
	public enum ErrorCode {
	}
}
