/*
 * Shows a sequence of image slides inside the screen's content layout and reports prepare,
 * complete and error events to screeneventlistener. Prepare builds the first slide on the UI
 * thread and attaches it. start then either runs a background thread or, for a single slide that
 * does not loop, fires completion from a Timer. The thread builds the next slide view on the UI
 * thread once per slide duration and hands it to crossfade. SlideScreen decodes one slide file
 * into an ImageView and picks its scale type, and crossfade brings that view in and removes the
 * previous one (lastview) according to the item's effect number. The thread checks the
 * slideshowthread field, nulled by stop, and the CLOSING flag, set by Close, so that neither call
 * is followed by a completion report.
 */
package ee.melvenia.travelmm.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemSlideshow;
import ee.melvenia.travelmm.yld.Utilgfx;

import java.util.Timer;
import java.util.TimerTask;

public class Player_slideshow extends Player_screen {
    private static final String TAG = "ui.Player_Slideshow";
    /**
     * Bitmap decoded by the latest SlideScreen call; each call overwrites it, and Close recycles
     * whichever one it holds at that time.
     */
    private Bitmap messagebitmap;
    /**
     * Set by Close; the slide thread reads it before each slide and before reporting completion,
     * so a closed screen sends no onComplete.
     */
    private boolean CLOSING=false;
    /**
     * When true, start runs the pacing thread even for a single slide, and the thread restarts its
     * slide count instead of finishing.
     */
    private boolean loop=false;
    /**
     * Set when SlideScreen has already sent onPrepError during preparation, so Prepare does not
     * report a second prepared or prep-error event.
     */
    private boolean preperror=false;
    /**
     * Background thread that paces the slides; stop nulls it, and the thread treats a null or
     * different value as the signal to end without completing.
     */
    private Thread slideshowthread=null;
    private RelativeLayout ViewPREP;
    private int width;
    private int height;
    /**
     * lastview is the slide currently on screen, or the one leaving it; viewto is the slide most
     * recently passed to crossfade, which lastview becomes once the old view has been removed.
     */
    private View lastview,viewto;
    private RelativeLayout.LayoutParams param;
    /**
     * Used only in the single, non-looping slide case; Close cancels it.
     */
    private Timer sliderendtimer=null;
    private int showcounter=0;
    private ImageView picture;
    private Bitmap myBitmap;
    /**
     * Keeps the frame size, which is used for the aspect-ratio scale decisions and as the distance
     * of the slide-out effects.
     */
    public Player_slideshow(Context CTX, Playeritem itm, int frameWidth, int frameHeight) {
        super(CTX,itm,frameWidth,frameHeight);
        item=itm;
        width=frameWidth;
        height=frameHeight;
        param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    public void setLoop(boolean doloop){
        loop=doloop;
    }

    /**
     * Expects Prepare to have run, which has already put the first slide on screen; start only
     * schedules the slides after it and the completion event.
     */
    public void start(){
        super.start();
        // Slide duration in milliseconds, falling back to 5 seconds when the item length is zero
        // or negative: Lenght 8 gives 8000, Lenght 0 gives 5000.
        final int slideduration=(item.Lenght>0?item.Lenght:5)*1000;

        Eventlog.Logerror(4, TAG, "start slidecount:" + ((PlayeritemSlideshow) item).SlidesCount());
        // A looping show, or one with several slides, needs the pacing thread; a single slide that
        // does not loop only needs a one-shot timer.
        if(((PlayeritemSlideshow) item).SlidesCount()>1 || loop) {
            slideshowthread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The first slide was shown by Prepare, so the thread waits one full
                        // duration before replacing it. An interrupt only cuts the wait short; the
                        // checks in the loop decide whether to go on.
                        Thread.sleep(slideduration);
                    } catch (InterruptedException ignored) {
                    }
                    // Fetches SlidesCount further slides through nextslide, one per duration;
                    // which slide comes next is decided by nextslide.
                    for (int sp=1;sp<=((PlayeritemSlideshow) item).SlidesCount();sp++) {
                        // Ends the loop after stop (field nulled) or Close (CLOSING set). A caught
                        // InterruptedException clears the thread's interrupt status, so
                        // isInterrupted alone does not see an interrupt that arrived during a
                        // sleep; the null and CLOSING checks do.
                        if(slideshowthread==null||slideshowthread.isInterrupted()||CLOSING){
                            break;
                        }
                        Eventlog.Logerror(4, TAG, "slideshow START FOR " + sp + "===============================");
                        Eventlog.Logerror(4, TAG, "start slideshow timer task showcounter:" + showcounter + " duration:" + item.Lenght * 1000);
                        // Fetched on this thread and captured as final, so the UI runnable builds
                        // exactly this slide.
                        final PlayeritemSlideshow.Contentitem contentitem = ((PlayeritemSlideshow) item).nextslide();

                        ((Activity) mycontext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Building views and changing the layout must happen on the UI
                                    // thread, hence the runOnUiThread wrapper. A failure here is
                                    // reported through onError and does not stop the thread.
                                    ViewPREP = SlideScreen(contentitem, isPortrait);
                                    // Effects 3 to 6 slide the old view away, so the new one is
                                    // inserted at index 0, beneath it, to be uncovered. Other
                                    // effects add it on top so it can appear or fade in over the
                                    // old one.
                                    if (((PlayeritemSlideshow) item).effect >= 3 && ((PlayeritemSlideshow) item).effect <= 6) {
                                        content.addView(ViewPREP, 0);
                                    } else {
                                        content.addView(ViewPREP);
                                    }
                                    // 2500 ms is the old view's fade-out time for effects 1 and 2.
                                    // 800 ms is the new view's fade-in time, and it is doubled to
                                    // 1600 ms for the slide-out of effects 3 to 6.
                                    crossfade(ViewPREP, 2500 , 800);
                                }
                                catch(Exception e){
                                    Eventlog.Logerror(0, TAG, "slideshow", null, e, item.ItemID, item.ItemchildID);
                                    if (screeneventlistener != null) {
                                        screeneventlistener.onError();
                                    }
                                }
                            }
                        });

