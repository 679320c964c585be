/*
 * Plays a video file into this TextureView, pacing frame release by presentation time or, in wall
 * mode, by a fixed frame interval. Prepare installs a surface listener; once the surface exists,
 * initVideo reads metadata, opens extractors (from memory for small files), builds a
 * scale/translate matrix and creates a MediaCodecHelper on the view's surface, then starts a
 * TimeAnimator. On each animator tick the animator sets READ, and a background thread writes one
 * extractor sample to the codec and clears it; the animator then peeks and pops decoded frames.
 * The first surface update marks the player prepared, and a start() made before then is deferred.
 * Failures call reset(), which tears everything down, and onError usually follows after
 * RESETRECOVERYTIME.
 */
package ee.melvenia.travelmm.ui;

import android.animation.TimeAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.MediaCodecHelper;
import ee.melvenia.travelmm.yld.WSVideoplayerscale;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Random;

/**
 * The video extractor is shared by the animator listener, the data thread, seekTo, startvideo and
 * reset, and every use of it is guarded by extractorLock.
 */
public class WSVideoplayer extends TextureView {

	protected static final String TAG = "WSVideoplayer";
	private AppState ap;
	/**
	 * Milliseconds between a reset and the delayed onError posted on rrhandler.
	 */
	private final int RESETRECOVERYTIME = 2000;
	/**
	 * new Handler() binds to the looper of the constructing thread, so the constructor must run on
	 * a thread with a Looper, and the delayed error callbacks run there.
	 */
	private Handler rrhandler = new Handler();
	private boolean loop = false;
	/**
	 * Random id in the range 0 to 9999, passed to the codec helper.
	 */
	public final int sid = new Random().nextInt(10000);
	private volatile int nTracks = 0;
	/**
	 * reset releases both extractors and sets them to null; later code checks for null before use.
	 */
	volatile private MediaExtractor mediaExtractor = new MediaExtractor(), mediaAudioExtractor = new MediaExtractor();
	private final Object extractorLock = new Object();
	 private MediaCodecHelper mediaCodecHelper;
	private TimeAnimator timeAnimator = new TimeAnimator();
	private Context context;
	private boolean audioenabled = false;
	private boolean onevideoplayer = false;
	private int volume = 0;
	/**
	 * Whole-file copy used by the in-memory MediaDataSource; the array is also the monitor for its
	 * reads.
	 */
	private volatile byte[] videoBuffer;
	private Thread dataread;
	/**
	 * -1 means no audio track was found or audio is off; mediaInit sets it to an audio track
	 * index.
	 */
	int SELECTED_AUDIOTRACK = -1;
	/**
	 * prestime is the presentation time, in ms, of the last frame popped before the first surface
	 * update.
	 */
	private int SELECTED_TRACK = 0, prestime = 0;
	/**
	 * In wall mode, the index of the frame that should be showing now: elapsed ms since start
	 * divided by delay.
	 */
	private int currentframe;
	private final Matrix mRotationMatrix = new Matrix();
	/**
	 * framecount counts frames popped by the animator and surfaceframecount counts surface
	 * updates; comparing the two drives frame dropping, lag logging and freeze detection.
	 */
	private volatile int framecount = 0, surfaceframecount = 0,lastsurfaceframecount = 0, lastframelagcount = 0, lagcount = 0, freezecount = 0;
	private volatile boolean lagsent = false;
	private boolean RELEASECODECSTARTED = false;
	private volatile int videowidth = 0, videoheight = 0;
	/**
	 * Target size for the crop modes; 0 means the view size is used, and only values above 50 are
	 * accepted.
	 */
	private volatile float refwidth = 0, refheight = 0;
	/**
	 * Start position in ms, applied in startvideo.
	 */
	private volatile int seek = 0;
	private String path;
	private WSVideoplayerscale scalemode;
	private int peekreserrorcount = 0;
	/**
	 * Any of these flags also ends the data thread's loop.
	 */
	private volatile boolean peekreserror = false , lagerror = false , framecounterror = false;
	private Thread audiothread = null;
	/**
	 * READ is a handshake: the animator sets it, and the data thread writes one sample and clears
	 * it. CLOSE stops sample writing; CLOSED ends both worker loops and is never cleared.
	 */
	private volatile boolean READ = false, CLOSE = false,CLOSERUNNING = false, CLOSED = false;
	private WSVideoplayerEventListener wsvideoplayereventlistener = null;
	private boolean COMPLETESTARTED = false;
	private volatile boolean videostart = false;
	/**
	 * Clock bookkeeping in ms: pausetime is when playback last paused or was prepared, pausedelta
	 * is the total paused time subtracted from animator time, and videopaused is the first-frame
	 * offset.
	 */
	private long pausetime = 0, pausedelta = 0,videopaused = 0;
	private final int FRAMEOFFSETEND = 0;
	/**
	 * Until the first surface update, frames are fed and popped even without start(), so a first
	 * frame becomes visible.
	 */
	private volatile boolean SURFUPDATED = false;
	private boolean FASTLOAD = false;
	/**
	 * Milliseconds per frame in wall mode; 40 ms is 25 frames per second.
	 */
	private int delay = 40;
	private boolean wallenabled = false;
	private long videostarttime = 0;
	private int skipped = 0;
	private int wallloopitemdelta = 0;
	private boolean ERRORSTATE = false;
	private boolean PREPARED = false;
	private volatile boolean STARTREQUEST = false;
	private boolean AUDIOTHREADCLOSING = false;
	private boolean AUDIOCODECLOSING = false;
	private byte[] cachedbytes = null;
	/**
	 * Process-wide tallies shared by all instances: each is raised when a thread, animator, codec
	 * or extractor is started or opened, and some are lowered in reset.
	 */
	private static volatile int datathreadstartcount = 0;
	private static volatile int audiothreadstartcount = 0 ;
	private static volatile int timeanimatorstartcount = 0;
	private static volatile int openvideocodec = 0 , openaudiocodec = 0;
	private static volatile int openvideoextractor = 0 , openaudioextractor = 0;
	private static volatile int openmediacodec =0;
	/**
	 * duration comes from file metadata; position is the presentation time, in ms, of the last
	 * frame popped.
	 */
	private int duration = 0, position = 0;
	/**
	 * View size captured in initVideo; -1 until then.
	 */
	public int sourcewidth = -1, sourceheight = -1;

