// Stand-in for the Dexati ad SDK, which can't be had here: no ad network is behind it.
package com.dexati.adclient;

import android.content.Context;

public class Dexati {

	/** The real SDK sets up its ad client here; the stand-in has nothing to set up. */
	public static void initialize(Context context) {
	}
}