                        try {
                            // Holds each slide for one duration; the last slide is also held for a
                            // full duration before completion is reported.
                            Thread.sleep(slideduration);
                        } catch (InterruptedException ignored) {
                        }
                        // when looping, start again from the first slide
                        if(loop&&sp==((PlayeritemSlideshow) item).SlidesCount()){
                            // Set to 0 so the loop's increment makes it 1: with 3 slides sp runs
                            // 1,2,3,1,2,3,… and the loop ends only through stop or Close.
                            sp=0;
                        }
                    }
                    // After stop the field is null, and after a later start it holds a different
                    // thread. Only a thread that reached the end with neither of those happening
                    // reports completion.
                    if(slideshowthread!=Thread.currentThread()||CLOSING){
                        return;
                    }
                    Eventlog.Logerror(4, TAG, "slideshow complete");
                    // COMPLETE is set on this background thread, while the listener call is posted
                    // to the UI thread.
                    COMPLETE = true;
                    Eventlog.Logerror(4, TAG, "SLIDESHOW COMPLETE");
                    if (screeneventlistener != null) {
                        ((Activity) mycontext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                screeneventlistener.onComplete();
                            }
                        });
                    }
                }
            });
            slideshowthread.start();
        }
        else{
            // Exactly one slide and no looping: completion comes from a timer one duration after
            // start. With zero slides there is nothing to show, so onError is sent at once on the
            // calling thread.
            if (((PlayeritemSlideshow) item).SlidesCount()==1) {
                sliderendtimer = new Timer("WS-sliderendtimer-item-"+(item!=null?item.ItemID:"splash:"+item.TypeID));
                sliderendtimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Eventlog.Logerror(4, TAG, "slideshow thread complete()");
                        COMPLETE = true;
                        Eventlog.Logerror(4, TAG, "SLIDESHOW COMPLETE");
                        if (screeneventlistener != null) {
                            ((Activity) mycontext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    screeneventlistener.onComplete();
                                }
                            });
                        }
                    }
                }, slideduration);
            }
            else if (screeneventlistener!=null){
                screeneventlistener.onError();
            }
        }
    }

    /**
     * Nulling the field is what ends the thread, since both its loop check and its final identity
     * check then see null. The single-slide timer is left running here; Close cancels it.
     */
    public void stop(){
        if(slideshowthread!=null){
            slideshowthread.interrupt();
            slideshowthread=null;
        }
        Eventlog.Logerror(4, TAG, "slideshow stop()");
    }

    /**
     * Builds and attaches the first slide, then reports onPrepared, or onPrepError when no view is
     * available. It calls nextslide once, so the slide thread in start continues from the
     * following slide.
     */
    public void Prepare(){
        super.Prepare();
        Eventlog.Logerror(4, TAG, "slideshow prepare()");
        PrepareHeaderFooter();
        try {
            ((PlayeritemSlideshow) item).setframeAspectratio(((float)width/(float)height)/1f);
            final PlayeritemSlideshow.Contentitem contentitem=((PlayeritemSlideshow)item).nextslide();
            ((Activity)mycontext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                ViewPREP = SlideScreen(contentitem, isPortrait);
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // preperror true means SlideScreen has already sent onPrepError for a failed decode, so
        // neither branch reports again.
        if(ViewPREP!=null && !preperror) {
            content.addView(ViewPREP);
            // The first slide becomes lastview, so the first crossfade started from start removes
            // it.
            lastview=ViewPREP;
            PREPCOMPLETE=true;
            Eventlog.Logerror(4, TAG, "slideshow prep complete()");
            if (screeneventlistener != null) {
                screeneventlistener.onPrepared();
            }
        }
        else if (screeneventlistener!=null && !preperror){
            screeneventlistener.onPrepError();
        }
    }

    /**
     * Returns a full-size layout holding one ImageView for the slide, even when the file cannot be
     * decoded. In that case the view stays empty and the failure is reported as onPrepError before
     * preparation completes, or as onError afterwards. A null bitmap from the decoder is only
     * logged.
     */
    private RelativeLayout SlideScreen(PlayeritemSlideshow.Contentitem itm, boolean isPortrait) {
        Eventlog.Logerror(4, TAG, "SlideScreen()");
        RelativeLayout r = new RelativeLayout(mycontext);
        final ImageView picture = new ImageView(mycontext);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        r.addView(picture, param);
        r.setContentDescription("slidescreen");
        if (itm != null) {
            try {
                Eventlog.Logerror(4, TAG, "SlideScreen width:" + width);
                    int w = width;
                    Eventlog.Logerror(4, TAG, "SlideScreen image width:"+w);
                    // Decodes with the frame width as the target size, through the project's
                    // sampling helper.
                    messagebitmap = Utilgfx.decodeSampledBitmapFromFile(itm.Filepath, w);
                if(messagebitmap==null){
                    Eventlog.Logerror(1, TAG, "SlideshowScreen()",itm.Filepath+" messagebitmap==null");
                }
                else {
                    int img_width = messagebitmap.getWidth();
                    int img_height = messagebitmap.getHeight();
                    picture.setImageBitmap(messagebitmap);
                    float frameAspectratio = (float) width / (float) height;
                    float contentAspectratio = (float) img_width / (float) img_height;

                    // Without crop, the whole image is fitted inside the frame with its aspect
                    // ratio kept.
                    if(!((PlayeritemSlideshow) item).crop){
                        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    else {
                        // diff is the height as a percentage of the width; strictly between 80 and
                        // 120 means nearly square, e.g. 1000 x 1100 gives 110, and such images are
                        // fitted rather than cropped.
                        float diff = (float) img_height * 100f / (float) img_width;
                        if (diff < 120f && diff > 80f) {
                            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else if (contentAspectratio > frameAspectratio / 1.25
                                && contentAspectratio < frameAspectratio * 1.25) {
                            Eventlog.Logerror(4, TAG, "contentAspectratio:" + contentAspectratio);
                            Eventlog.Logerror(4, TAG, "frameAspectratio:" + frameAspectratio);
                            // Reached when the image ratio is within a factor of 1.25 of the frame
                            // ratio. For a 1920 x 1080 frame (1.78) that window is about 1.42 to
                            // 2.22, so a 1600 x 1000 image (1.6) is stretched to fill the frame
                            // with slight distortion instead of being cropped.
                            picture.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            // Anything further off, e.g. a 1000 x 2000 portrait image (diff 200,
                            // ratio 0.5) in a landscape frame, fills the frame and has its
                            // overflow cut off.
                            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            }
            catch(Exception ee){

                Eventlog.Logerror(1, TAG, "SlideshowScreen Utilgfx.decodeSampledBitmapFromFile:" + itm.Filepath, ee.getMessage());
                if (screeneventlistener != null) {
                    // PREPCOMPLETE decides which event applies. Before preparation finishes, the
                    // failure is a prep error, and preperror stops Prepare from reporting again;
                    // after it, the failure happened during playback.
                    if(PREPCOMPLETE){
                        screeneventlistener.onError();
                    }
                    else {
                        screeneventlistener.onPrepError();
                        preperror=true;
                    }
                }
            }
        }
        else if (screeneventlistener!=null){
            if(PREPCOMPLETE){
                screeneventlistener.onError();
            }
            else {
                screeneventlistener.onPrepError();
                preperror=true;
            }
        }
        Eventlog.Logerror(4, TAG, "SlideshowScreen create start");
        return r;
    }

    /**
     * Sets CLOSING after stop, so a slide thread already past its loop checks still returns before
     * reporting completion. It also cancels the single-slide timer and recycles the last decoded
     * bitmap.
     */
    public void Close(){
        super.Close();
        stop();
        CLOSING=true;
        if(sliderendtimer!=null){
            sliderendtimer.cancel();
            sliderendtimer=null;
        }
        if(slideshowthread!=null){
            slideshowthread.interrupt();
            slideshowthread=null;
        }
        // Recycling frees the pixel memory at once instead of waiting for garbage collection; the
        // check skips a bitmap that is already recycled.
        if(messagebitmap!=null&&!messagebitmap.isRecycled()){
            messagebitmap.recycle();
        }
        messagebitmap=null;
    }

    /**
     * Runs on the UI thread. The first switch sets how viewTo appears, the second how lastview
     * leaves. duration is the old view's fade-out time for effects 1 and 2. hideduration is the
     * new view's fade-in time and, doubled, the slide-out time for effects 3 to 6.
     */
    private void crossfade(View viewTo,int duration,int hideduration) {
        viewto=viewTo;
        // Starts transparent so the fading effects animate up from 0; the other effects set full
        // opacity right away.
        viewTo.setAlpha(0f);
        viewTo.setVisibility(View.VISIBLE);

        switch (((PlayeritemSlideshow) item).effect){
            case 0:
                //set new view visible
                viewTo.setAlpha(1f);
                break;
            case 1:
                //fade in new view
                viewTo.animate().alpha(1f).setDuration(hideduration).setListener(null);
                break;
            case 2:
                    // Starts the new view 100 pixels right of its place and slides it to x 0 while
                    // it fades in.
                    viewTo.setX((float)100);
                    viewTo.animate().alpha(1f).x(0).setDuration(hideduration).setListener(null);
                break;
            case 3:
                //set new view visible
                viewTo.setAlpha(1f);
                break;
            case 4:
                //set new view visible
                viewTo.setAlpha(1f);
                break;
            case 5:
                //set new view visible
                viewTo.setAlpha(1f);
                break;
            case 6:
                //set new view visible
                viewTo.setAlpha(1f);
                break;
            default:
                //set new view visible
                viewTo.setAlpha(1f);
                break;
        }
        // lastview is null only before any slide has been recorded; the view passed in then simply
        // becomes the current one.
        if(lastview!=null) {
            //remove previous view
             switch (((PlayeritemSlideshow) item).effect){
                 case 0:
                     // Effect 0 and unknown effects cut over at once, so the old view is removed
                     // immediately.
                     lastview.setVisibility(View.GONE);
                     content.removeView(lastview);
                     lastview=viewto;
                    break;
                case 1:
                    // The old view fades out over duration on top of the incoming one, and only
                    // when the animation ends is it removed and lastview moved to viewto. Until
                    // then lastview still refers to the leaving view, and viewto is read at that
                    // moment, not when the animation started.
                    lastview.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((Activity) mycontext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lastview.setVisibility(View.GONE);
                                    content.removeView(lastview);
                                    lastview=viewto;
                                }

                            });
                        }
                    });
                    break;
                case 2:
                        lastview.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ((Activity) mycontext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lastview.setVisibility(View.GONE);
                                        content.removeView(lastview);
                                        lastview = viewto;
                                    }

                                });
                            }
                        });
                    break;
                case 3:
                      // Slides the old view left by the frame width over twice hideduration (1600
                      // ms with the values from start), uncovering the new view that was added
                      // beneath it.
                      lastview.animate().x((float)-(width)).setDuration(hideduration*2).setListener(new AnimatorListenerAdapter() {
                          @Override
                          public void onAnimationEnd(Animator animation) {
                              ((Activity) mycontext).runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      lastview.setVisibility(View.GONE);
                                      content.removeView(lastview);
                                      lastview = viewto;
                                  }

                              });
                          }
                      });
                      break;
                case 4:
                    // Same as effect 3, but moving right by the frame width.
                    lastview.animate().x(width).setDuration(hideduration*2).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((Activity) mycontext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lastview.setVisibility(View.GONE);
                                    content.removeView(lastview);
                                    lastview = viewto;
                                }

                            });
                        }
                    });
                    break;
                case 5:
                      // Slide-out to the left as in effect 3, fading to half opacity on the way.
                      lastview.animate().x((float)-(width)).alpha(0.5f).setDuration(hideduration*2).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ((Activity) mycontext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lastview.setVisibility(View.GONE);
                                        content.removeView(lastview);
                                        lastview = viewto;
                                    }

                                });
                            }
                        });
                  break;
                case 6:
                    // Slide-out to the right as in effect 4, also fading to half opacity.
                    lastview.animate().x(width).alpha(0.5f).setDuration(hideduration*2).setListener(new AnimatorListenerAdapter() {
                        @Override
                                public void onAnimationEnd(Animator animation) {
                                    ((Activity) mycontext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastview.setVisibility(View.GONE);
                                            content.removeView(lastview);
                                            lastview = viewto;
                                        }

                                    });
                                }
                            });
                    break;
                default:
                    lastview.setVisibility(View.GONE);
                    content.removeView(lastview);
                    lastview=viewto;
                    break;
            }
        }
        else{
            lastview=viewto;
        }
    }

    private class LoadImage extends AsyncTask<String,Void,Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            String filename=strings[0];
            int retrycount=5;
            int i=0;
            while(i<retrycount&&myBitmap==null) {
                if(i>0){
                    Eventlog.Logerror(0, TAG, "LoadImage retry" + filename,"retries:"+i);
                }
                try {
                    myBitmap = Utilgfx.decodeSampledBitmapFromFile(filename, width, height);
                }
                catch(OutOfMemoryError o){
                    Eventlog.Logerror(0, TAG, "OutOfMemory error" + filename,o.getMessage());
                    try {
                        //retry with a smaller sample size
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        myBitmap = BitmapFactory.decodeFile(filename, options);
                    }
                    catch (Exception oo) {
                        Eventlog.Logerror(0, TAG, "setImage()" + filename, oo.getMessage(), oo,0,0);
                        myBitmap=null;
                    }
                }
                catch (Exception e) {
                    Eventlog.Logerror(0, TAG, "setImage()"+filename, e.getMessage(), e,0,0);
                    myBitmap=null;
                }
                i++;
            }
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                if(result==null){
                    Eventlog.Logerror(0, TAG, "LoadImage.onPostExecute","result==null");
                    if (screeneventlistener != null) {
                        screeneventlistener.onError();
                    }
                }
                else {
                    float img_width = result.getWidth();
                    float img_height = result.getHeight();

                    Eventlog.Logerror(null, TAG, "result dim:"+img_width+"x"+img_height);

                    if (result != null && picture != null) {
                        Eventlog.Logerror(null, TAG, "result!=null");
                        picture.setImageBitmap(result);
                        float frameAspectratio = (float) width / (float) height;
                        float contentAspectratio = img_width / img_height;

                        float diff = img_height * 100f / img_width;

                        if (diff < 120f && diff > 80f) {
                            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else if (contentAspectratio > frameAspectratio / 1.25
                                && contentAspectratio < frameAspectratio * 1.25) {
                            Eventlog.Logerror(4, TAG, "contentAspectratio:"+contentAspectratio);
                            Eventlog.Logerror(4, TAG, "frameAspectratio:"+frameAspectratio);
                            picture.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    content.addView(picture, param);
                    PREPCOMPLETE=true;
                    if(BGPREPCOMPLETE) {
                            if (screeneventlistener != null) {
                                screeneventlistener.onPrepared();
                            }
                        }
                    }
                    else {
                        Eventlog.Logerror(null, TAG, "result==null:" + (result == null) + "picture==null:" + (picture == null));
                        if (screeneventlistener != null) {
                            screeneventlistener.onError();
                        }
                    }
                }
            }
            catch(Exception e){
                Eventlog.Logerror(0, TAG, "LoadImage.onPostExecute", "",e,0,0);
                if (screeneventlistener != null) {
                    screeneventlistener.onError();
                }
            }
        }
    }
}
