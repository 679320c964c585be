/*
 * Runs a playlist player screen on a single MediaPlayer that is kept in application state, so
 * every instance shares it. The constructor picks a base audio path from preferences, looks up the
 * controls in the hosting Activity and registers the listeners. setCursor loads the playlist and
 * prepares the first track in the background; playSong resets, prepares, starts, makes the Usage
 * calls and starts a 100 ms progress loop on mHandler. The button handlers and onCompletion all
 * read and move currentSongIndex. When directcommandEnabled is set, the buttons forward to a
 * PlaycontrolListener instead of driving the player. A long press on forward or back starts a
 * thread that keeps seeking while a volatile flag stays set; releasing the button clears it.
 */
package ee.melvenia.travelmm.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Random;

public class AudioPlayer implements OnCompletionListener,
		OnSeekBarChangeListener {

	private MediaPlayer mediaPlayer;
	private SeekBar songProgressBar;
	private TextView songTotalDurationLabel;
	private TextView songCurrentDurationLabel;
	private ImageButton btnPlay;
	private ImageButton btnForward;
	private ImageButton btnBackward;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	private Utilities utils;
	private Handler mHandler = new Handler();

	/**
	 * The Fastforward and Rewind threads move this far on every 100 ms tick, so a held button
	 * covers 5000 ms of audio each 100 ms.
	 */
	private int seekForwardTime = 5000; // 5 seconds
	private int seekBackwardTime = 5000; // 5 seconds

	/**
	 * -1 means no track has been picked yet; the play button then starts track 0 instead of
	 * resuming.
	 */
	private int currentSongIndex = -1;
	private boolean isShuffle = false;
	private boolean isRepeat = false;
	private ArrayList<AudioItem> songsList = new ArrayList<AudioItem>();

	/**
	 * Volatile because the seek threads poll these while the UI thread clears them on button
	 * release.
	 */
	public volatile boolean rewind = false;
	/**
	 * Set when a long press ends. The click that still follows the release then only clears this
	 * flag and does not change track.
	 */
	public boolean rewindfinish = false;
	public volatile boolean fforward = false;
	public boolean fforwardfinish = false;
	/**
	 * When true, the play, forward and back clicks call playcontrollistener instead of acting on
	 * mediaPlayer.
	 */
	public boolean directcommandEnabled = false;
	/**
	 * Tracked only for direct-command mode, through setPlaying, setPause and the play button.
	 */
	private boolean isPlaying = false;

	private static final String TAG = "AudioPlayer";
	private AppState ap;
	private Context context;
	private PlaycontrolListener playcontrollistener;
	private Boolean Cachemode;
	private String Hostdownload;
	private String Download_path;
	private String Audio_path;

	public AudioPlayer(Context ctx) {
		context = ctx;
		SharedPreferences sett = context.getSharedPreferences(
				"ee.melvenia.travelmm.options", 0);
		Cachemode = sett.getBoolean("cachemode", false);
		Hostdownload = sett.getString("hostdownload", "");

		Download_path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).toString();
		// With cache mode the files are read from the public Downloads directory, otherwise from
		// the hostdownload preference string. setCursor joins this base, a slash and each
		// filename, so base B and file x.mp3 give B/x.mp3.
		if (Cachemode) {
			Audio_path = Download_path;
		} else {
			Audio_path = Hostdownload;
		}

		// The casts require the context to be an Activity whose layout holds these view ids; any
		// other context throws ClassCastException here.
		btnPlay = (ImageButton) ((Activity) context).findViewById(R.id.btnPlay);
		btnForward = (ImageButton) ((Activity) context)
				.findViewById(R.id.btnForward);
		btnBackward = (ImageButton) ((Activity) context)
				.findViewById(R.id.btnBackward);
		btnRepeat = (ImageButton) ((Activity) context)
				.findViewById(R.id.btnRepeat);
		btnShuffle = (ImageButton) ((Activity) context)
				.findViewById(R.id.btnShuffle);
		songProgressBar = (SeekBar) ((Activity) context)
				.findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView) ((Activity) context)
				.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) ((Activity) context)
				.findViewById(R.id.songTotalDurationLabel);

		ap = (AppState) context.getApplicationContext();

		// Only the first instance creates the player; later ones take the same object and whatever
		// state it is in, and re-register the listeners below so callbacks reach the newest
		// instance.
		if (ap.getAudioPlayer() == null) {
			mediaPlayer= new MediaPlayer();			
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			ap.setAudioPlayer(mediaPlayer);
		}
		
		mediaPlayer = ap.getAudioPlayer();
		// FULL_WAKE_LOCK keeps the device awake during playback and needs the WAKE_LOCK
		// permission.
		mediaPlayer.setWakeMode(context, PowerManager.FULL_WAKE_LOCK);
		
		utils = new Utilities();

		songProgressBar.setOnSeekBarChangeListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer
				.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// A fully buffered stream, reported as 100, is not logged.
						if (percent < 100) {
							Eventlog.Logerror(this.toString(), TAG,"Buffering "
									+ percent + "%");
						}
					}
				});

		mediaPlayer.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {				
				Eventlog.Logerror(this.toString(), TAG,"MediaPlayer error:" + what +","+ extra);
				// Returning false makes MediaPlayer call onCompletion after the error, so a failed
				// track leads into the usual next-track logic.
				return false;
			}
		});

		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
			}
		});

		mediaPlayer
				.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
					public void onVideoSizeChanged(MediaPlayer mp, int width,
							int height) {
					}
				});		

		createButtonListeners();
		Eventlog.Logerror(this.toString(), TAG,"create currentindex:"+currentSongIndex);
		Usage.createEnd(-1,0);
	}

	public void hideControls() {
		btnBackward.setVisibility(View.INVISIBLE);
		btnForward.setVisibility(View.INVISIBLE);
		btnShuffle.setVisibility(View.INVISIBLE);
		btnRepeat.setVisibility(View.INVISIBLE);
		btnPlay.setVisibility(View.INVISIBLE);
		songCurrentDurationLabel.setVisibility(View.INVISIBLE);
		songTotalDurationLabel.setVisibility(View.INVISIBLE);
		songProgressBar.setVisibility(View.INVISIBLE);
	}

	public void showControls() {
		btnBackward.setVisibility(View.VISIBLE);
		btnForward.setVisibility(View.VISIBLE);
		btnShuffle.setVisibility(View.VISIBLE);
		btnRepeat.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.VISIBLE);
		songCurrentDurationLabel.setVisibility(View.VISIBLE);
		songTotalDurationLabel.setVisibility(View.VISIBLE);
		songProgressBar.setVisibility(View.VISIBLE);
	}

	public interface PlaycontrolListener extends EventListener {
		public void Play();

		public void Pause();

		public void Next();

		public void Previous();
	}

	/**
	 * Expects cursor columns 1 item id, 2 title, 3 artist, 4 filename. The old list is dropped,
	 * but currentSongIndex is kept. An empty cursor leaves the list empty and prepares nothing.
	 */
	public void setCursor(Cursor cur) {
		songsList.clear();
		Eventlog.Logerror(this.toString(), TAG,"songs count:"+cur.getCount());
		if (cur.getCount()>0) {
			cur.moveToFirst();
		}
		
		for (int i = 0; i < cur.getCount(); i++) {
			AudioItem playSong = new AudioItem(cur.getString(2),cur.getString(3),
					cur.getString(4), Audio_path + "/" + cur.getString(4), cur.getInt(1));
			songsList.add(playSong);
			Eventlog.Logerror(this.toString(), TAG,"addsong:"+playSong.Title);
			// The cursor moves after each row except the last, so it ends on its final row.
			if (i < cur.getCount() - 1) {
				cur.moveToNext();
			}
		}
		
		// The first track is prepared only when nothing is playing, so reloading the list during
		// playback leaves the current track alone.
		if (songsList.size()>0 && !mediaPlayer.isPlaying()) {
			new playerFirstSongPrepareTask().execute();
		}
	}

	public static class AudioItem {
		public String Title;
		public String Artist;
		public String Filename;
		public String Path;
		public int ItemID;

		public AudioItem(String title,String artist, String filename, String path, int itemID) {
			Title = title;
			Artist = artist;
			Filename = filename;
			Path = path;
			ItemID = itemID;
		}
	}

	/**
	 * Linear search by ItemID; the first match plays and an unknown id does nothing. The index is
	 * set after playSong returns, so playSong logs the previous index.
	 */
	public void PlaySong(int itemid) {
		for (int i = 0; i<songsList.size(); i++) {
			AudioItem playSong = songsList.get(i);
			if (playSong.ItemID==itemid) {
				playSong(i);
				currentSongIndex = i;
				break;				
			}
		}
	}


	public void setPlayer(MediaPlayer p) {
		mediaPlayer = p;
	}

	/**
	 * reset returns the player to idle so setDataSource is allowed, and prepare blocks the calling
	 * thread until the source is ready. If any of the three caught exceptions is thrown, the icon,
	 * progress bar, Usage calls and progress loop are skipped, while callers still update
	 * currentSongIndex.
	 */
	private void playSong(int songIndex) {
		Eventlog.Logerror(this.toString(), TAG,"playSong index:"+songIndex+" currentindex:"+currentSongIndex);
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(songsList.get(songIndex).Path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// Displaying Song title
			String songTitle = songsList.get(songIndex).Title;
			
			Eventlog.Logerror(this.toString(), TAG,"songTitle:"+songTitle);
			btnPlay.setImageResource(R.drawable.btn_pause);
			songProgressBar.setProgress(0);
			// The maximum is 100 because mUpdateTimeTask writes a percentage from
			// Utilities.getProgressPercentage.
			songProgressBar.setMax(100);
			// The end call runs before the start call for the new item, in the same order as in
			// onCompletion.
			Usage.createEnd(-1,0);
			Usage.createStart(-1, songsList.get(songIndex).ItemID,0,null);
			// Updating progress bar
			updateProgressBar();
		} catch (IllegalArgumentException e) {			
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// Runs mUpdateTimeTask after 100 ms on mHandler, which belongs to the thread that built
		// this object.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Background Runnable thread
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Reads position and duration in milliseconds each tick, updates both labels and the
			// bar, then posts itself again. The loop stops only when the Activity is destroyed or
			// removeCallbacks takes it off the queue.
			long totalDuration = mediaPlayer.getDuration();
			long currentDuration = mediaPlayer.getCurrentPosition();

			// Displaying Total Duration time
			songTotalDurationLabel.setText(""
					+ utils.milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			songCurrentDurationLabel.setText(""
					+ utils.milliSecondsToTimer(currentDuration));

			// Updating progress bar
			int progress = utils.getProgressPercentage(
					currentDuration, totalDuration);
			songProgressBar.setProgress(progress);

			// Running this thread after 100 milliseconds, until the hosting Activity is destroyed
			if (!((Activity) context).isDestroyed()) mHandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The loop is removed before the seek and posted again after it, so only one loop is left
		// running.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = mediaPlayer.getDuration();
		int currentPosition = utils.progressToTimer(seekBar.getProgress(),
				totalDuration);

		mediaPlayer.seekTo(currentPosition);

		updateProgressBar();
	}

	/**
	 * On Song Playing completed if repeat is ON play same song again if shuffle
	 * is ON play random song
	 * */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Repeat takes priority over shuffle, and shuffle over sequential order. In order mode the
		// last track wraps to the first: with three tracks, index 2 moves to 0.
		Eventlog.Logerror(this.toString(), TAG,"onCompletion currentindex:"+currentSongIndex);
		Usage.createEnd(-1,0);
		if (songsList.isEmpty()) {
			return;
		}
		if (isRepeat) {
			playSong(currentSongIndex);
		} else if (isShuffle) {
			Random rand = new Random();
			// The expression reduces to nextInt(size), any index from 0 to size - 1, including the
			// track that just ended.
			currentSongIndex = rand.nextInt((songsList.size() - 1 - 0) + 1) + 0;
			playSong(currentSongIndex);
		} else {			
			if (currentSongIndex < (songsList.size() - 1)) {
				playSong(currentSongIndex + 1);
				currentSongIndex = currentSongIndex + 1;
			} else {
				playSong(0);
				currentSongIndex = 0;
			}
		}
		Eventlog.Logerror(this.toString(), TAG,"onCompletion end / currentindex:"+currentSongIndex);
	}

	/**
	 * Sets the source of track 0 and prepares it off the UI thread without starting it. There is
	 * no reset first, so setDataSource works only on an idle player; otherwise the
	 * IllegalStateException is caught and printed.
	 */
	public class playerFirstSongPrepareTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			Eventlog.Logerror(toString(), TAG,"prep first");
			try {
				mediaPlayer
				.setDataSource(songsList.get(0).Path);
				mediaPlayer.prepare();
			} catch (IllegalArgumentException e) {			
				e.printStackTrace();
			} catch (SecurityException e) {			
				e.printStackTrace();
			} catch (IllegalStateException e) {			
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();				
			}
			return null;
		}

		@Override
		protected void onPostExecute(String files) {
			
		}

	}

	/**
	 * setPlaying and setPause change only the icon and isPlaying for direct-command mode; they
	 * never touch mediaPlayer.
	 */
	public void setPlaying() {
		btnPlay.setImageResource(R.drawable.btn_pause);
		isPlaying = true;
	}

	public void setPause() {
		btnPlay.setImageResource(R.drawable.btn_play_on);
		isPlaying = false;
	}

	private void createButtonListeners()  {
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In local mode: pause if playing, resume if a track was picked, otherwise start
				// track 0 when the list is not empty.
				if (!directcommandEnabled) {
					Eventlog.Logerror(this.toString(), TAG,"btn play currentindex"+currentSongIndex);
					if (mediaPlayer != null) {
						// check for already playing
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							// Changing button image to play button
							btnPlay.setImageResource(R.drawable.btn_play_on);
						} else if (currentSongIndex>=0) {
							// Resume song
							if (mediaPlayer != null) {
								mediaPlayer.start();
								// Changing button image to pause button
								btnPlay.setImageResource(R.drawable.btn_pause);
							}
						} else {
							// Start from the first song
							if (songsList.size() > 0) {
								playSong(0);
								currentSongIndex = 0;
							}
						}
					}
				} else {
					// check for already playing
					if (isPlaying) {

						if (playcontrollistener != null)
							playcontrollistener.Pause();
						// Changing button image to play button
						btnPlay.setImageResource(R.drawable.btn_play_on);
						isPlaying = false;
					} else {						
						if (playcontrollistener != null)
							playcontrollistener.Play();
						// Changing button image to pause button
						btnPlay.setImageResource(R.drawable.btn_pause);
						isPlaying = true;
					}
				}
			}
		});

		// Forward button click event
		/**
		 * Skips to the next song
		 * */
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!directcommandEnabled) {
					// Skips the track change for the click that follows a fast-forward long press.
					if (!fforwardfinish) {
						Eventlog.Logerror(this.toString(), TAG,"btn next");
						// check if next song is there or not
						if (currentSongIndex < (songsList.size() - 1)) {
							playSong(currentSongIndex + 1);
							currentSongIndex = currentSongIndex + 1;
						} else if (songsList.size() > 0) {
							// play first song
							playSong(0);
							currentSongIndex = 0;
						}
					} else {
						fforwardfinish = false;
					}
				} else {
					if (playcontrollistener != null)
						playcontrollistener.Next();
				}
			}
		});

		btnForward.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				Eventlog.Logerror(this.toString(), TAG,"onLongClick");
				fforward = true;
				new Fastforward().start();
				// Returning false lets the click be delivered after release as well, which the
				// fforwardfinish flag then absorbs.
				return false;
			}
		});

		btnForward.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				switch (e.getAction()) {
				// when user releases the button
				case MotionEvent.ACTION_UP:
					Eventlog.Logerror(this.toString(), TAG,"onTouch ACTION.UP");
					// Release ends the Fastforward loop and marks the press as finished. Returning
					// false leaves click and long-click detection to the view.
					if (fforward) {
						fforward = false;
						fforwardfinish = true;
					}
				}
				return false;
			}
		});

		// Mirrors the forward long press, with Rewind and the rewind flags.
		btnBackward.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Eventlog.Logerror(this.toString(), TAG,"onLongClick");
				rewind = true;
				new Rewind().start();
				return false;
			}
		});
		/** stops rewinding when the user releases the button */
		btnBackward.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				switch (e.getAction()) {
				// when user releases the button
				case MotionEvent.ACTION_UP:
					Eventlog.Logerror(this.toString(), TAG,"onTouch ACTION.UP");
					if (rewind) {
						rewind = false;
						rewindfinish = true;
					}
				}
				return false;
			}
		});

		btnBackward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!directcommandEnabled) {
					if (!rewindfinish) {
						Eventlog.Logerror(this.toString(), TAG,"btn prev");
						// At index 0, or -1 before any track is picked, playback wraps to the last
						// track.
						if (currentSongIndex > 0) {
							playSong(currentSongIndex - 1);
							currentSongIndex = currentSongIndex - 1;
						} else if (songsList.size() > 0) {
							// play last song
							playSong(songsList.size() - 1);
							currentSongIndex = songsList.size() - 1;
						}
					} else {
						rewindfinish = false;
					}
				} else {
					if (playcontrollistener != null)
						playcontrollistener.Previous();
				}
			}
		});

		// Button Click event for Repeat button
		/**
		 * Toggles repeat flag
		 * */
		btnRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Repeat and shuffle exclude each other: turning one on turns the other off and
				// resets its icon.
				if (isRepeat) {
					isRepeat = false;
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				} else {
					// make repeat to true
					isRepeat = true;
					// make shuffle to false
					isShuffle = false;
					btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
					btnShuffle.setImageResource(R.drawable.btn_shuffle);
				}
			}
		});

		// Button Click event for Shuffle button
		/**
		 * Toggles shuffle flag
		 * */
		btnShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Mirrors the repeat toggle with the roles swapped.
				if (isShuffle) {
					isShuffle = false;
					btnShuffle.setImageResource(R.drawable.btn_shuffle);
				} else {
					// make shuffle to true
					isShuffle = true;
					// make repeat to false
					isRepeat = false;
					btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				}
			}
		});
	}

	/**
	 * Background thread that rewinds while the button is held
	 * */
	public class Rewind extends Thread {

		public Rewind() {
			super("Rewind");

			Eventlog.Logerror(toString(), TAG,"create Rewind");
		}

		/**
		 * Polls rewind and steps back seekBackwardTime every 100 ms, clamped at 0: from 3000 ms it
		 * seeks to 0.
		 */
		public void run() {
			Eventlog.Logerror(toString(), TAG,"Rewind run");
			while (rewind) {
				if (!directcommandEnabled) {
					// get current song position
					int currentPosition = mediaPlayer.getCurrentPosition();
					// check if seekBackward time is greater than 0 sec
					if (currentPosition - seekBackwardTime >= 0) {
						// rewind song
						mediaPlayer.seekTo(currentPosition - seekBackwardTime);
					} else {
						// backward to starting position
						mediaPlayer.seekTo(0);
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * Background thread that fast-forwards while the button is held
	 * */
	public class Fastforward extends Thread {

		public Fastforward() {
			super("Fastforward");
		}

		/**
		 * Steps forward seekForwardTime every 100 ms until fforward is cleared, clamped at the
		 * duration: at 57000 of 60000 ms it seeks to 60000.
		 */
		public void run() {
			while (fforward) {
				if (!directcommandEnabled) {
					// get current song position
					int currentPosition = mediaPlayer.getCurrentPosition();
					// check if seekForward time is lesser than song duration
					if (currentPosition + seekForwardTime <= (mediaPlayer
							.getDuration())) {
						// forward song
						mediaPlayer.seekTo(currentPosition + seekForwardTime);
					} else {
						// forward to end position
						mediaPlayer.seekTo(mediaPlayer.getDuration());
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * The listener is called only while directcommandEnabled is true, and may stay null.
	 */
	public void setPlaycontrolListener(
			PlaycontrolListener playcontrollistener) {
		this.playcontrollistener = playcontrollistener;
	}	
}