	/**
	 * Bundles the output surface and view size so they can be handed to the codec setup, including
	 * through the AsyncTask.
	 */
	private static class CodecData {
		public Surface Surface;
		public int Width;
		public int Height;
	}

	/**
	 * Returns a runnable that notifies the listener when it runs.
	 */
	private Runnable FireError() {
		// The listener is read when the runnable runs, not when it is created, so a listener set
		// during the delay still receives onError.
		return new Runnable() {
			@Override
			public void run() {
				if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onError();
			}
		};
	}

	/**
	 * Must be set before Prepare. When set, mediaInit plays from these bytes instead of reading
	 * the file, regardless of file size or FASTLOAD, unless one-player mode is on.
	 */
	public void setCachedbytes(byte[] cachedbytes) {
		this.cachedbytes = cachedbytes;
	}

	/**
	 * Skips the in-memory copy of small files so they are opened by URI; only has an effect if
	 * called before Prepare.
	 */
	public void setFastload(){
		FASTLOAD = true;
	}
	
	/**
	 * One-player mode runs setup synchronously in initVideo instead of in an AsyncTask, and never
	 * plays from memory.
	 */
	public void setOnevideoplayer(){
		onevideoplayer = true;
	}
	
	public int getCurrentPosition(){
		return this.position;
	}
	
	public int getDuration(){
		return this.duration;
	}
	
	/**
	 * Clearing videostart stops the animator from requesting samples and releasing frames;
	 * startvideo later adds the time since pausetime to pausedelta.
	 */
	public void pause(){
		pausetime = SystemClock.elapsedRealtime();
		videostart = false; 
	}
	
	/**
	 * Wall mode releases frames by count against elapsed time instead of by timestamp. For
	 * example, framerate 25 gives a delay of 40, and framerate 30 gives 33 because the division
	 * truncates; a framerate of 0 or less keeps the previous delay.
	 */
	public void enableWall(float framerate){
		wallenabled = true;
		if (framerate > 0){
			delay = (int)(1000 / framerate);
			Eventlog.Logerror(4,TAG, "new framerate, delay:"+delay,"");
		}
	}
	
	private WSVideoplayer that;
	/**
	 * A volume of 0 forces audio off. The data thread starts right away and idles until READ is
	 * set; the audio thread is only created here and started in startvideo.
	 */
	public WSVideoplayer(Context context, String path, int refwidth, int refheight, boolean audioenabled, int volume) {
		super(context);
		this.that = this;
		this.context = context;
		this.path = path;
		scalemode = WSVideoplayerscale.AUTO;
		this.audioenabled = audioenabled;
		this.volume = volume;
		if (this.volume ==0) this.audioenabled = false;
		if (refwidth > 50) this.refwidth = refwidth;
		if (refheight > 50)this.refheight = refheight;

		// feeds video samples to the codec whenever the animator requests one
		dataread = new Thread(new Runnable() {
			
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				// Catching the exception also covers the times when the codec helper or extractor
				// is null, before setup or after reset.
				while (!CLOSED && !Thread.interrupted() && !peekreserror && !lagerror && !framecounterror ) {
					if (READ && !CLOSE) {
						boolean adv = false;
						// Holding the lock keeps the write and the advance atomic with respect to
						// seeks, animator ticks and reset.
						synchronized (extractorLock) {
						try {
							adv = mediaCodecHelper.writeSample(mediaExtractor, false, mediaExtractor.getSampleTime(),
									mediaExtractor.getSampleFlags());
						} catch (Exception e) {}
						// The extractor advances only when the helper reports that the sample was
						// accepted; otherwise the same sample is offered again on the next READ.
						if (adv)
							mediaExtractor.advance();
						}
						// READ is cleared whether or not the write succeeded, so at most one
						// sample is written per animator request.
						READ = false;
					}
				}
			}
		}, "WS-videplayer-dr");

