/*
 * Plays one item full-screen, either through a VideoView with optional SubRip subtitles or, for
 * audio-only items, through a bare MediaPlayer. The constructor builds the views and wires
 * completion, error, prepared and seek-complete listeners that report to screeneventlistener.
 * Prepare() must run next to load the file, and start(), seek(), pause(), stop() and Close() then
 * drive playback. The flags COMPLETE, PREPCOMPLETE and ONSEEK link these calls with the listeners:
 * a seek sets ONSEEK, so start() leaves the player alone until the seek completes and the listener
 * restarts it. In video mode a broadcast receiver answers "GETITEMPOSITION" requests with the
 * current position and a timestamp.
 */
package ee.melvenia.travelmm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.AppState;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class Player_videotest extends Player_screen {
	protected static final String TAG = "ui.Player Player_video";
    /**
     * Id given to the VideoView so the subtitle TextView can be placed against its bottom edge
     * with ALIGN_BOTTOM.
     */
    private static final int VIDEOID = 658;
    


	private String mediapath = null;
	/**
	 * Set by seek() and cleared by the seek-complete listener after it restarts playback; while it
	 * is true, start() skips starting the player.
	 */
	private boolean ONSEEK=false;

	
	private VideoView video;
	private MediaPlayer audio;
	private TextView txtSubtitle;    
	

	public Player_videotest(Context context, Playeritem item, int screenwidth, int screenheight) {
		super(context,item,screenwidth,screenheight);

		Eventlog.Logerror(null, TAG, "start... dim:"+screenwidth+"x"+screenheight);	
		Eventlog.Logerror(4, TAG, "FS video start... dim:"+screenwidth+"x"+screenheight);	

        // Used as a percentage in the prepared listeners, so 50 becomes a volume of 0.5 on each
        // channel.
        int AudioVolume = item.AudioVolume;

        
        PrepareHeaderFooter();
        
        
        // Subtitles count as enabled only when the JSON array is non-null and has at least one
        // entry; the final copies let the listeners below capture these values.
        boolean SubsEnabled=(this.item.Subtitles!=null && this.item.Subtitles.length()>0);
        final boolean mSubsEnabled=SubsEnabled;
        final JSONArray mSubs=this.item.Subtitles;
        // Subtitle file names are resolved against the public Downloads directory, while the
        // audio-only path is built from picture_path.
        final String downloadpath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	
		this.item=item;
		if(!item.AudioTrackOnly) {
			mediapath=this.item.Path;
			video = new VideoView(context);
			txtSubtitle = new TextView(context);
			video.setId(VIDEOID);
	 
			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    public void onCompletion(MediaPlayer mp) {
			    	// COMPLETE makes sure completion is handled once. Nulling video afterwards
			    	// makes pause() and stop() skip it through their null checks.
			    	if(!COMPLETE) {
			    		COMPLETE=true;
			    		video.stopPlayback();
						if(screeneventlistener!=null) {
							screeneventlistener.onComplete();           			
						}   
						            			
						try { // the receiver may already be unregistered
							if(itempositionReceiver!=null) {
								mycontext.unregisterReceiver(itempositionReceiver);
							}  
						} catch(Exception e) {
							e.printStackTrace();
						}
			    	 	video=null;
			    	}
			    }
			});
			              
			     
	        // Returning true marks the error as handled, so MediaPlayer does not also call the
	        // completion listener; the player is reset and the screen listener gets onError
	        // instead.
	        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (mp != null) {
						Eventlog.Logerror(null, TAG, "mp.reset");
						mp.reset();
					} else {
						Eventlog.Logerror(null, TAG, "mp==null");
					}
					if(screeneventlistener!=null) {
						screeneventlistener.onError();
					}
					Eventlog.Logerror(null, TAG, "return true onError scene 0");
					return true;
				}
	        });
	 
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(final MediaPlayer mp) {
					Eventlog.Logerror(null, TAG, "video Prepared()");
					
					// Timed text is attached here because the source is added to the prepared
					// MediaPlayer that VideoView hands over, not to the view.
					if(mSubsEnabled) {
						mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
							@Override
							public void onTimedText(MediaPlayer player, TimedText text) {
	
								if(text!=null) {
									Eventlog.Logerror(4, TAG,  text.getText());
									txtSubtitle.setText(text.getText());
								}
							}
						});
		
						try {
							int subtitlelnr=0; // always the first subtitle file
							// The first array entry is joined to the Downloads path, so "a.srt"
							// becomes <Downloads>/a.srt; failures are only printed, and playback
							// goes on without subtitles.
							mp.addTimedTextSource(downloadpath+ "/" +mSubs.getString(subtitlelnr),
								"application/x-subrip");
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
	
						// On API 19 and above, every track is logged, and each timed-text track
						// found is passed to selectTrack in index order.
						if(Build.VERSION.SDK_INT>=19) {
							MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
							for (int i = 0; i < trackInfo.length; i++) {
								Eventlog.Logerror(4, TAG,  "format:"+trackInfo[i].getFormat()+" lng:"+trackInfo[i].getLanguage()+" tracktype:"+trackInfo[i].getTrackType());
		
								if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
									Eventlog.Logerror(4, TAG,  "SELECTED: format:"+trackInfo[i].getFormat()+" lng:"+trackInfo[i].getLanguage()+" tracktype:"+trackInfo[i].getTrackType());
									mp.selectTrack(i);
								}
							}
						}
					}
					// PREPCOMPLETE is set before onPrepared is reported, so the listener sees the
					// player as ready.
					PREPCOMPLETE=true;
					mp.setVolume(AudioVolume/100f, AudioVolume/100f);
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						
						@Override
						public void onSeekComplete(MediaPlayer player) {
				    		Eventlog.Logerror(4, TAG, "NFC seekComplete mediaPlayer.getCurrentPosition()"+player.getCurrentPosition()+" timestamp:"+SystemClock.elapsedRealtime());
				            // Only a seek started through seek() restarts playback; other seek
				            // completions leave the player as it was.
				            if(ONSEEK) {
				            	player.start();
				            	ONSEEK=false;
				    	 	}
							
						}
					});
					if(screeneventlistener!=null) {
						screeneventlistener.onPrepared();           			
					}    
				}
			}); 
			// The video fills the content area on all four sides.
			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
	                 RelativeLayout.LayoutParams.MATCH_PARENT,
	                 RelativeLayout.LayoutParams.MATCH_PARENT);
	      
			mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
		
			content.addView(video, mParams);
			if(SubsEnabled) {
				Eventlog.Logerror(3, TAG, "Subs enabled", "itemid:"+this.item.ItemID);
		        txtSubtitle.setTextColor(Color.WHITE);
		        txtSubtitle.setTextSize(45);
		        txtSubtitle.setPadding(100, 0, 0, 0);
		     
		        txtSubtitle.setShadowLayer(15, 5, 5, Color.BLACK);
		        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        // The subtitle line spans the full width and sits on the video's bottom edge,
		        // using VIDEOID.
		        params1.addRule(RelativeLayout.ALIGN_BOTTOM, VIDEOID);
		        content.addView(txtSubtitle, params1);
			}
			IntentFilter filter = new IntentFilter("GETITEMPOSITION");
			// The receiver is registered only in video mode. The completion listener and Close()
			// both unregister it, and the exception from a second unregister is caught there.
			mycontext.registerReceiver(itempositionReceiver, filter);
	
		} else {
			// Audio-only mode uses a plain MediaPlayer that Prepare() loads synchronously.
			audio = new MediaPlayer();
			try {
				// If the first AudioTracks entry can't be read, mediapath stays null. The File
				// constructor in Prepare() then throws, and the generic handler there reports
				// onError.
				mediapath=picture_path+"/"+this.item.AudioTracks.getString(0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			audio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    public void onCompletion(MediaPlayer mp) {
			    	if(!COMPLETE) {
						COMPLETE=true;
			            audio.stop();
			            
						if(screeneventlistener!=null) {
							screeneventlistener.onComplete();           			
						}      
						
						try { // the receiver may already be unregistered
							if(itempositionReceiver!=null) {
								mycontext.unregisterReceiver(itempositionReceiver);
							}  
						} catch(Exception e) {
							e.printStackTrace();
						}
			            			            
						// The player is released and nulled after completion, so later stop() and
						// Close() calls skip it.
						audio.release();
						audio=null;	
			    	}
			    }
			});
	        audio.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (mp != null) {
						Eventlog.Logerror(null, TAG, "mp.reset");
						mp.reset();
					} else {
						Eventlog.Logerror(null, TAG, "mp==null");
					}
					if(screeneventlistener!=null) {
						screeneventlistener.onError();
					}
					Eventlog.Logerror(null, TAG, "return true onError scene 0");
					return true;
				}
	
	        });
			audio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					Eventlog.Logerror(null, TAG, "video audiotrack Prepared()");
					PREPCOMPLETE=true;
					
					mp.setVolume(AudioVolume/100f, AudioVolume/100f);
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						
						@Override
						public void onSeekComplete(MediaPlayer player) {
				    		Eventlog.Logerror(4, TAG, "NFC seekComplete mediaPlayer.getCurrentPosition()"+player.getCurrentPosition()+" timestamp:"+SystemClock.elapsedRealtime());
				            if(ONSEEK) {
				            	player.start();
				            	ONSEEK=false;
				    	 	}
						}
					});
				
					if(screeneventlistener!=null) {
						screeneventlistener.onPrepared();           			
					}      
				}
			});
		}
	
	}
	/**
	 * ONSEEK is raised before seeking, so the seek-complete listener starts playback once the seek
	 * finishes, and a start() call made in between does nothing to the player.
	 */
	public  void seek(int position) {
		Eventlog.Logerror(4, TAG, "NFC video.seekTo:"+position+" timestamp:"+SystemClock.elapsedRealtime());
		ONSEEK=true;
		if(!item.AudioTrackOnly) {
			video.seekTo(position);
		} else {
			audio.seekTo(position);
		}
	}	
	
	@Override
	public void Prepare() {
		super.Prepare();
					
		Eventlog.Logerror(null, TAG, "perpare path:"+item.Path+" item.AudioTrackOnly:"+item.AudioTrackOnly);
		Eventlog.Logerror(4, TAG, "perpare path:"+item.Path+" item.AudioTrackOnly:"+item.AudioTrackOnly);
		// The local file is accepted only when it exists and its length equals a nonzero
		// item.Filesize. A 1000-byte Filesize with an 800-byte file goes to the re-download
		// branch.
		try {
			File f=new File(mediapath);
			if(f.exists() && f.length()>0 && f.length()==item.Filesize && item.Filesize!=0) {
				if(!item.AudioTrackOnly) {
					Eventlog.Logerror(4, TAG, "prepare VIDEO path:"+mediapath);
					Eventlog.Logerror(5, TAG, "prepare VIDEO path:"+mediapath, "itemid:"+item.ItemID);
					// setVideoPath prepares asynchronously, so onPrepared and the subtitle setup
					// run later, through the listener set in the constructor.
					video.setVideoPath(mediapath);
				} else {
					Eventlog.Logerror(4, TAG, "prepare AUDIO path:"+mediapath);
					Eventlog.Logerror(5, TAG, "prepare AUDIO path:"+mediapath, "itemid:"+item.ItemID);			
					
					audio.setDataSource(mediapath);
					audio.prepare(); 
				}
			} else {
				// The item is marked incomplete in the database, DownloadService is asked to fetch
				// the file again from the hostdownload preference plus its filename, and the
				// screen reports onError.
				Eventlog.Logerror(0, TAG, "Prepare no file exists:"+mediapath,"");			
				AppState appstate=((AppState)mycontext.getApplicationContext());
				ItemDbAdapter itemdb = new ItemDbAdapter(appstate.getApplicationContext());		
				itemdb.open();
				itemdb.updateFilecomplete(item.ItemID, 0,0);
				itemdb.close();
				SharedPreferences options = mycontext.getSharedPreferences("ee.melvenia.travelmm.options", 0);
				String hostdownload =options.getString("hostdownload","");

            	Intent downloadintent = new Intent(mycontext, DownloadService.class);
            	downloadintent.putExtra("itemid", item.ItemID);
            	downloadintent.putExtra("fileversion", 0);
            	downloadintent.putExtra("filename", item.Filename);
            	downloadintent.putExtra("downloadurl", hostdownload+"/"+item.Filename);
            	mycontext.startService(downloadintent);

            	if(screeneventlistener!=null) {
					screeneventlistener.onError();     
				}       			
			}
			
		
		} catch(SecurityException e) {
			Eventlog.Logerror(1, TAG, "setVideoPath", "", e,item.ItemID,item.ItemchildID);
		} catch (Exception e) {
    		Eventlog.Logerror(null, TAG, "Prepare "+mediapath+" Exception "+e.getMessage());
			if(screeneventlistener!=null) {
				screeneventlistener.onError();           			
			}   
		} 
	}


	@Override
	public void start() {
		super.start();

		if(!ONSEEK) {
			try {
				// The position is read only for the log line; playback resumes from wherever the
				// player is.
				int currentpos = item.AudioTrackOnly ? audio.getCurrentPosition() : video.getCurrentPosition();
				Eventlog.Logerror(4, TAG, "NFC video.start() getPos:"+currentpos+" timestamp:"+SystemClock.elapsedRealtime());

				if(!item.AudioTrackOnly) {
					video.start();
					
				} else {
					audio.start();
				}
			} catch (Exception e) {
	    		Eventlog.Logerror(null, TAG, "start "+item.Path+" Exception "+e.getMessage());
				if(screeneventlistener!=null) {
					screeneventlistener.onError();           			
				}   			
			}
		}
	}

	@Override
	public void pause() {
		// Only the video view is paused; in audio-only mode video is null and this does nothing.
		if(video!=null) {
			video.pause();
		}
	}

	@Override
	public void stop() {

		// Each player is stopped on its own, so a failure in one is logged without skipping the
		// other or super.stop().
		if(video!=null) {
			try {
				video.stopPlayback();
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, "stop()",e.getMessage(),e,item.ItemID,item.ItemchildID);
			}
		}
		if(audio!=null) {
			try {
				audio.stop();
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, "stop()",e.getMessage(),e,item.ItemID,item.ItemchildID);
			}       
		}
		super.stop();
	}

	@Override
	public void Close() {
		super.Close();
		// stop() runs before the receiver is removed and the audio player is released, so release
		// never happens on a playing player.
		stop();
		if(!item.AudioTrackOnly) {
			try { // the receiver may already be unregistered
				mycontext.unregisterReceiver(itempositionReceiver);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(audio!=null) {
			audio.release();
			audio=null;
		}
	}
    /**
     * Replies to "GETITEMPOSITION" with an "ITEMPOSITION" broadcast carrying ItemID, the playback
     * position in milliseconds and the elapsedRealtime at which it was read. This lets a receiver
     * relate the position to a moment in time. Nothing is sent while the video is not playing.
     */
    private BroadcastReceiver itempositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		Eventlog.Logerror(4, TAG, "itempositionReceiver receive");
            
        	if(video.isPlaying()) {
	            Intent broadcastIntent=new Intent("ITEMPOSITION");
	            broadcastIntent.putExtra("ItemID", item.ItemID);
	            
	            int pos=video.getCurrentPosition();
	            long posbytime=SystemClock.elapsedRealtime();
	            broadcastIntent.putExtra("Position", pos);
	            broadcastIntent.putExtra("Timestamp", posbytime);
	    		Eventlog.Logerror(4, TAG, "itempositionReceiver send broadcast itemid:"+item.ItemID+" pos:"+pos);
	            mycontext.sendBroadcast(broadcastIntent);
        	} else {
        		Eventlog.Logerror(4, TAG, "itempositionReceiver receive video aint playing");
        	}
        }
    };

}
