// The start command (README): launches StartScreen under Robolectric, the host, as the launcher
// does, and prints what the screen shows. Run alone with -Dtest=Launcher.
package com.km.sounds.sleep.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.km.sounds.sleep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** The host's part: media info for the emulated player, then the MAIN/LAUNCHER intent. */
	static ActivityController<? extends StartScreen> start() throws Exception {
		// The emulated player needs media info for every data source, so each item reports a
		// length of 1000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context app = RuntimeEnvironment.getApplication();
		// The launcher entry in the manifest decides which activity starts, not a hard-coded
		// class, and asSubclass throws ClassCastException unless that class extends StartScreen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> screen = Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the list rows are laid
		// out once this returns.
		return Robolectric.buildActivity(screen.asSubclass(StartScreen.class), launch).setup();
	}

	@Test
	public void run() throws Exception {
		StartScreen screen = start().get();
		System.out.println(screen.getTitle());
		ListView list = (ListView) screen.findViewById(R.id.my_list);
		// Only rows laid out as list children are printed, because getChildCount counts views, not
		// adapter items.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("[" + (((CheckBox) row.findViewById(R.id.contact_photo)).isChecked() ? "x" : " ")
					+ "] " + ((TextView) row.findViewById(R.id.contact_name)).getText() + "  volume "
					+ ((SeekBar) row.findViewById(R.id.barmusic)).getProgress());
		}
		SeekBar main = (SeekBar) screen.findViewById(R.id.barmusic);
		System.out.println("Main volume " + main.getProgress() + " of " + main.getMax());
		RoboMenu menu = new RoboMenu(screen);
		// The options menu is filled by calling onCreateOptionsMenu directly on a RoboMenu, and
		// only the first item's title is printed.
		screen.onCreateOptionsMenu(menu);
		System.out.println("Menu: " + menu.getItem(0).getTitle());
		// Prints every message logged under the Ads tag, which the InterstitialAd stub writes each
		// time an ad is shown.
		for (ShadowLog.LogItem ad : ShadowLog.getLogsForTag("Ads"))
			System.out.println(ad.msg);
	}
}