		dataread.start();
		datathreadstartcount++;
		if (this.audioenabled && this.volume > 0) {
			createaudiothread();
		}
	}
	
	public int getWallloopitemdelta(){
		return wallloopitemdelta;
	}
	
	/**
	 * Audio runs on its own clock, measured from the moment this thread starts, with no link to
	 * the video animator time, pauses or seeks.
	 */
	private void createaudiothread(){
		audiothread = new Thread(new Runnable() {

			@SuppressWarnings("static-access")
			@Override
			public void run() {
				boolean ended = false;
				long starttime = SystemClock.elapsedRealtime();
				while (!CLOSED && !Thread.interrupted() && !ended) {
					try {
							if (!CLOSE ){
								// A negative sample time means the audio extractor has no more
								// samples, and the loop ends; audio does not loop.
								if (mediaAudioExtractor.getSampleTime() < 0) {
									ended = true;
								}else ended = false;
								if ( !ended ){ 
									boolean adv = mediaCodecHelper.writeAudioSample(mediaAudioExtractor, false, mediaAudioExtractor.getSampleTime(),
									mediaAudioExtractor .getSampleFlags());
									MediaCodec.BufferInfo peekaudioinfo= new MediaCodec.BufferInfo();
									if (mediaCodecHelper.peekAudioSample(peekaudioinfo)==true){
										// release audio once its presentation time has been reached
										if ( (peekaudioinfo.presentationTimeUs / 1000) <= SystemClock.elapsedRealtime() - starttime ){
											// For example, a peeked buffer at 500000 µs is popped
											// once 500 ms have passed since the thread started;
											// before that it stays queued and is peeked again on
											// the next pass.
											mediaCodecHelper.popAudio();
										}
									}
									if (adv) mediaAudioExtractor.advance();
								}
							}
					} catch (Exception e) {
					}
				}
			}
		}, "WS-vidplayer-at");
	}
	
	/**
	 * Only read by prepareVideo when it builds the matrix, so it must be called before the surface
	 * becomes available.
	 */
	public void setRefDim(float refwidth, float refheight){
		if (refwidth>50)this.refwidth = refwidth;
		if (refheight>50)this.refheight = refheight;
	}
	
	/**
	 * Takes effect at the next start, which flushes the codec and seeks the extractor.
	 */
	public void setSeek(int seek){
		this.seek = seek;
	}
	
	/**
	 * Converts ms to µs for the extractor, which moves to the closest sync sample. Only the
	 * extractor is repositioned here, while startvideo also flushes the codec and sets the
	 * animator time.
	 */
	public void seekTo(int seek){
		this.seek = seek;
		synchronized (extractorLock) {
			mediaExtractor.seekTo(this.seek * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		}
	}
	
	public void setScalemode(WSVideoplayerscale scalemode) {
		this.scalemode = scalemode;
	}
	
	/**
	 * Read on every animator tick, so it can be changed during playback.
	 */
	public void setLoop(boolean loop){
		this.loop   = loop;
	}

	public void Prepare() { prepare(path);  }
	public void Prepare(String path){ this.path = path; prepare(path); }
	
	
	/**
	 * Reads size and duration from metadata, picks the data source, and records the audio track.
	 * If metadata is missing, parsing throws and the outer catch only logs, leaving the extractors
	 * unset.
	 */
	private void mediaInit() {
		try{
		ap = (AppState) context.getApplicationContext();
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
			mediaMetadataRetriever.setDataSource(path);
            videowidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoheight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} finally {
            mediaMetadataRetriever.release();
			}
            final Uri videouri = Uri.parse(path);
            Eventlog.Logerror(4,TAG, "videouri: "+videouri.toString());
            try{
        		File mediaFile = new File(path);
				// small files (or supplied bytes) are played from memory
				if (!onevideoplayer && ((mediaFile.length() < 2 * 1024  * 1024 * 7.5 && !FASTLOAD ) || cachedbytes != null ) ){
					if (cachedbytes == null){
						File file = new File(path);
						// The file length is cast to int to size the buffer.
						int size = (int) file.length();
						byte[] b = new byte[size];
						BufferedInputStream buf;
						try {
							buf = new BufferedInputStream(new FileInputStream(file));
							buf.read(b, 0, b.length);
							buf.close();
						} catch (FileNotFoundException e) {
							Eventlog.Logerror(0,TAG, "memcopy file not found path:"+path);
						} catch (IOException e) {
							Eventlog.Logerror(0,TAG, "memcopy io error path:"+path+" "+e.getMessage());
						}
						videoBuffer = b;
					}else videoBuffer = cachedbytes;
					// MediaDataSource exists from API 23 (M). On older versions this branch still
					// opens the extractors by URI.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					    MediaDataSource dataSource = new MediaDataSource(){
					        @Override 
					        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException{
					        	// For example, with a 1000-byte buffer, a read at position 900 of
					        	// size 200 gives end 1100, so size is cut to 100, bytes 900–999
					        	// are copied and 100 is returned; a position at or past the end
					        	// returns -1.
					        	synchronized(videoBuffer){
						            if (position >=  videoBuffer.length) return -1;
						            long end = position + size; 
						            if (end > videoBuffer.length) size = (int)(size - (end - videoBuffer.length));
						            System.arraycopy(videoBuffer, (int)position, buffer, offset, size);
						            return size;
					        	}
					        }
					        @Override 
					        public long getSize() throws IOException{	
					        	synchronized(videoBuffer){
					        		return videoBuffer.length;
					        	}
					        }
					        @Override public void close() throws IOException{}
					        };
					    // Both extractors read from the same data source object.
					    mediaExtractor.setDataSource(dataSource);
					    openvideoextractor++;
					    if (audioenabled){
						    mediaAudioExtractor.setDataSource(dataSource);
						    openaudioextractor++;
					    }
					}else{
						mediaExtractor.setDataSource(context, videouri, null);
						openvideoextractor++;
						if (audioenabled){
							mediaAudioExtractor.setDataSource(context, videouri, null);
							openaudioextractor++;
						}
					}
				}else{
					mediaExtractor.setDataSource(context, videouri, null);
					openvideoextractor++;
					if (audioenabled){
						mediaAudioExtractor.setDataSource(context, videouri, null);
						openaudioextractor++;
					}
				}
				// All video tracks start unselected; prepareVideo later selects SELECTED_TRACK.
				nTracks = mediaExtractor.getTrackCount();
                	for (int i = 0; i < nTracks; ++i) {
                		mediaExtractor.unselectTrack(i);
                	}
                // Of all tracks whose MIME type contains "audio/", the last one wins. For example,
                // tracks [video, audio] give index 1. Every track is unselected, and only the
                // chosen one is selected afterwards.
                nTracks = mediaAudioExtractor.getTrackCount();
            	for (int i = 0; i < nTracks; ++i) {
            		final MediaFormat formataudio = mediaAudioExtractor.getTrackFormat(i);
        		    final String mime = formataudio.getString(MediaFormat.KEY_MIME);
            		if ( audioenabled && mime.contains("audio/")) SELECTED_AUDIOTRACK = i;
            		mediaAudioExtractor.unselectTrack(i);
            	}
            }catch(Exception e){
            	Eventlog.Logerror(0,TAG, "mediaExtractor.setDataSource", e.getMessage());
            	Eventlog.Logerror(TAG, Event.ITEMLOADINGERROR);
            	if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onPrepError();
            }
            if ( audioenabled && SELECTED_AUDIOTRACK >= 0) {
                	mediaAudioExtractor.selectTrack(SELECTED_AUDIOTRACK);
            }
            Eventlog.Logerror(4,TAG, "WSP prepare extractor init end" );
		}catch(Exception e){
			Eventlog.Logerror(0,TAG, "Prepare()",e.getMessage());
		}
	}
	
	/**
	 * Wraps the view's SurfaceTexture in a Surface and captures the view size. Outside one-player
	 * mode, codec setup moves to a background task; otherwise the same steps as CreateCodec run
	 * inline on the calling thread.
	 */
	private void initVideo(){
		try{
		SurfaceTexture surface = that.getSurfaceTexture();
		SELECTED_TRACK = 0;
		CodecData data = new CodecData();
		data.Surface = new Surface(surface);
		data.Width = that.getWidth();
		data.Height = that.getHeight();
		sourcewidth = data.Width;
		sourceheight = data.Height;
		if (!onevideoplayer) {
			new CreateCodec().execute(data);
			return;
		} else {
			mediaInit();
			prepareVideo(data);
			if (mediaCodecHelper != null) {
				that.setTransform(mRotationMatrix);
				setTimeAnimator();
				if (timeAnimator != null ){
					timeAnimator.start();
					timeanimatorstartcount++;
				}else FireError().run();
				pausetime = SystemClock.elapsedRealtime();
			} else {
				Eventlog.Logerror(0,TAG, "CreateCodec() mediaCodecHelper==null");
				FireError().run();
			}
		}
		}catch(Exception e){
			if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onPrepError();
		}
	}
	
	/**
	 * The listener runs initVideo when the surface appears; if the surface is already available,
	 * initVideo is called at once, because that callback will not fire again.
	 */
	private void prepare(String path) {
		try {
			that.setSurfaceTextureListener(new SurfaceTextureListener() {
	
				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
					// Counted on every update and compared with framecount in the animator's lag
					// checks.
					surfaceframecount++;
					// Only the first update marks the player as prepared.
					if (!SURFUPDATED){
						SURFUPDATED = true;
						// The first frame's timestamp plus 50 ms. For example, prestime 40 gives
						// 90, which the animator adds to its release threshold and the first start
						// subtracts from pausedelta.
						videopaused = (long) prestime + 50;
						// PREPARED is set only when a listener exists; without one, start() keeps
						// deferring.
						if (wsvideoplayereventlistener != null ){
							PREPARED = true;
							// A deferred start runs before onPrepared is delivered.
							if (STARTREQUEST) WSVideoplayer.this.startvideo();
							wsvideoplayereventlistener.onPrepared();
						}
					}
				}
	
				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
	
				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {return false;}
				
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					initVideo();
				}
			});
			if (that.isAvailable() ) initVideo();
		} catch (Exception e) {
			Eventlog.Logerror(null,TAG, "Prepare " + path + " Exception " + e.getMessage());
			if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onPrepError();
		}
	}
	
	/**
	 * doInBackground does the extractor and codec setup off the UI thread; onPostExecute runs on
	 * the UI thread, so the TimeAnimator is started on a thread with a Looper.
	 */
	private class CreateCodec extends AsyncTask<CodecData, Void, String>{
		@Override
		protected String doInBackground(CodecData... data) {
			mediaInit();
			prepareVideo(data[0]);
			return null;
		}
		@Override
		 protected void onPostExecute(String res) {
			if (mediaCodecHelper != null) {
				that.setTransform(mRotationMatrix);
				setTimeAnimator();
                if (timeAnimator != null ){
                	timeAnimator.start();
                	timeanimatorstartcount++;
                }else FireError().run();
				pausetime = SystemClock.elapsedRealtime();
			}else{
				Eventlog.Logerror(0,TAG, "CreateCodec() mediaCodecHelper==null");
				FireError().run();
			}
		 }
	}
	
	/**
	 * aspect is the video's width/height and sourceaspect is the view's. For example, a 1920x1080
	 * video (1.778) in a 1000x1000 view with FIT gives h = 562.5, scaleY = 0.5625 and translateY =
	 * 218.75, which centres a letterbox. With CENTERCROP and no ref size, it gives w = 1777.8,
	 * scaleX = 1.778 and translateX = -388.9.
	 */
	private void prepareVideo(CodecData data) {
		try {
			int mWidth = data.Width, mHeight = data.Height;
			final float videoWidth = (float) videowidth, videoHeight = (float) videoheight;;
			final float sWidth = (float) mWidth ,sHeight = (float) mHeight,aspect = videoWidth / videoHeight,sourceaspect = sWidth / sHeight,
					targetwidth,targetheight;
			float scaleX = 1.0f, scaleY = 1.0f, translateX = 0.0f, translateY = 0.0f;
			// Crop modes scale toward refwidth/refheight when both are set; otherwise toward the
			// view size, which makes both ratios 1.
			if (refheight>0 && refwidth>0){
				targetheight = refheight;
				targetwidth = refwidth;
			}else{
				targetheight = sHeight;
				targetwidth = sWidth;
			}
			float targetsourceheightratio =  targetheight/sHeight,targetsourcewidthratio = targetwidth / sWidth;
			switch (scalemode) {
				case FIT:
					  if (aspect >= sourceaspect) {
						final float h = sWidth / aspect;
		                scaleX = 1.0f;
		                scaleY = h / sHeight;
		            	translateX = 0.0f;
		            	translateY = (-(h - sHeight)) / 2.0f;
		            } else { 
						final float w = sHeight * aspect;
		                scaleX = w / sWidth;
		                scaleY = 1.0f;
		            	translateX = (-(w - sWidth)) / 2.0f;
		            	translateY = 0.0f;
		            }
					break;
				case CENTERCROP:
		            if (aspect >= sourceaspect) {
		            	final float h = targetsourceheightratio * sHeight;
		                final float w = aspect * sHeight * targetsourcewidthratio;
		                scaleX = w / sWidth;
		                scaleY = h / sHeight;
		            	translateX = (-(w - sWidth)) / 2.0f;
		            	translateY = (-(h - sHeight)) / 2.0f;
		            } else { 
		            	final float w = targetsourcewidthratio * sWidth;
		                final float h = sWidth / aspect * targetsourceheightratio;
		                scaleX = w / sWidth;
		                scaleY = h / sHeight;
		            	translateX = (-(w - sWidth)) / 2.0f;
		            	translateY = (-(h - sHeight)) / 2.0f;
		            }
					break;
				case BOTTOMCROP:
		            if (aspect >= sourceaspect) {
		            	final float h = targetsourceheightratio * sHeight;
		                final float w = aspect * sHeight * targetsourcewidthratio;
		                scaleX = w / sWidth;
		                scaleY = h / sHeight;
		            	translateX = (-(w - sWidth)) / 2.0f;
		            	translateY = (-(h - sHeight)) / 2.0f;
		            } else { 
		            	final float w = targetsourcewidthratio * sWidth;
		                final float h = sWidth / aspect * targetsourceheightratio;
		                scaleX = w / sWidth;
		                scaleY = h / sHeight;
		            	translateX = (-(w - sWidth)) / 2.0f;
		            	// Bottom crop shifts up by the full overflow instead of half of it, which
		            	// aligns the bottom edge; the wide-video branch above is the same as
		            	// centre crop.
		            	translateY = -(h - sHeight) ;
		            }
					break;
				case TOPCROP:
		            if (aspect >= sourceaspect) {
		            	final float h = targetsourceheightratio * sHeight;
		                final float w = aspect * sHeight * targetsourcewidthratio;
		                scaleX = w / sWidth;
		                scaleY = h / sHeight;
		            	translateX = (-(w - sWidth)) / 2.0f;
		            	translateY = 0.0f ;
		            } else { 
		            	final float w = targetsourcewidthratio * sWidth;
		                final float h = sWidth / aspect * targetsourceheightratio;
		                scaleX = w / sWidth;
		                scaleY = h / sHeight;
		            	translateX = (-(w - sWidth)) / 2.0f;
		            	translateY = 0.0f ;
		            }
					break;
				case NOSCALE:
					// Scales the view to the video's pixel size and shifts it by half the size
					// difference.
					scaleX = videoWidth / sWidth;
					translateX = (videoWidth - sWidth) / 2.0f;
					scaleY = videoHeight / sHeight;
					translateY = (videoHeight - sHeight) / 2.0f;
					break;
				case AUTO: 
					// If the two aspects are within a factor of 1.2 of each other, the video is
					// just stretched to the view. For example, video 1.778 and view 1.6: 2.13 >
					// 1.6 and 1.48 < 1.6. A near-square video (aspect 0.8–1.2) is fitted with a
					// quarter-view offset; anything else is cropped as in CENTERCROP.
					if (aspect * 1.2f > sourceaspect && aspect / 1.2f< sourceaspect){
			            	translateX = 0.0f ;
			            	translateY = 0.0f;
			              	scaleX = 1.0f;
			                scaleY = 1.0f;
		                } else if (aspect < 1.2f && aspect > 0.80f) {
		            	if (aspect >= sourceaspect) {
		                    scaleX = 1.0f;
		                    scaleY = (sWidth / aspect) / sHeight;
		                	translateX = 0.0f;
		                	translateY = sHeight / 4.0f;
		                } else { 
		                    scaleX = (sHeight * aspect) / sWidth;
		                    scaleY = 1.0f;
		                	translateX = sWidth / 4.0f;
		                	translateY = 0.0f;
		                }
		        	}else{
		        	  	if (aspect >= sourceaspect) {
		            		final float h = targetsourceheightratio * sHeight;
		                    final float w = aspect * sHeight * targetsourcewidthratio;
		                    scaleX = w / sWidth;
		                    scaleY = h / sHeight;
		                	translateX = (-(w - sWidth)) / 2.0f;
		                	translateY = (-(h - sHeight)) / 2.0f;
		                } else { 
		                	final float w = targetsourcewidthratio * sWidth;
		                    final float h = sWidth / aspect * targetsourceheightratio;
		                    scaleX = w / sWidth;
		                    scaleY = h / sHeight;
		                	translateX = (-(w - sWidth)) / 2.0f;
		                	translateY = (-(h - sHeight)) / 2.0f;
		                }
		        	}
					break;
			}
		
			// The scale is applied before the translation, so the translations are in view pixels.
			mRotationMatrix.preScale(scaleX, scaleY);
			mRotationMatrix.postTranslate(translateX, translateY);
			if ( data.Surface == null ){
				reset();
				rrhandler.postDelayed(FireError(), RESETRECOVERYTIME);
			}else{
				if (mediaExtractor != null){
					// Only one helper is created per player; an existing one is kept and only
					// logged.
					if (mediaCodecHelper == null) {
								MediaFormat audioformat = null;
								if ( SELECTED_AUDIOTRACK >= 0 ) audioformat = mediaAudioExtractor.getTrackFormat(SELECTED_AUDIOTRACK);
								// Track index 0 supplies the video format; the audio format is
								// passed only when an audio track was selected.
								mediaCodecHelper = MediaCodecHelper.fromVideoFormat(mediaExtractor.getTrackFormat(SELECTED_TRACK),
														audioformat , data.Surface, sid, path,
														audioenabled, volume);
								openmediacodec++;
							} else Eventlog.Logerror(0,TAG, "mediaCodecHelper != null");
					 } else{
						Eventlog.Logerror(1,TAG, "prepareVideo()  MediaCodecHelper.fromVideoFormat 0 prepareVideo() mediaExtractor==null "+path);
						reset();
						if (wsvideoplayereventlistener != null)wsvideoplayereventlistener.onPrepError();
					}
			}
		} catch (IllegalStateException e) {
			Eventlog.Logerror(1,TAG, "prepareVideo() MediaCodecHelper.fromVideoFormat 1 " + path, e.getMessage());
			reset();
			if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onPrepError();
		} catch (IOException e) {
			reset();
			Eventlog.Logerror(1,TAG, "prepareVideo() MediaCodecHelper.fromVideoFormat 2 " + path, e.getMessage());
			if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onPrepError();
		} catch(Exception e){
			reset();
			Eventlog.Logerror(1,TAG, "prepareVideo() MediaCodecHelper.fromVideoFormat 3 " + path, e.getMessage());
			if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onPrepError();
		}
		// The video track is selected and the error listener installed only when both the helper
		// and the extractor survived setup.
		if ( mediaCodecHelper != null && mediaExtractor != null){
			mediaExtractor.selectTrack(SELECTED_TRACK);
			mediaCodecHelper.setMediaCodecErrorListener(new MediaCodecHelper.MediaCodecErrorListener() {
			
				@Override
				public void inputQueueBufferError() {
					Eventlog.Logerror(1,TAG, "inputQueueBufferError", path);
					if (wsvideoplayereventlistener != null){
						reset();
						rrhandler.postDelayed(FireError(), RESETRECOVERYTIME);
					}
				}
				
				@Override
				public void codecConfigureError() {
					Eventlog.Logerror(1,TAG, "codecConfigureError", path);
					if (wsvideoplayereventlistener != null) wsvideoplayereventlistener.onPrepError();
				}
				
				@Override
				public void dequeueOutputBufferTimeout() {
					Eventlog.Logerror(1,TAG, "dequeueOutputBufferTimeout", path);
					if (wsvideoplayereventlistener != null){
						reset();
						rrhandler.postDelayed(FireError(), RESETRECOVERYTIME);
					}
				}
				
				@Override
				public void dequeueOutputBufferUnknownstatus() {
					Eventlog.Logerror(1,TAG, "dequeueOutputBufferUnknownstatus", path);
					reset();
					rrhandler.postDelayed(FireError(), RESETRECOVERYTIME);
				}
			});
		}else{
			if (mediaExtractor == null) Eventlog.Logerror(0,TAG, "prepareVideo() mediaExtractor==null");
			else if (mediaCodecHelper == null) Eventlog.Logerror(0,TAG, "prepareVideo() mediaCodecHelper==null");

		}
	}
	
	/**
	 * Each resource is checked and set to null, so calling this again does nothing more. The
	 * context must be an Activity, because the animator is ended on its UI thread. When called on
	 * the UI thread, runOnUiThread runs the block at once, before the field is cleared below.
	 */
	private void reset(){
		if (timeAnimator!=null){
			((Activity) context).runOnUiThread(new Runnable() {  
		        public void run() {  
		        	if (timeAnimator !=null){
		        		timeAnimator.end();
		        		timeanimatorstartcount--;
		        	}
		        }  
		   });
			timeAnimator = null;
		}
		// RELEASECODECSTARTED is never cleared, so the codec helper is released at most once per
		// player.
		if (mediaCodecHelper != null && !RELEASECODECSTARTED ) {
			RELEASECODECSTARTED = true;
			mediaCodecHelper.stopAndRelease();
			mediaCodecHelper = null;
			openmediacodec--;
		}
		// The release happens under the lock, so an animator tick or data-thread write is never in
		// the middle of using the extractor when it is released.
		synchronized (extractorLock) {
		if (mediaExtractor != null){
			mediaExtractor.release();
			mediaExtractor = null;
			openvideoextractor--;
		}
		}
		if (mediaAudioExtractor != null){
			mediaAudioExtractor.release();
			mediaAudioExtractor = null;
			if (audioenabled) openaudioextractor--;
		}
	}
	
	/**
	 * Each tick runs entirely under extractorLock and does four things: requests a sample, peeks
	 * the decoder output, handles end of stream or looping, and releases due frames while watching
	 * for stalls.
	 */
	private void setTimeAnimator() {
		if (mediaCodecHelper != null && timeAnimator != null) {
			timeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
				@Override
				public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
					synchronized (extractorLock) {
						if (mediaExtractor != null && !ERRORSTATE ){
							// For example, 1000 ms since start with delay 40 gives frame 25.
							currentframe = (int) (((float) (SystemClock.elapsedRealtime() - videostarttime) / delay));
							try {
								boolean eos = false; 
								if (mediaExtractor.getSampleTime() < 0) eos = true; 
							    // Before the first surface update, samples are requested even when
							    // paused, so the first frame can be shown.
							    if (!eos && (!SURFUPDATED  || videostart)) READ = true;
								MediaCodec.BufferInfo peekinfo = new MediaCodec.BufferInfo();
								boolean peekres = false;
								try{
									if (!SURFUPDATED  || videostart){
											peekres = mediaCodecHelper.peekSample(peekinfo);
									}
								}catch(IllegalStateException e){
									reset();
								}
								// Without looping, onComplete fires once, when no output is
								// pending and the extractor is at its end.
								if (loop){
										if (!loop && peekinfo.size <= 0 && eos && !loop) {
	                            			stop();
	                            			if (!COMPLETESTARTED) {
	                            				wsvideoplayereventlistener.onComplete();
	                            				COMPLETESTARTED = true;
	                            			}
	                            		}
								}else{
									if (peekinfo.size <= 0 && eos ) {
										if (!COMPLETESTARTED){
											wsvideoplayereventlistener.onComplete();
											COMPLETESTARTED = true;
										}
									}
								}
								// At the end of the stream: without looping, CLOSE stops feeding.
								// With looping, the counters are reset, the codec is flushed, the
								// extractor seeks to 0 and animator time goes back to 0, so
								// timestamp comparisons start again from zero.
								if (peekinfo.size <= 0 && eos) {
									if (!loop ) CLOSE = true;
									else { 
										framecount = 0;
										surfaceframecount = 0;
										lastsurfaceframecount = 0;
										lastframelagcount = 0;
										lagcount = 0;
										lagsent = false;
										mediaCodecHelper.Flush();
										mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
										timeAnimator.setCurrentPlayTime(0);
										pausedelta = 0;
										videopaused = 0;
										READ = true;
										if (wsvideoplayereventlistener!=null) wsvideoplayereventlistener.onLoop();
									}
								} else if (peekres && (
								  ((!wallenabled && peekinfo.presentationTimeUs / 1000 < totalTime - pausedelta + videopaused ) || wallenabled && framecount <= currentframe)) && (videostart || !SURFUPDATED)) {
										// A frame is due when its timestamp is below totalTime -
										// pausedelta + videopaused, or in wall mode when
										// framecount <= currentframe. For example, totalTime 5000,
										// pausedelta 2910 and videopaused 90 release frames below
										// 2180 ms.
										position = (int)(peekinfo.presentationTimeUs/1000);
										framecount++;
										try {
											if (!SURFUPDATED) {
												prestime = (int)(peekinfo.presentationTimeUs / 1000);
											}
											// drop the frame without rendering when the surface falls behind
											if (surfaceframecount + skipped < framecount -3) {
												// popSample(false) drops the frame without rendering
												// it; each drop raises skipped, so it counts as
												// caught up in later comparisons. For example,
												// framecount 10, surfaceframecount 5 and skipped 0
												// give 5 < 7, so the frame is dropped.
												skipped++;
												mediaCodecHelper.popSample(false);
											}else{
												mediaCodecHelper.popSample(true);
											}
										}catch(IllegalStateException e){
											reset();
											rrhandler.postDelayed(FireError(), RESETRECOVERYTIME); 
										}
										// More than 25 frames popped with no surface update at all
										// means nothing is reaching the screen. The flag also ends
										// the data thread.
										if (framecount >  25 && surfaceframecount == 0 && !framecounterror){
											framecounterror = true;
											Eventlog.Logerror(1,TAG, "framecount error framecount:" + framecount + " surfupdate:" + surfaceframecount, path);
											reset();
											rrhandler.postDelayed(FireError(), RESETRECOVERYTIME);
										}
										// A check runs when popped frames lead surface updates by
										// more than 25, and 25 frames have passed since the last
										// check.
										if (framecount > surfaceframecount + 25 && framecount > lastframelagcount + 25) {
											// A check in which the surface count has not moved
											// since the previous check counts as a freeze.
											// freezecount is never reset, so the 76th freeze sets
											// lagerror and resets the player.
											if (lastsurfaceframecount == surfaceframecount && !lagerror &&  lastframelagcount > 0  ) {
												freezecount++;
												if (freezecount > 75){
													lagerror = true;
													reset();
													rrhandler.postDelayed(FireError(), RESETRECOVERYTIME);
													Eventlog.Logerror(1,TAG, "FREEZED framecount error framecount:" + framecount + " surfupdate:" + surfaceframecount, path);
												}
											}
											lastsurfaceframecount = surfaceframecount;
											lagcount++;
											// Lag is logged once, after more than 5 checks;
											// lagsent is cleared when playback loops.
											if (lagcount > 5 && !lagsent && framecount>lastframelagcount) {
												lagsent = true;
												Eventlog.Logerror(0,TAG, "framecount lag detected item:" + path + "  framecount:" + framecount + " surfupdate:" + surfaceframecount + " lastframelagcount:" + lastframelagcount + " lastsurfaceframecount:" + lastsurfaceframecount);
											}
											lastframelagcount = framecount;
										}
										// A released frame clears the count of ticks without
										// output.
										peekreserrorcount = 0;
									} else if (peekres == false) {
									 // Ticks with no output are counted only after start. More
									 // than 125 of them since the last released frame set
									 // peekreserror, which resets the player and also ends the
									 // data thread.
									 if (videostart) {
										peekreserrorcount++;
										if (peekreserrorcount > 125) {
											if ( !peekreserror) {
												peekreserror = true;
												reset();
												rrhandler.postDelayed(FireError(), RESETRECOVERYTIME);
												Eventlog.Logerror(1,TAG, "peekres error framecount error framecount:" + framecount + " surfupdate:" + surfaceframecount, path);
											}
										}
									}
								}
							}catch(Exception e){
								// Any other failure sets ERRORSTATE for good, so every later tick
								// skips all work.
								ERRORSTATE = true;
								CLOSE = true;
								reset();
								Eventlog.Logerror(TAG, Event.ITEMPLAYINGERROR);
								Eventlog.Logerror(0,TAG, "mediaExtractor==null",null,e,0,0);
								if (wsvideoplayereventlistener!=null) wsvideoplayereventlistener.onError();
						    }
						}else if (!ERRORSTATE){
							ERRORSTATE = true;
							CLOSE = true;
							reset();
							Eventlog.Logerror(TAG, Event.ITEMPLAYINGERROR);
							Eventlog.Logerror(0,TAG, "mediaExtractor==null -> ERROR-> CLOSING");
						}
					}
				}
			});
		}
	}
	
	/**
	 * Before the first surface update, the start is recorded and run from that callback.
	 */
	public void start(){
		if (PREPARED) WSVideoplayer.this.startvideo();
		else STARTREQUEST = true;
	}
	
	private void startvideo() {
		videostart = true;
		// The time between the last pause() or prepare and this start is added to pausedelta,
		// which is subtracted from animator time. The first start also takes off the first-frame
		// offset. For example, pausetime 10000, a first start at 13000 and videopaused 90 give
		// pausedelta 2910.
		pausedelta += (SystemClock.elapsedRealtime() - pausetime) - (videostarttime == 0 ? videopaused : 0);
		videostarttime = SystemClock.elapsedRealtime();
		// The seek is applied on every start while seek stays above zero. The animator time is set
		// to the same ms value so it matches the frame timestamps.
		synchronized (extractorLock) {
		if (seek > 0){
			mediaCodecHelper.Flush();
			mediaExtractor.seekTo(this.seek * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			timeAnimator.setCurrentPlayTime(this.seek);
		}
		}
		if (audioenabled && mediaCodecHelper != null && SELECTED_AUDIOTRACK >= 0  && volume > 0 && audiothread != null) {
			// The audio thread can be started only once, from the NEW state; playAudio is called
			// on every start.
			if (audiothread.getState() == Thread.State.NEW) {
				audiothread.start();
				audiothreadstartcount++;
			}
			mediaCodecHelper.playAudio();
		}
	}
	
	/**
	 * Cannot be undone: CLOSED ends both worker loops, and reset releases the codec and
	 * extractors.
	 */
	public void stop() {
		READ = false;
		CLOSE = true;
		CLOSED = true;
		reset();
	}

	/**
	 * Must be set before the first surface update, or PREPARED never becomes true and start()
	 * keeps deferring.
	 */
	public void setWSVideoplayerEventListener(WSVideoplayerEventListener listener) {
		wsvideoplayereventlistener = listener;
	}

	/**
	 * onPrepared fires on the first surface update, onPrepError on setup failures, onLoop when
	 * playback wraps, onError after failures during playback, and onComplete once at the end
	 * without looping.
	 */
	public interface WSVideoplayerEventListener extends EventListener {
		void onPrepared();
		void onPrepError();
		void onLoop();
		void onError();
		void onComplete();
		void onClosed();
		void onCalcwalllooptime(Loopcalc loopcalc);
	}
	
	/**
	 * Event carrying a loop time in the form that onCalcwalllooptime receives.
	 */
	public static class Loopcalc extends EventObject {
		private int looptime = 0;
		public Loopcalc(Object source, int looptime) {
			super(source);
			this.looptime = looptime;
		}
		public int getLoopcalc(){
			return this.looptime;
		}
	}

}
