/*
 * Plays a YouTube video inside the screen's content area through a YouTubePlayerFragment. The
 * constructor creates the fragment, adds it to content through the application's shared
 * FragmentManager and starts asynchronous initialization. On success, the player is kept, made
 * chromeless and given a listener that reports completion on the first stop. Prepare cues
 * item.Path, start plays it, stop pauses and releases it, and Close also removes the fragment.
 * Prepare and start need the initialization callback to have set player first; otherwise their
 * catch blocks report onError.
 */
package ee.melvenia.travelmm.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.AppState;

public class Player_youtube extends Player_screen{
	protected static final String TAG = "ui.Player Player_youtube";

	private YouTubePlayerFragment video;
	private YouTubePlayer player;
	private YouTubePlayerFragment addedFragment;
	private FragmentManager addedFragmentManager;

	public Player_youtube(Context context, Playeritem item, int screenwidth,int screenheight) {
		super(context, item,screenwidth,screenheight);
		
		Eventlog.Logerror(null, TAG, "start... dim:" + screenwidth + "x" + screenheight);
		int volume = item.AudioVolume;		
		
		PrepareHeaderFooter();
		
			try{
			video = new YouTubePlayerFragment();
			
			  video.initialize(null, new YouTubePlayer.OnInitializedListener() {
		            @Override
		            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {	// don't auto play....

		            	if(player!=null)
		            	{
		            		// Storing the player here is what later lets Prepare, start and stop
		            		// work; until then the field is null.
		            		Player_youtube.this.player=player;
		            		Player_youtube.this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
		            		Player_youtube.this.player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
								
								@Override
								public void onStopped() {
									// COMPLETE makes sure onComplete is reported only once, even
									// if stop events repeat.
									if(!COMPLETE){
										COMPLETE=true;
										Player_youtube.this.player.release();
										if(screeneventlistener!=null){
											screeneventlistener.onComplete();
										}
										video=null;
									}
			            					
								}
								
								@Override
								public void onSeekTo(int arg0) {
									
								}
								
								@Override
								public void onPlaying() {
									
								}
								
								@Override
								public void onPaused() {
									
								}
								
								@Override
								public void onBuffering(boolean arg0) {
									
								}
							});
			            		
		            	}
		            }
			
		            @Override
		            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
		            	if(screeneventlistener!=null){screeneventlistener.onError();}
		            	Eventlog.Logerror(null, TAG, "return true onError scene 0");
	            
	 
		            }
		        });
		        
		        // Requires the application object to be an AppState, since the shared
		        // FragmentManager is taken from it.
		        AppState appState = (AppState)context.getApplicationContext();
				FragmentManager xFragmentManager = appState.fragmentManager;
				
				// The fragment transaction needs a container id, so content gets a unique one.
				content.setId(View.generateViewId());
				FragmentTransaction xFragmentTransaction = xFragmentManager.beginTransaction();
				xFragmentTransaction.add(content.getId(), video);
				// The fragment and manager are kept so that Close can remove the same fragment
				// later.
				addedFragment = video;
				addedFragmentManager = xFragmentManager;
				xFragmentTransaction.commit();

			}
		 	catch(Exception err){
		 		    Eventlog.Logerror(0, TAG, "constructor()", "", err,item.ItemID,item.ItemchildID);
					err.printStackTrace();
		            }	

		this.item = item;
	}



	@Override
	public void Prepare(){
		super.Prepare();
		Eventlog.Logerror(null, TAG, "perpare path:" + item.getUrl());
		try{
			Uri videoUri=Uri.parse(item.Path);
			
			// cueVideo loads item.Path as the video without playing it; playback begins only when
			// start calls play.
			player.cueVideo(item.Path);
			
			Eventlog.Logerror(null, TAG, "youtube Prepared()");
			PREPCOMPLETE = true;
			if(screeneventlistener!=null){
				screeneventlistener.onPrepared();
							
			}
			
		} catch(Exception err){
			Eventlog.Logerror(null, TAG, "Prepare " + item.Path +  " Exception " + err.getMessage());
			if(screeneventlistener!=null){screeneventlistener.onError();}
		}
	}
	
	
	public void start(){
		super.start();
		
		try {
			player.play();
		} catch (Exception err) {
			Eventlog.Logerror(null, TAG, "start " + item.Path +  " Exception " + err.getMessage());
			if(screeneventlistener!=null){screeneventlistener.onError();}
		}
	}
	
	public void stop(){
	    // Pauses only if the video is playing, then releases the player; errors are logged rather
	    // than rethrown, so super.stop still runs.
	    if(player!=null) {
            try {
                if( player.isPlaying() )
                {
                    player.pause();
                }

              player.release();
                } catch(Exception err) {
                    Eventlog.Logerror(0, TAG, "stop()", err.getMessage(), err,item.ItemID,item.ItemchildID);
            } 
    }

	    super.stop();
	  // RUN SUPER INSTRUCTIONS LAST...
  
	}
	
	public void Close(){
		super.Close();

		stop();

		if(addedFragmentManager!=null && addedFragment!=null){
			// commitAllowingStateLoss lets the removal go through even after the activity state
			// has been saved, when a plain commit would throw.
			addedFragmentManager.beginTransaction().remove(addedFragment).commitAllowingStateLoss();
			addedFragment=null;
		}

		
		}
	
}
