/*
 * Tests StartScreen end to end under Robolectric. Each test launches it through Launcher.start,
 * then drives the sound rows by clicking checkboxes, moving seekbars and invoking menu items. It
 * checks the emulated players, AudioManager, toasts, dialogs and started intents. StartScreen
 * keeps timer and timerOn in static fields that outlive a test, so cancelTimer clears the timer
 * after each test. Clip players are reached through AudioClip's private mediaPlayer field.
 */
package com.km.sounds.sleep.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dexati.adclient.EndWall;
import com.km.common.AudioClip;
import com.km.sounds.sleep.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private ActivityController<? extends StartScreen> controller;
	private StartScreen screen;
	private ListView list;

	@Before
	public void start() throws Exception {
		controller = Launcher.start();
		screen = controller.get();
		list = (ListView) screen.findViewById(R.id.my_list);
	}

	@After
	public void cancelTimer() {
		// The timer is static, so a timer scheduled in one test would otherwise keep running and
		// could fire during the next test.
		if (StartScreen.timer != null)
			StartScreen.timer.cancel();
		StartScreen.timer = null;
	}

	private CheckBox box(int row) {
		// Indexes list children, not adapter positions; the first test shows all eight rows are
		// laid out, so the two agree.
		return (CheckBox) list.getChildAt(row).findViewById(R.id.contact_photo);
	}

	private static MediaPlayer player(AudioClip clip) {
		return ReflectionHelpers.getField(clip, "mediaPlayer");
	}

	private void clickTimerMenu() {
		shadowOf(screen).clickMenuItem(R.id.timeset);
		// Idling the main looper runs the work the menu handler posted, such as showing the picker
		// fragment, the dialog or the toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertCancelled(Timer timer) {
		// Timer.schedule throws IllegalStateException once the timer has been cancelled, so this
		// proves cancel() ran without reading any private state.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
	}

	@Test
	public void startListsTheEightSoundsBesideTheMainVolume() {
		String[] names = { "Rain Sounds", "Fireplace Sounds", "Forest Sounds", "Nightingale Singing",
				"Ocean Sounds", "Nature Sounds", "Thunderstorm Sounds", "Snoring Sounds" };
		assertEquals(names.length, list.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText());
			assertFalse(box(i).isChecked());
			assertEquals(50, ((SeekBar) list.getChildAt(i).findViewById(R.id.barmusic)).getProgress());
		}
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		SeekBar main = (SeekBar) screen.findViewById(R.id.barmusic);
		// The main bar mirrors the music stream: its maximum is the stream's maximum volume and
		// its progress is the current level.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), main.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), main.getProgress());
	}

	@Test
	public void startShowsTheInterstitialAdThatArrives() {
		// The ad stub logs once per show(), so exactly one entry means the interstitial was shown
		// once during launch.
		assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
	}

	@Test
	public void mainVolumeBarSetsTheMusicStream() {
		((SeekBar) screen.findViewById(R.id.barmusic)).setProgress(7);
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void rowBoxLoopsOnlyItsClipAndUncheckingPausesIt() {
		box(2).performClick();
		// A relayout binds the checked row again.
		list.getAdapter().getView(2, list.getChildAt(2), list);
		// Only the forest clip, the third row, may be playing after the rebind; no other clip may
		// have been started.
		for (StartScreen.SoundType sound : screen.sounds)
			assertEquals(sound.name, sound.clip == screen.forest, player(sound.clip).isPlaying());
		box(2).performClick();
		assertFalse(player(screen.forest).isPlaying());
	}

	@Test
	public void rowSliderSetsItsClipVolume() {
		SeekBar bar = (SeekBar) list.getChildAt(4).findViewById(R.id.barmusic);
		// The listener is called directly with fromUser true. Progress 30 gives a volume of 0.3,
		// so the clip volume is the progress divided by 100.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
		assertEquals(0.3f, shadowOf(player(screen.ocean)).getLeftVolume(), 1e-6f);
	}

	@Test
	public void timerMenuWithNoSoundAsksForSoundsFirst() {
		clickTimerMenu();
		assertEquals("Start playing sounds to schedule for how long to play.",
				ShadowToast.getTextOfLatestToast());
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("timePicker"));
	}

	@Test
	public void timerMenuWithASoundSchedulesTheCloseTodayOrTomorrow() {
		box(0).performClick();
		clickTimerMenu();
		StartScreen.TimePickerFragment picker = (StartScreen.TimePickerFragment) screen
				.getSupportFragmentManager().findFragmentByTag("timePicker");
		TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
		// The picker opens 30 minutes ahead of now, and the 5 s tolerance absorbs the time spent
		// launching.
		assertEquals(30 * 60_000, picker.c.getTimeInMillis() - System.currentTimeMillis(), 5_000);
		assertEquals(picker.c.get(Calendar.HOUR_OF_DAY), shadowOf(dialog).getHourOfDay());
		assertEquals(picker.c.get(Calendar.MINUTE), shadowOf(dialog).getMinute());

		// Opened after 23:30, the picker's date is already tomorrow.
		picker.c.add(Calendar.DAY_OF_YEAR, 1);
		// A time two minutes ahead is confirmed even though the picker's date was pushed to
		// tomorrow. The delay must still come out under 3 minutes, so onTimeSet rebuilds the date
		// from today.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 2);
		dialog.updateTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StartScreen.timerOn);
		long delay = picker.c.getTimeInMillis() - System.currentTimeMillis();
		assertTrue(delay > 0 && delay < 3 * 60_000);

		// Cancelling first stops the timer just scheduled before onTimeSet is called again
		// directly.
		StartScreen.timer.cancel();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -2);
		// A time two minutes in the past rolls over to tomorrow, giving a delay of about 23 h 58
		// min, which lies between 23 and 24 hours.
		picker.onTimeSet(null, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
		delay = picker.c.getTimeInMillis() - System.currentTimeMillis();
		assertTrue(delay > 23 * 3_600_000 && delay < 24 * 3_600_000);
	}

	@Test
	public void timerMenuWhileTimerIsOnCancelsItOnOk() {
		// Fakes a running timer through the static fields instead of going through the picker, so
		// the menu shows the cancel dialog.
		StartScreen.timerOn = true;
		StartScreen.timer = new Timer();
		clickTimerMenu();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(StartScreen.timerOn);
		assertCancelled(StartScreen.timer);
		// Cancelling the timer from this dialog must not close the screen.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void backCancelsTimerStartsEndWallAndFinishes() {
		StartScreen.timer = new Timer();
		// onKeyDown is called directly, skipping key dispatch, so only StartScreen's own handling
		// of KEYCODE_BACK is exercised.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertCancelled(StartScreen.timer);
		assertEquals(EndWall.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingStopsEveryClipAndReleasesTheWakeLock() {
		box(0).performClick();
		box(7).performClick();
		// Once sounds are playing, a wake lock is held, and it is read here as the latest lock
		// created.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Pausing and then stopping acts as leaving the screen, and by then every clip must be
		// paused and the lock released.
		controller.pause().stop();
		for (StartScreen.SoundType sound : screen.sounds)
			assertFalse(sound.name, player(sound.clip).isPlaying());
		assertFalse(lock.isHeld());
		controller.restart();
		// The same lock object is held again after restart, so StartScreen reacquires it rather
		// than only making a new one.
		assertTrue(lock.isHeld());
	}

	@Test
	public void catAndDogButtonsOpenTheirStorePages() {
		// The cat and dog buttons are taken as the children at indexes 2 and 3 of the list's
		// parent, so this depends on the layout order.
		ViewGroup root = (ViewGroup) list.getParent();
		String[] apps = { "com.km.effects.catsounds", "com.km.effects.dogsounds" };
		for (int i = 0; i < apps.length; i++) {
			root.getChildAt(2 + i).performClick();
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + apps[i], store.getDataString());
		}
	}
}
