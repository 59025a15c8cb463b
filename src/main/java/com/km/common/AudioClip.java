/*
 * Wraps one MediaPlayer created from a raw resource and tracks whether it is playing and whether
 * it loops. play() starts it only when idle; loop() sets looping and starts it, and the completion
 * listener restarts the clip while looping is set. stop() clears looping and pauses, so a later
 * start resumes from the paused position. release() frees the player and nulls it.
 */
package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioClip {

	private MediaPlayer mediaPlayer;
	private boolean playing = false;
	private boolean loop = false;
	private static final String TAG = "KM";

	public AudioClip(Context ctx, int resID) {

		mediaPlayer = MediaPlayer.create(ctx, resID);
		
		mediaPlayer.setVolume(1.0f, 1.0f);

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Completion clears the flag so a later play() can start again; loop mode
				// restarts the finished clip, which is then still playing.
				playing = loop;
				if (loop)
					mp.start();
			}
		});
	}
	
	public void setVolume(float val)
	{
		mediaPlayer.setVolume(val, val);
	}

	/**
	 * Does nothing while the clip already plays, so repeated calls never restart it.
	 */
	public synchronized void play() {
		if (!playing && mediaPlayer != null) {
			playing = true;
			mediaPlayer.start();
		}
	}

	public synchronized void stop() {
		try{
			loop = false;
			if (playing) {
				playing = false;
				// Pausing rather than stopping keeps the player prepared, so start() can run again
				// without re-preparing.
				mediaPlayer.pause();
			}
		}
		catch(Exception e)
		{
			Log.v(TAG, "Audio Stop failed", e);
		}
	}

	public synchronized void loop() {
		loop = true;
		playing = true;
		mediaPlayer.start();
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
