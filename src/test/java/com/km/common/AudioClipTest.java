/*
 * Checks AudioClip against Robolectric's emulated MediaPlayer. Each test builds a clip over a
 * one-second media item and reads the clip's private mediaPlayer field by reflection. It then
 * advances the main looper's clock to move playback forward and asserts on the player's state,
 * position and volumes.
 */
package com.km.common;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.km.sounds.sleep.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioClipTest {

	private AudioClip clip;
	private MediaPlayer player;

	@Before
	public void create() {
		// A 1 s clip for the emulated player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		clip = new AudioClip(RuntimeEnvironment.getApplication(), R.raw.rain);
		// The field name must match AudioClip's private field, because getField fails when no such
		// field exists, so renaming it breaks every test here during setup.
		player = ReflectionHelpers.getField(clip, "mediaPlayer");
	}

	@Test
	public void playStopVolumeAndRelease() {
		clip.play();
		assertTrue(player.isPlaying());
		ShadowLooper.idleMainLooper(400, MILLISECONDS);
		clip.stop();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		// The looper advanced 400 ms into the 1000 ms item, so pausing leaves the position at
		// exactly 400.
		assertEquals(400, player.getCurrentPosition());

		clip.setVolume(0.25f);
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 1e-6f);
		assertEquals(0.25f, shadowOf(player).getRightVolume(), 1e-6f);

		clip.release();
		clip.play();
		// A play call after release leaves the player in END rather than starting it again.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void loopedClipStopsAfterPlayingThrough() {
		clip.loop();
		// 1500 ms runs past the 1000 ms end, so the player still playing shows that looping
		// restarted it.
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		assertTrue(player.isPlaying());
		clip.stop();
		assertFalse(player.isPlaying());
	}

	@Test
	public void playedClipPlaysAgainAfterItEnded() {
		clip.play();
		// A plain play stops at the 1000 ms end, so the player is idle at 1500 ms until play is
		// called again.
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		assertFalse(player.isPlaying());
		clip.play();
		assertTrue(player.isPlaying());
	}
}
