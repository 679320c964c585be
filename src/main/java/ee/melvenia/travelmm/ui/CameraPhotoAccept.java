package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilgfx;

/**
 * Shows the photo saved by CameraActivity and lets the user accept or cancel it. Both answers
 * return the "filepath" extra, RESULT_OK for accept and RESULT_CANCELED for cancel or back.
 */
public class CameraPhotoAccept extends Activity {

    private static final String TAG = "CameraPhotoAccept";
    private AppState ap;
    private String filepath;
    private ImageView imgPhoto;
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.camerafadein, R.anim.camerafadeout);
        setContentView(R.layout.activity_cameraphotoaccept);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ap = (AppState) getApplicationContext();
        filepath = getIntent().getStringExtra("filepath");
        Eventlog.Logerror(4, TAG, "CANC ACCEPT show: " + filepath);

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        if (filepath != null) {
            // decoded down-sampled to the screen size
            DisplayMetrics dm = getResources().getDisplayMetrics();
            photo = Utilgfx.decodeSampledBitmapFromFile(filepath, dm.widthPixels, dm.heightPixels);
            if (photo != null)
                imgPhoto.setImageBitmap(photo);
            else
                Eventlog.Logerror(0, TAG, "decode photo failed", filepath);
        }

        Button cmdAccept = (Button) findViewById(R.id.cmdPhotoAccept);
        Button cmdCancel = (Button) findViewById(R.id.cmdPhotoCancel);

        if (ap.currentlanguageid == 1) {
            cmdAccept.setText("Kinnita");
            cmdCancel.setText("Tühista");
        } else {
            cmdAccept.setText("Accept");
            cmdCancel.setText("Cancel");
        }

        cmdAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eventlog.Logerror(4, TAG, "CANC ACCEPT accepted");
                Close(RESULT_OK);
            }
        });

        cmdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eventlog.Logerror(4, TAG, "CANC ACCEPT canceled");
                Close(RESULT_CANCELED);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Back cancels the photo; CameraActivity reads the filepath from the result in either case.
     */
    @Override
    public void onBackPressed() {
        Close(RESULT_CANCELED);
    }

    private void Close(int result) {
        Intent data = new Intent();
        data.putExtra("filepath", filepath);
        setResult(result, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        imgPhoto.setImageBitmap(null);
        if (photo != null && !photo.isRecycled())
            photo.recycle();
        photo = null;
        super.onDestroy();
    }
}
