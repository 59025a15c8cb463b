// Stand-in for the Dexati ad SDK's exit ad screen: a plain empty screen that back leaves.
package com.dexati.adclient;

import android.app.Activity;

public class EndWall extends Activity {
}
