package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ee.melvenia.travelmm.lib.Eventlog;

import java.io.IOException;

/**
 * Shows the preview of the given camera. The preview starts when the surface exists and stops
 * when it is destroyed; opening and releasing the camera stays with the activity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            Eventlog.Logerror(4, TAG, "CANC preview started");
        } catch (IOException e) {
            Eventlog.Logerror(0, TAG, "surfaceCreated setPreviewDisplay", e.getMessage());
        } catch (RuntimeException e) {
            // the activity may have released the camera already
            Eventlog.Logerror(0, TAG, "surfaceCreated startPreview", e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The preview must be stopped before the surface is given again.
        if (mHolder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // tried to stop a non-existent preview
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "surfaceChanged startPreview", e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mCamera.stopPreview();
            Eventlog.Logerror(4, TAG, "CANC preview stopped");
        } catch (Exception e) {
            // the activity has released the camera already (releaseCamera stops the preview)
        }
    }
}
