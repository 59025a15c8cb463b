/*
 * Activity that lists eight looping sounds, each row with a checkbox that plays or pauses it and a
 * slider for its own volume, plus one slider bound to the device music-stream volume. onCreate
 * builds a clip per raw resource, wraps each in a SoundType row and hands the list to MyAdapter,
 * whose row listeners write checked state and volume back into that shared list. onStop pauses
 * every clip and drops the screen-dim wake lock, onStart takes the lock again and restarts rows
 * still checked, and onDestroy releases the players. A menu item opens a time picker that
 * schedules a one-shot Timer to finish the activity; the static timer, timerOn and sScreen link
 * the fragment, its task and the activity.
 */
package com.km.sounds.sleep.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.km.common.AudioClip;
import com.km.sounds.sleep.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class StartScreen extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener, AdListener {

	public static boolean playing = false;

	private static final String TAG = "KM";
	/**
	 * A clip left null by a failed load still gets its row; onDestroy skips null clips.
	 */
	AudioClip rain, fire, forest, nightingale, ocean, nature, thunderstorm, snore;
	/**
	 * Keeps the screen on, dimmed, between onStart and onStop; stays null if creation fails, and
	 * every use is wrapped in a catch.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Set to the newest instance so the static timer task can finish it.
	 */
	public static StartScreen sScreen = null;

	/**
	 * Row model shared with MyAdapter and indexed by list position; filled once in onCreate.
	 */
	ArrayList<SoundType> sounds;

	private ListView mListView;

	/**
	 * One list row: its clip, label, slider value (0 to 100, 50 at the start) and whether its box is
	 * checked.
	 */
	static class SoundType {
		public SoundType(AudioClip clip, String name, int volume) {
			this.name = name;
			this.volume = volume;
			this.clip = clip;
		}

		AudioClip clip;
		String name;
		int volume;
		boolean playing = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		// An interstitial ad is requested here; onReceiveAd shows it once it loads.
		Dexati.initialize(this);
		InterstitialAd interstitial = new InterstitialAd(this, getString(R.string.ad_unit_id));
		interstitial.setAdListener(this);
		interstitial.loadAd(new AdRequest());


		sScreen = this;
		
		// The flag is static and outlives an earlier instance, so each new screen starts with no
		// stop time.
		timerOn = false;
		

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		barMusic = (SeekBar)findViewById(R.id.barmusic);
		// Slider steps map one to one onto the stream's volume index, e.g. 0 to 15 on a device
		// whose maximum is 15.
		barMusic.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		barMusic.setOnSeekBarChangeListener(this);
		// The listener is already set and barMusic assigned, so this fires onProgressChanged and
		// writes the current volume back unchanged.
		barMusic.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Each clip loads in its own try, so one failing resource leaves the others usable.
		try{
			rain = new AudioClip(this, R.raw.rain);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}		
		try{
			fire = new AudioClip(this, R.raw.fire);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}
		try{
			forest = new AudioClip(this, R.raw.forest);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}
		try{
			nightingale = new AudioClip(this, R.raw.nightingale);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}
		try{
			ocean = new AudioClip(this, R.raw.ocean);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}
		try{
			thunderstorm = new AudioClip(this, R.raw.thunderstorm);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}
		try{
			nature = new AudioClip(this, R.raw.nature);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}
		try{
			snore = new AudioClip(this, R.raw.snore);
		}catch(Exception e){Log.i(TAG, "Error Creating Sounds",e);}

		sounds = createSoundList();
		MyAdapter adapter = new MyAdapter(this, sounds);

		mListView = (ListView) findViewById(R.id.my_list);
		mListView.setAdapter(adapter);

		try{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Sleeping Sounds"); 

		}
		catch(Exception e)
		{
			Log.v(TAG, "Error setting Power always on", e);
		}
	}
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.timeset:
			onTimeSet();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onTimeSet() {
		// While no stop time is pending the picker opens, but only if at least one box is checked;
		// otherwise the user is offered to cancel the pending stop.
		if (!timerOn) {
			boolean hasPlaying = false;
			for (SoundType sound : sounds) {
				try {
					if (sound.playing)
						hasPlaying = true;
				} catch (Throwable e) {
				}
			}

			if (hasPlaying) {
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(getSupportFragmentManager(), "timePicker");
			} else {
				Toast.makeText(this,
						"Start playing sounds to schedule for how long to play.",
						Toast.LENGTH_LONG).show();
			}
		} else {
			checkCancel();
		}
	}

	private SeekBar barMusic;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(fromUser || barMusic == seekBar)
		{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Flag 0 changes the volume without showing the system volume panel.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Shared by the fragment, its task, the back key and the cancel dialog; null until a stop time
	 * is first set.
	 */
	protected static Timer timer;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels any pending stop, opens the ad library's end screen and finishes this
		// activity instead of the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(timer != null)
				timer.cancel();
			startActivity(new Intent(this,EndWall.class));
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * True from scheduling until the task runs or the user cancels; onTimeSet uses it to pick
	 * between the time picker and the cancel dialog.
	 */
	public static boolean timerOn = false;
	public static class TimePickerFragment extends DialogFragment implements
	TimePickerDialog.OnTimeSetListener {

		Calendar c;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			c = Calendar.getInstance();
			// The picker opens thirty minutes ahead, e.g. at 22:45 it shows 23:15.
			c.add(Calendar.MINUTE, 30);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			TimePickerDialog timDialog = new TimePickerDialog(getActivity(),
					this, hour, minute, DateFormat.is24HourFormat(getActivity()));
			timDialog.setTitle("Time to Stop ");
			timDialog
			.setMessage("Set Time to Automatically stop Sleeping sounds. App will close at scheduled time. Do not end the app before that.");
			// Cancel only logs; onTimeSet is not called, so nothing is scheduled.
			timDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.v(TAG, "On Cancel Dialog");
				}

			});
			return timDialog;
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Log.v(TAG, "On Time Set");

			// Today's date: the picker's own may already be tomorrow when it opened after 23:30.
			c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);

			Calendar now = Calendar.getInstance();
			// A time already past today means tomorrow: picking 01:00 at 23:00 gives 01:00 today,
			// which is before now, so a day is added and the delay is two hours.
			if (c.before(now)) {
				c.add(Calendar.DAY_OF_YEAR, 1);
			}
			timerOn = true;
			timer = new Timer();
			// Seconds and milliseconds stay as they were at this call, since only hour and minute
			// were set; picking 23:00 at 22:10:40 fires at 23:00:40, fifty minutes later.
			timer.schedule(new UpdateTask(), c.getTimeInMillis()
					- System.currentTimeMillis());
		}

		private class UpdateTask extends TimerTask {
			public void run() {
				try{
					timerOn = false;
					// The one-shot timer is cancelled so its thread ends.
					timer.cancel();
					// Finishing leads through onStop and onDestroy, which pause and release every
					// clip.
					StartScreen.sScreen.finish();
				}
				catch(Exception e)
				{
					Log.v(TAG, "Error while Closing",e);
				}
			}
		}
	}

	public void onCat(View v)
	{
		final String appName = "com.km.effects.catsounds";
		// Opens the store listing of another app in a new task.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	public void onDog(View v)
	{
		final String appName = "com.km.effects.dogsounds";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**
	 * Binds each row view to the SoundType at its position, reusing recycled views.
	 */
	static class MyAdapter extends ArrayAdapter<SoundType> {


		StartScreen context;

		public MyAdapter(StartScreen context, ArrayList<SoundType> sounds) {
			super(context, 0, sounds);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the view
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
			}

			// Lookup view for data population
			TextView tvName = (TextView) view.findViewById(R.id.contact_name);

			if (position ==14) {
				tvName.setText("This is a long text that will make this box big. Really big. Bigger than all the other boxes. Biggest of them all.");

			} else {
				tvName.setText(getItem(position).name);
			} 
			SeekBar volumeBar = (SeekBar) view.findViewById(R.id.barmusic);
			volumeBar.setMax(100);
			// The row slider shows the stored 0 to 100 value, not the clip's live volume.
			volumeBar.setProgress(context.sounds.get(position).volume);
			volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// The setProgress at bind time reaches the recycled view's old listener with
					// fromUser false, so this guard keeps it from writing into the wrong row.
					if(fromUser)
					{
						// Slider value becomes a fraction for both channels, e.g. 40 gives 0.4f.
						context.sounds.get(position).clip.setVolume(progress / 100f);
						context.sounds.get(position).volume = progress;
					}
				}
			});


			// Populate the data into the template view using the data object
			CheckBox playBox = (CheckBox) view.findViewById(R.id.contact_photo);

			// The old row's listener goes first, so rebinding a checked box cannot stop its sound.
			playBox.setOnCheckedChangeListener(null);
			playBox.setChecked(context.sounds.get(position).playing);
			playBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// The state is stored first so onStart, onStop and onTimeSet see which rows
					// are on.
					context.sounds.get(position).playing  = isChecked;
					AudioClip c = context.sounds.get(position).clip;
					// The stored volume is applied before starting, so a fresh row plays at 0.5
					// from its initial 50.
					c.setVolume(context.sounds.get(position).volume / 100f);
					if(isChecked)
						c.loop();
					else
						c.stop();
				}
			});
			// Return the completed view to render on screen
			return view;
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		try{
			// Wake locks count acquires by default, so acquiring only when not held keeps one
			// release in onStop enough.
			if(!mWakeLock.isHeld())
				mWakeLock.acquire();
		}
		catch(Throwable t)
		{}
		// Sounds that onStop paused play again while their boxes are still checked.
		for (SoundType sound : sounds)
			if (sound.playing)
				sound.clip.loop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each clip's native player is released once the screen is gone.
		for (SoundType sound : sounds)
			if (sound.clip != null)
				sound.clip.release();
	}

	/**
	 * List order fixes each sound's row position; every row starts unchecked at volume 50.
	 */
	private ArrayList<SoundType> createSoundList() {
		ArrayList<SoundType> sounds = new ArrayList<SoundType>();
		sounds.add(new SoundType(rain, "Rain Sounds", 50));
		sounds.add(new SoundType(fire, "Fireplace Sounds", 50));
		sounds.add(new SoundType(forest, "Forest Sounds", 50));
		sounds.add(new SoundType(nightingale, "Nightingale Singing", 50));
		sounds.add(new SoundType(ocean, "Ocean Sounds", 50));
		sounds.add(new SoundType(nature, "Nature Sounds", 50));
		sounds.add(new SoundType(thunderstorm, "Thunderstorm Sounds", 50));
		sounds.add(new SoundType(snore, "Snoring Sounds", 50));
		return sounds;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Each clip stops in its own try, so a null or failing clip does not keep the rest
		// playing.
		for (SoundType sound : sounds) {
			try {
				sound.clip.stop();
			} catch (Throwable e) {
			}
		}
		try{
			if(mWakeLock.isHeld())
				mWakeLock.release();
		}
		catch(Throwable t)
		{}
	}

	/**
	 * OK cancels the pending stop and clears timerOn; sounds already playing keep playing.
	 */
	public void checkCancel()
	{
		AlertDialog.Builder cancelDialog = new AlertDialog.Builder(this);
		cancelDialog.setTitle("Cancel Sounds?");
		cancelDialog.setMessage("Currently Sleep Sounds is scheduled to run a little. Do you like cancel it?");
		cancelDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				timer.cancel();
				timerOn = false;

			}
		});

		cancelDialog.setNegativeButton("Don't Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		cancelDialog.show();
	}
	@Override
	public void onDismissScreen(Ad ad) {
	}
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
	}
	@Override
	public void onLeaveApplication(Ad ad) {
	}
	@Override
	public void onPresentScreen(Ad ad) {
	}
	@Override
	public void onReceiveAd(Ad ad) {
		// Only an interstitial is shown, as soon as it has loaded.
		if(ad instanceof InterstitialAd)
		{
			((InterstitialAd)ad).show();
		}
	}
}
