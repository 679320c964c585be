/*
 * Runs a full-screen camera screen that photographs under a file name built from a deserialized
 * upload request, saves each JPEG to a public downloads subfolder and hands the request to an
 * upload service. onCreate decodes the request and opens the camera through setupCamera, which
 * picks preview and picture sizes and focus and flash modes from application settings. onResume
 * starts a background thread that refreshes an on-screen label every second, and onPause stops it
 * and releases the camera. A capture runs through mPicture, which either uploads at once or saves
 * the photo and opens an accept screen whose result returns through onActivityResult. Both routes
 * end in PhotoAccepted, which starts the upload, counts pictures and then restarts the preview or
 * finishes after the configured number of shots.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.comp.CameraPreview;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.serv.UploadService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity extends Activity {

    /**
     * Holds this activity itself, so inner listeners and posted runnables can use it as the
     * Context for toasts, intents and geotagging.
     */
    private Context mycontext;
    /**
     * Application object cast to AppState; it supplies every camera setting read here (sizes,
     * quality, focus, flash, watermark, accept step, auto-close count) as well as the label
     * template and language id.
     */
    private AppState ap;
    private static final String TAG = "Camera";
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Request code passed when the accept screen is launched and matched again in
     * onActivityResult.
     */
    public static final int PHOTOACCEPTED = 1;
    /**
     * Request decoded from the launching intent; its query parameter values form the photo file
     * name, and PhotoAccepted sets Filename, and for one type the Url, on it before each upload.
     */
    private WSHttpRequest wsHttpRequest;
    /**
     * Base Url as decoded in onCreate, so each photo's filename parameter is appended to the
     * original address rather than to the previous photo's Url.
     */
    private String wsHttpRequestUrl = "";
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Photos handed to upload by this activity instance; compared against ap.camera_autoclose to
     * decide when to finish.
     */
    private int picturecount = 0;
    /**
     * Latest expanded label text, written by the label thread and read on the UI thread for
     * display and by PhotoSave for the watermark.
     */
    private String cameralabel = "";
    /**
     * Set by onPause and cleared by onResume; the label loop exits when it sees it set.
     */
    private boolean CLOSING=false;
    /**
     * Current label thread; the loop keeps running only while it is this thread, so starting a new
     * one in onResume retires any older one.
     */
    private Thread updatecameralabelthread;

    /**
     * Loop body of the label thread: once per second it expands placeholders in ap.camera_label
     * and shows the result in the label view.
     */
    Runnable cameralabelupdate=new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // CLOSING is checked along with the interrupt flag, because an interrupt that
                    // lands during sleep is swallowed below. In that case CLOSING, or a newer label
                    // thread having replaced this one, ends the loop.
                    if (Thread.interrupted() || CLOSING || Thread.currentThread() != updatecameralabelthread)
                        break;

                     Eventlog.Logerror(4, TAG, "CAC2 update label ap.camera_label:" + ap.camera_label);
                    String newlabel = ap.camera_label;
                    // The key comes from Keyval, else from the first query parameter value, else
                    // it is an empty string, so {key} is replaced whenever a template is set.
                    String key = wsHttpRequest.Keyval;
                    if (key == null) {
                        if (wsHttpRequest.Queryparams != null && wsHttpRequest.Queryparams.size() > 0) {
                            key = wsHttpRequest.Queryparams.get(0).value;
                        } else {
                            key = "";
                        }
                    }
                    if (newlabel != null) {
                        if (key != null) {
                            newlabel = newlabel.replace("{key}", key);
                        }
                        // Each placeholder is swapped for the current time in its own pattern,
                        // e.g. at 14:05:09 the template {key} {HH:mm:ss} with key 42 becomes 42
                        // 14:05:09.
                        String d = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                        String d1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                        String y = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());
                        String d2 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
                        newlabel = newlabel.replace("{HH:mm}", d);
                        newlabel = newlabel.replace("{HH:mm:ss}", d1);
                        newlabel = newlabel.replace("{yyyy}", y);
                        newlabel = newlabel.replace("{dd.MM.yyyy}", d2);
                    }
                    // A null template stores null here, and the UI update below shows that same
                    // value.
                    cameralabel = newlabel;

                    // View updates must run on the UI thread, so the text is posted there; the
                    // posted runnable reads the field when it runs, so it shows whatever label is
                    // current at that moment.
                    runOnUiThread(new Runnable(){public void run(){
                        TextView lblTellimusenumber = (TextView)findViewById(R.id.lblTellimusenumber);
                        lblTellimusenumber.setText(cameralabel);
                    }});

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
    };


    private int restartcounter=0;

        /**
         * Receives the JPEG bytes after takePicture, names the output file, and routes the photo
         * either straight to upload or through the accept screen.
         */
        private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] pictureData, Camera camera) {
            File pictureFile;
            Eventlog.Logerror(4, TAG, "CANC onPictureTaken");

            //sounds for events
            MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.SHUTTER_CLICK);

            //filepath
            int fid=wsHttpRequest.Queryparams.size();
            StringBuilder filenameid= new StringBuilder();

            for (int i = 0; i < fid; i++) {
                filenameid.append(wsHttpRequest.Queryparams.get(i).value);
                if (i != fid-1)
                    filenameid.append("_");
                }
            try {
                // Decoding turns percent escapes and plus signs back into characters, and
                // backslashes then become underscores; if decoding throws, the joined string is
                // kept undecoded.
                filenameid = new StringBuilder(URLDecoder.decode(filenameid.toString(), "UTF-8").replace('\\','_'));
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Eventlog.Logerror(0, TAG, "decoce filenameid:"+filenameid, e.getMessage());
            }

            pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE,filenameid.toString());

            // A null file means the storage folder could not be created; the photo bytes are
            // dropped and nothing is uploaded.
            if (pictureFile == null) {
                Eventlog.Logerror(4, TAG, "Error creating media file, check storage permissions");
                return;
            }

            Eventlog.Logerror(4, TAG, "CANC start PhotoAccepted ap.camera_photoaccept:"+ap.camera_photoaccept);

            Eventlog.Logerror(2, TAG, "Camera.PictureCallback ap.camera_photoaccept:"+ap.camera_photoaccept, "pictureFile.name:"+pictureFile.getName());

            // Without the accept step the photo goes straight to PhotoAccepted, which saves it
            // from the posted runnable before starting the upload.
            if (!ap.camera_photoaccept) {
                PhotoAccepted(pictureData,camera,pictureFile,ap,true);
            } else {

                Eventlog.Logerror(4, TAG, "CANC ACCEPT start save photo");

                // With the accept step the file is written first, because the accept screen is
                // given only its path.
                PhotoSave(pictureData,pictureFile);

                Eventlog.Logerror(4, TAG, "CANC ACCEPT photo SAVED");

                Intent accept = new Intent(mycontext, CameraPhotoAccept.class);
                accept.putExtra("filepath", pictureFile.getAbsolutePath());

                // The camera is released before the accept screen opens; onActivityResult or
                // onResume reopens it through setupCamera when mCamera is null.
                releaseCamera();

                Eventlog.Logerror(4, TAG, "CANC ACCEPT start accept: "+pictureFile.getAbsolutePath());

                startActivityForResult(accept, PHOTOACCEPTED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.camerafadein, R.anim.camerafadeout);
        setContentView(R.layout.activity_camera);

        mycontext = this;
        ap = (AppState) mycontext.getApplicationContext();
        Eventlog.Logerror(4, TAG, "wshttprequest");
        Eventlog.Logerror(4, TAG, getIntent().getStringExtra("wshttprequest"));
        // Deserializes the request that all later naming, labeling and uploads read from.
        wsHttpRequest = (WSHttpRequest) Utilities.Deserialzise(getIntent().getStringExtra("wshttprequest"));
        wsHttpRequestUrl = wsHttpRequest.Url;

        Eventlog.Logerror(4, TAG, "wsHttpRequest.Queryparams");

        try {
            Eventlog.Logerror(4, TAG, wsHttpRequest.Queryparams.toString());
        } catch (Exception ez) {
            Eventlog.Logerror(0, TAG, ez.getMessage());
        }

        // The camera is opened here, so the first onResume finds mCamera set and does not open it
        // again.
        setupCamera();

        Button captureButton = (Button) findViewById(R.id.button_capture);

        // Language id 1 selects Estonian button text; any other id gets English.
        if (ap.currentlanguageid == 1) {
            captureButton.setText("Tee foto");
        } else
            captureButton.setText("Take photo");

        captureButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Eventlog.Logerror(4, TAG, "CANC camera onClick()");
                        Eventlog.Logerror(2, TAG, "camera onClick()", null);

                        // mCamera is null when setupCamera failed or after the camera was
                        // released, and then the tap only logs.
                        if (mCamera != null) {


                            // When the flash mode setting is AUTO, the shot waits for an autofocus
                            // pass and is taken from its callback whether or not focus succeeded;
                            // any other setting shoots at once.
                            if (ap.camera_flash_mode.equals("AUTO")) {
                               if (ap.currentlanguageid == 1)
                                    Toast.makeText(mycontext, "automaatne fokuseerimine", Toast.LENGTH_SHORT).show();
                                else if (ap.currentlanguageid == 2)
                                    Toast.makeText(mycontext, "auto focus", Toast.LENGTH_SHORT).show();
                                else
                                   Toast.makeText(mycontext, "auto focus", Toast.LENGTH_SHORT).show();
                                try {
                                    mCamera.autoFocus(new Camera.AutoFocusCallback() {

                                        @Override
                                        public void onAutoFocus(boolean b, Camera camera) {
                                            Eventlog.Logerror(4, TAG, "CANC autofocus set");
                                            Eventlog.Logerror(2, TAG, "camera autofocus set", null);

                                            Eventlog.Logerror(2, TAG, "mCamera.takePicture", null);
                                            mCamera.takePicture(null, null, mPicture);

                                        }
                                    });
                                }
                                catch (Exception e) {
                                    // If autoFocus throws, the error is logged and the activity
                                    // closes instead of shooting.
                                    Eventlog.Logerror(0, TAG, "camera autofocus error", e.getMessage(),e,0,0);
                                    Toast.makeText(mycontext, "auto focus failed", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                            else {
                                Eventlog.Logerror(2, TAG, "mCamera.takePicture", null);
                                mCamera.takePicture(null, null, mPicture);
                            }
                        }
                        else {
                            Eventlog.Logerror(4, TAG, "mCamera is NULL ################################################");
                        }
                    }
                });
    }

    //set up camera parameters
    private void setupCamera() {
        // Opens the camera and configures it from AppState settings; every step sits in one try,
        // so a failure anywhere, including a null camera from getCameraInstance, is logged and
        // leaves all later steps, the preview view among them, undone.
        Eventlog.Logerror(4, TAG, "CANC setupCamera()");

        try {
            mCamera = getCameraInstance();
            mCamera.setDisplayOrientation(0);

            Camera.Parameters params = mCamera.getParameters();

            // Size choice: the first listed size is always taken, and a later size replaces it
            // only if it is at least the target in both width and height and has a smaller summed
            // difference. E.g. target 1920x1080 with 640x480, 2560x1440, 1920x1080 scores 1880,
            // then 1000, then 0, so 1920x1080 wins; a size smaller than the target is kept only if
            // it is first.
            List<Camera.Size> l = params.getSupportedPreviewSizes();

            Camera.Size selsize1;

            int current_delta = -1;
            int smallest_delta_index = 0;
            for (int i = 0, size = l.size(); i < size; i++) {
                Eventlog.Logerror(4, TAG, "JJJ previewSize width x height:" + l.get(i).width + " x " + l.get(i).height+ " current_delta:" + current_delta);
                if (current_delta == -1 || (l.get(i).width - ap.camera_image_width >= 0 && l.get(i).height - ap.camera_image_height >= 0 && current_delta > Math.abs(ap.camera_image_width - l.get(i).width) + Math.abs(ap.camera_image_height - l.get(i).height))) {
                    current_delta = Math.abs(ap.camera_image_width-l.get(i).width) + Math.abs(ap.camera_image_height-l.get(i).height);
                    smallest_delta_index = i;
                }
            }

            // JPEG quality applies to the camera's own encoding; PhotoSave reuses the same value
            // when it re-encodes a watermarked image.
            params.setJpegQuality(ap.camera_compress_quality);

            List<String> focusModes = params.getSupportedFocusModes();
            for (int i = 0; i < focusModes.size(); i++)
                Eventlog.Logerror(4, TAG, "FOCUSMODES:" + focusModes.get(i));

            if (focusModes != null) {
                // Settings are uppercase while supported mode names are lowercase, so the setting
                // is lowercased for the check; an unsupported or other setting falls back to
                // continuous picture focus when available, otherwise the camera default stays.
                if (ap.camera_focus_mode.equals("INFINITY") && focusModes.contains(ap.camera_focus_mode.toLowerCase())) {
                    Eventlog.Logerror(4, TAG, "SET FOCUS_MODE:" + ap.camera_focus_mode);
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } else if (ap.camera_focus_mode.equals("AUTO") && focusModes.contains(ap.camera_focus_mode.toLowerCase())) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Eventlog.Logerror(4, TAG, "SET FOCUS_MODE:" + ap.camera_focus_mode);
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }

            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null) {
                // A flash mode is set only if the lowercased setting is supported; the default
                // branch is reached when the setting matches a supported mode but is not one of
                // the four uppercase names, e.g. red-eye or a lowercase torch, and turns flash
                // off.
                if (flashModes.contains(ap.camera_flash_mode.toLowerCase())) {
                    switch (ap.camera_flash_mode) {
                        case "TORCH":
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            break;
                        case "AUTO":
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            break;
                        case "ON":
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            break;
                        case "OFF":
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                        default:
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                    }
                }
            }

            Eventlog.Logerror(4, TAG, "JJJ set preview size: " + l.get(smallest_delta_index).width + " x " + l.get(smallest_delta_index).height);

            selsize1 = l.get(smallest_delta_index);
            params.setPreviewSize(selsize1.width, selsize1.height);
            Eventlog.Logerror(4, TAG, "set ap.image_width:" + ap.camera_image_width);
            Eventlog.Logerror(4, TAG, "set ap.image_height:" + ap.camera_image_height);

            // Picture size is chosen by the same first-entry-then-larger-and-closer rule as the
            // preview size, against the same target.
            List<Camera.Size> psizes = params.getSupportedPictureSizes();
            current_delta = -1;
            smallest_delta_index = 0;
            for (int i = 0, size = psizes.size(); i < size; i++) {
                Eventlog.Logerror(4, TAG, "JJJ picture width x height:" + psizes.get(i).width + " x " + psizes.get(i).height+ " current_delta:" + current_delta);
                if (current_delta == -1 ||(psizes.get(i).width - ap.camera_image_width >= 0 && psizes.get(i).height - ap.camera_image_height >= 0 && current_delta > Math.abs(ap.camera_image_width - psizes.get(i).width) + Math.abs(ap.camera_image_height - psizes.get(i).height))) {
                    current_delta = Math.abs(ap.camera_image_width-psizes.get(i).width) + Math.abs(ap.camera_image_height-psizes.get(i).height);
                    smallest_delta_index = i;
                }
            }

            Eventlog.Logerror(4, TAG, "JJJ set picture Size w x h:" + psizes.get(smallest_delta_index).width + " x " + psizes.get(smallest_delta_index).height);
            params.setPictureSize(psizes.get(smallest_delta_index).width, psizes.get(smallest_delta_index).height);

            // All parameters are applied in one call, after both sizes are set.
            mCamera.setParameters(params);

            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            // Removing the old preview keeps repeated setupCamera calls from stacking preview
            // views in the frame.
            if (mPreview != null)
                preview.removeView(mPreview);
            mPreview = new CameraPreview(this, mCamera);

            preview.addView(mPreview);

            Eventlog.Logerror(4, TAG, "CANC setupCamera() complete");

        } catch (Exception ex) {
            Eventlog.Logerror(4, TAG, ex.getMessage());
              ex.printStackTrace();
            Eventlog.Logerror(4, TAG, "CANC setupCamera() FAILED");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Eventlog.Logerror(4, TAG, "CAC2 onPause");
        // The label thread is stopped and the camera released on every pause, so onResume starts a
        // fresh thread and reopens the camera if needed.
        if (updatecameralabelthread != null)
        {
            CLOSING=true;

            try {
                updatecameralabelthread.interrupt();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        releaseCamera();
    }

    /**
     * Stops the preview and releases the camera if held, then clears mCamera, which is the signal
     * other methods use to reopen it through setupCamera.
     */
    private void releaseCamera(){
        Eventlog.Logerror(4, TAG, "CANC releaseCamera()");
        if (mCamera != null){
            mCamera.stopPreview();
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try {
            Eventlog.Logerror(4, TAG, "ACCEPT onResume()");

            // Reopens only when the camera was released, e.g. after onPause or the accept step.
            if (mCamera == null)
                setupCamera();

            // CLOSING is cleared before the new thread starts so its first check does not end it
            // at once.
            CLOSING=false;
            updatecameralabelthread=new Thread(cameralabelupdate,"WS-cameralabel");
            updatecameralabelthread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open with no argument opens the first back-facing camera.
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            e.printStackTrace();
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the accept screen's result is handled; its intent is expected to carry the filepath
        // extra.
        if (requestCode == CameraActivity.PHOTOACCEPTED) {

            String fn = data.getStringExtra("filepath");

            if (fn != null && fn.length() > 0) {

                File file = new File(fn);

                // On acceptance the file is already saved, so PhotoAccepted runs with save false
                // and no bytes.
                if (resultCode == RESULT_OK) {

                    Eventlog.Logerror(4, TAG, "CANC PHOTOACCEPTED RESULT_OK");

                    if (ap.currentlanguageid == 1) {
                        Toast.makeText(this, "Foto tehtud", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, "The Photo has taken", Toast.LENGTH_LONG).show();

                    PhotoAccepted(null,null,file,ap,false);
                }
                else {

                    // A rejected photo is deleted and the preview restarted; the camera was
                    // released before the accept screen opened and this result arrives before
                    // onResume, so setupCamera normally runs here and onResume then finds mCamera
                    // set.
                    file.delete();

                    if (ap.currentlanguageid == 1) {
                        Toast.makeText(this, "Foto kustutatud", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, "The Photo has deleted", Toast.LENGTH_LONG).show();

                    Eventlog.Logerror(4, TAG, "CANC PHOTOACCEPTED RESULT_NOT OK");

                    Eventlog.Logerror(4, TAG, "CANC PHOTOACCEPTED startPreview");

                    if (mCamera != null) {
                        Eventlog.Logerror(4, TAG, "CANC startPreview");
                        mCamera.startPreview();
                    } else {
                        Eventlog.Logerror(4, TAG, "CANC startPreview CANCEL nCamera==null");
                        Eventlog.Logerror(4, TAG, "CANC setupCamera()");
                        setupCamera();
                    }
                }
            } else
                Eventlog.Logerror(0, TAG, "PHOTOACCEPTED filepath==null");
        }
    }

    private ExifInterface exif;

    /**
     * Finishes one photo: posts work to a Handler on the calling thread, which saves the bytes if
     * asked, stamps the file name on the request, logs it, starts UploadService with the
     * serialized request, and then either restarts the preview or closes the screen.
     */
    private void PhotoAccepted( final byte[] fdata,  final Camera camera, final File pictureFile,  final AppState ap,final boolean save) {

         Eventlog.Logerror(4, TAG, "CACN PhotoAccepted save:" + save);
         Eventlog.Logerror(2, TAG, "PhotoAccepted save:" + save, "pictureFile:" + pictureFile.getName());
         final String filename = pictureFile.getName();

         Handler mainHandler = new Handler();

         mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {

                                     if (save) {
                                         if (fdata != null)
                                            PhotoSave(fdata, pictureFile);
                                     }

                                     wsHttpRequest.Filename = filename;
                                     // For erpphotographersend requests the file name is
                                     // URL-encoded and appended to the base Url, e.g. photo a
                                     // b.jpg adds &filename=a+b.jpg.
                                     if ("erpphotographersend".equals(wsHttpRequest.Type)) {
                                         try {
                                             wsHttpRequest.Url = wsHttpRequestUrl + "&filename=" + URLEncoder.encode(filename, "UTF-8");
                                           }
                                         catch (UnsupportedEncodingException e) {
                                                Eventlog.Logerror(2, TAG, "encode error" + wsHttpRequest.Url, "");
                                                }
                                     }

                                     Eventlog.Logerror(2, TAG, "start Photo log: id" + wsHttpRequest.ID, "");

                                     Eventlog.LogWSHttpRequest(wsHttpRequest);

                                     Eventlog.Logerror(2, TAG, "Eventlog.LogWSHttpRequest(wsHttpRequest)  id" + wsHttpRequest.ID, "");

                                     // The request goes to the service as a serialized string in
                                     // the wshttprequest extra, the same form in which this
                                     // activity received it.
                                     Intent intent = new Intent(mycontext, UploadService.class);
                                     intent.putExtra("wshttprequest", Utilities.Serialize(wsHttpRequest));
                                     startService(intent);

                                     picturecount++;

                                     Eventlog.Logerror(4, TAG, "CANC picturecount:" + picturecount + " ap.camera_auto_close:" + ap.camera_autoclose);
                                     // Auto-close example: with camera_autoclose 3 the first two
                                     // photos restart the preview and the third finishes with
                                     // RESULT_OK; a value of 0 or less never closes. The preview
                                     // is restarted because the camera stops it after taking a
                                     // picture.
                                     if (picturecount < ap.camera_autoclose || ap.camera_autoclose <= 0) {
                                         //Starts the preview again.
                                         if (mCamera != null) {
                                             Eventlog.Logerror(4, TAG, "CANC startPreview");
                                             mCamera.startPreview();
                                         } else {
                                             Eventlog.Logerror(4, TAG, "CANC startPreview CANCEL nCamera==null");
                                             Eventlog.Logerror(4, TAG, "CANC setupCamera()");
                                             setupCamera();
                                         }
                                     } else {
                                         setResult(RESULT_OK);
                                         finish();
                                     }

                                }
                             });

    }

    /**
     * Writes the JPEG to pictureFile, either as the camera's bytes or, with watermarking on, as a
     * re-encoded image with the label drawn on it, then geotags the file.
     */
    private void PhotoSave(byte[] fdata, File pictureFile) {
        try {
            if (ap.camera_watermark) {

                Bitmap imageBitmap = BitmapFactory.decodeByteArray(fdata, 0, fdata.length);
                Bitmap mutableBitmap;
                // Decoded bitmaps are immutable, so the label is drawn on a mutable ARGB_8888
                // copy.
                mutableBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(mutableBitmap);
                Paint textColor = new Paint();
                textColor.setColor(Color.WHITE);
                textColor.setTextSize(25);
                // The label is drawn in white 25-pixel text with its baseline 20 pixels from the
                // top and 20 from the left, using cameralabel as last set by the label thread.
                canvas.drawText(cameralabel, 20, 20, textColor);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(pictureFile);

                    mutableBitmap.compress(Bitmap.CompressFormat.JPEG, ap.camera_compress_quality, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }

            } else {
                // Without watermarking the camera's bytes are written unchanged.
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(fdata);
                } finally {
                    fos.close();
                }
            }
        } catch (FileNotFoundException e) {
            Eventlog.Logerror(4, TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Eventlog.Logerror(4, TAG, "Error accessing file: " + e.getMessage());
        }

        // Geotagging runs after both branches, including when a write error was caught above.
        Utilities.setGeotag(pictureFile.getAbsolutePath(),mycontext);
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type,String filenameid) {
        // Builds the photo path in a folder named uploadphotos under the public downloads
        // directory, creating the folder when missing; returns null if that fails or the type is
        // unknown.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "uploadphotos");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Eventlog.Logerror(4, TAG, "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            // Slashes and backslashes become underscores so the id cannot form subfolders; the
            // timestamp resolves only to seconds, so two photos with the same id in the same
            // second get the same path.
            String namepart = filenameid.replace('/', '_').replace('\\', '_');
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + namepart + "_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

}
