/*
 * Base activity that takes screenshots on request, caps the volume keys while a safety lock is on
 * and keeps the status bar shut while the window lacks focus. A broadcast receiver registered in
 * onCreate passes screenshot requests to manageScreenShot, but only while Visible is true, which
 * onResume sets and onPause clears. manageScreenShot captures the window to a PNG on a worker
 * thread, stamps a reduced copy with time, time zone, the auto-time setting and standby state, and
 * posts that copy with XMLfunctions.PostImage. The lock flags and useraudiovolume live in the
 * shared AppState, so they outlast this activity.
 */
package ee.melvenia.travelmm.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilgfx;
import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.UtilsUI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Player_base extends Activity {
    public static final String ACTIVITY_RESUME = "wiscreen.intent.action.ACTIVITY_RESUME";
    /**
     * onActivityResult tests requestCode against the literal 0, the same value as this constant.
     */
    public static final int FOTOTAKEN = 0;
    private static final String TAG = "ui.Player_base";
    /**
     * Application-wide state, set in onCreate; onKeyDown and onWindowFocusChanged read it without
     * a null check, so they depend on onCreate having run.
     */
    private AppState ap;
    private Handler collapseNotificationHandler;
    private Context context;
    /**
     * True only between onResume and onPause; screenshot requests that arrive while it is false
     * are dropped.
     */
    private boolean Visible = false;
    /**
     * Last value passed to onWindowFocusChanged; the repeating collapse runnable keeps reposting
     * itself only while this stays false.
     */
    private boolean hasFocus = false;
    /**
     * Top view of the window, found in onCreate; the volume overlay is added to it and found again
     * through the ids 67789 and 67790.
     */
    private ViewGroup root = null;
    private BroadcastReceiver maintenanceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean z = false;
            // z stays false only when the action is exactly CANTTAKE_SCREENSHOT; the hash
            // comparison runs before equals, and any other action sets z and is ignored.
            if (action.hashCode() != 1640612090 || !action.equals("CANTTAKE_SCREENSHOT")) {
                z = true;
            }
            if (!z && Player_base.this.Visible) {
                // The three extras are passed on unchanged: the folder and file name for the full
                // capture, and the device id that names the reduced copy and is sent with the
                // upload.
                String intentfoldername = intent.getStringExtra("CANTTAKE_SCREENSHOT_PATH");
                String intentfilename = intent.getStringExtra("CANTTAKE_SCREENSHOT_FILENAME");
                String intentdeviceid = intent.getStringExtra("CANTTAKE_SCREENSHOT_DEVICEID");
                Player_base.this.manageScreenShot(intentfoldername, intentfilename, intentdeviceid);
            }
        }
    };
    /**
     * Schedules hidevolview; onKeyDown removes any pending run before posting a new one, so the
     * bar hides 1000 ms after the last volume press, not the first.
     */
    private Handler handler = new Handler();
    private Runnable hidevolview = new Runnable() {
        public void run() {
            ((Activity) Player_base.this.context).runOnUiThread(new Runnable() {
                public void run() {
                    // The overlay is found by id on each run, so this does nothing until onKeyDown
                    // has built it; setVisibility(0) in onKeyDown shows it again.
                    RelativeLayout volalertlayout = (RelativeLayout) Player_base.this.root.findViewById(67789);
                    if (volalertlayout != null) {
                        volalertlayout.setVisibility(8);
                    }
                }
            });
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only if the application class is AppState; otherwise onCreate throws a
        // ClassCastException.
        this.ap = (AppState) getApplicationContext();
        this.context = this;
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CANTTAKE_SCREENSHOT");
            // From API 33 on the receiver is not exported, so only this app can ask for a screenshot.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(this.maintenanceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(this.maintenanceReceiver, intentFilter);
        } catch (Exception e) {
            // A failed registration is only logged, so the activity runs on but never receives
            // screenshot requests.
            Eventlog.Logerror(0, "ui.Player_base", "onCreate", e.getMessage());
        }
        // getRootView climbs to the top of the view tree, so root is the window's top view, not
        // the view the id lookup returned.
        this.root = (ViewGroup) findViewById(16908290).getRootView();
        if (this.root == null) {
            getWindow().getDecorView().findViewById(16908290);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only requestCode 0 with resultCode -1 shows a toast; language id 1 picks the Estonian
        // text and any other id the English one.
        if (requestCode == 0 && resultCode == -1) {
            if (((AppState) getApplicationContext()).currentlanguageid == 1) {
                Toast.makeText(this, "Foto tehtud", 1).show();
            } else {
                Toast.makeText(this, "The Photo has taken", 1).show();
            }
        }
    }

    protected void onDestroy() {
        if (this.maintenanceReceiver != null) {
            unregisterReceiver(this.maintenanceReceiver);
        }
        if (this.collapseNotificationHandler != null) {
            // Clears every pending collapse runnable, which would otherwise go on reposting itself
            // every 100 ms after the activity is destroyed.
            this.collapseNotificationHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        Eventlog.Logerror(null, "ui.Player_base", "onDestory");
    }

    public void onWindowFocusChanged(boolean hasFocus2) {
        super.onWindowFocusChanged(hasFocus2);
        this.hasFocus = hasFocus2;
        // The collapse loop starts only when focus is lost while safetylock is on and
        // safetylockdisabled is off; regaining focus ends it through the hasFocus check inside the
        // runnable.
        if (!hasFocus2 && this.ap.safetylock && !this.ap.safetylockdisabled) {
            collapseNow();
        }
    }

    public boolean isFocus() {
        return this.hasFocus;
    }

    private void takeScreenShot(String fullfilepath) throws IOException {
        // Captures the decor view's root through its drawing cache; the bitmap is created before
        // the cache is disabled again.
        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);
        File imageFile = new File(fullfilepath);
        try {
            FileOutputStream fout = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
        } catch (IOException e) {
            Eventlog.Logerror(0, "ui.Player_base", "takeScreenShot", e.getMessage());
            // Rethrown after logging, so the outer catch in manageScreenShot abandons the whole
            // request and no reduced copy is made.
            throw e;
        }
    }

    private void manageScreenShot(String foldername, String filename, String deviceid) {
        final String str = foldername;
        final String str2 = filename;
        final String str3 = deviceid;
        // Runs on a new thread so that the file writes, the decode and the upload stay off the
        // caller's thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The full-size capture is written to folder/filename first and then read back
                    // reduced, with 200 passed to decodeSampledBitmapFromFile.
                    Player_base.this.takeScreenShot(str + "/" + str2);
                    Bitmap originalbitmap = Utilgfx.decodeSampledBitmapFromFile(str + "/" + str2, 200);
                    if (originalbitmap != null) {
                        // A mutable ARGB_8888 copy is needed because a Canvas can draw only into a
                        // mutable bitmap.
                        Bitmap bitmap = originalbitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmap != null) {
                            Canvas canvas = new Canvas(bitmap);
                            Paint paint = new Paint();
                            paint.setColor(Color.BLUE);
                            paint.setTextSize(20.0f);
                            // Stamps the current date and time at (20,20), the default time zone's
                            // name at (200,20) and the auto_time setting at (200,40), which reads
                            // 0 when the setting is missing.
                            canvas.drawText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), 20.0f, 20.0f, paint);
                            canvas.drawText(TimeZone.getDefault().getDisplayName(), 200.0f, 20.0f, paint);
                            canvas.drawText("autotime:" + Settings.Global.getInt(Player_base.this.getContentResolver(), "auto_time", 0), 200.0f, 40.0f, paint);
                            if (Utilities.getStandbyState(Player_base.this)) {
                                // In standby a larger "Standby" label goes below the date, at
                                // (20,65).
                                paint.setTextSize(35.0f);
                                canvas.drawText("Standby", 20.0f, 65.0f, paint);
                            }
                            new ByteArrayOutputStream();
                            // The reduced copy goes to the same folder as sshot_<deviceid>.png, so
                            // device id A1 gives folder/sshot_A1.png, replacing the previous copy
                            // for that device.
                            String xmlfoldername = "sshot_" + str3 + ".png";
                            try {
                                FileOutputStream fout = new FileOutputStream(str + "/" + xmlfoldername);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 60, fout);
                                fout.flush();
                                fout.close();
                                // The upload is attempted only after the file is fully written and
                                // closed; a write error skips it and is logged.
                                XMLfunctions.PostImage(str3, str + "/" + xmlfoldername);
                            } catch (FileNotFoundException e) {
                                Eventlog.Logerror(0, "ui.Player_base", "manageScreenShot", e.getMessage());
                            } catch (IOException e2) {
                                Eventlog.Logerror(0, "ui.Player_base", "manageScreenShot", e2.getMessage());
                            }
                        }
                    }
                } catch (Exception e3) {
                    // Any other failure, including an IOException rethrown by takeScreenShot, is
                    // logged without its message.
                    Eventlog.Logerror(null, "ui.Player_base", "screenshot taking error");
                }
            }
        }).start();
    }

    protected void onPause() {
        super.onPause();
        Eventlog.Logerror(null, "ui.Player_base", "onPause");
        this.Visible = false;
    }

    protected void onResume() {
        super.onResume();
        Eventlog.Logerror(null, "ui.Player_base", "onResume");
        this.Visible = true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Each touch is logged and broadcast as ITEMTRIGGER_ANYTOUCH before any other handling.
        Eventlog.Logerror((Integer) 4, "ui.Player_base", "Touch event");
        sendBroadcast(new Intent("ITEMTRIGGER_ANYTOUCH"));
        if (((AppState) getApplicationContext()).touch_fullscreen) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // With touch_fullscreen set, the system UI flags are applied again 750 ms
                    // after the touch, through a new Handler on each touch.
                    Player_base.this.getWindow().getDecorView().setSystemUiVisibility(6);
                }
            }, 750);
        }
        // Touch input goes to ServiceUnlock with key code 0 and a null key event; onKeyDown sends
        // key input the other way round.
        Utilities.ServiceUnlock(event, 0, (KeyEvent) null, this);
        return super.onTouchEvent(event);
    }

    @SuppressLint({"ResourceType"})
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ServiceUnlock sees every key before the lock check, including keys the lock then
        // consumes.
        Utilities.ServiceUnlock((MotionEvent) null, keyCode, event, this);
        // Without an active safety lock, keys get the default handling and the volume overlay is
        // not used.
        if (!this.ap.safetylock || this.ap.safetylockdisabled) {
            return super.onKeyDown(keyCode, event);
        }
        // Only key codes 24 and 25 change anything; any other key skips this block and is still
        // consumed by the final return true.
        if (keyCode == 24 || keyCode == 25) {
            if (this.root != null) {
                if (keyCode == 24) {
                    // Each press moves the volume by one step, clamped to 0..100, so a press at
                    // 100 leaves it at 100.
                    this.ap.useraudiovolume++;
                    if (this.ap.useraudiovolume > 100) {
                        this.ap.useraudiovolume = 100;
                    }
                } else if (keyCode == 25) {
                    this.ap.useraudiovolume--;
                    if (this.ap.useraudiovolume < 0) {
                        this.ap.useraudiovolume = 0;
                    }
                }
                this.handler.removeCallbacks(this.hidevolview);
                RelativeLayout volalertlayout = (RelativeLayout) this.root.findViewById(67789);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                // The real height becomes screenwidth, which sets the bar's thickness, and the
                // real width becomes screenheight, which sets the fill length. On a 1920x1080
                // display the bar is (int)(1080*0.0125)=13 px thick, and volume 50 gives a fill of
                // 0.5*1920=960 px.
                int screenwidth = size.y;
                int screenheight = size.x;
                // The overlay is built on the first press; later presses find it by id 67789 and
                // only resize its fill.
                if (volalertlayout == null) {
                    // bordered frame holding a white bar sized to the volume level
                    RelativeLayout relativeLayout = new RelativeLayout(this);
                    relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                    relativeLayout.setId(67789);
                    RelativeLayout relativeLayout2 = new RelativeLayout(this);
                    int barheight = (int) (((float) screenwidth) * 0.0125f);
                    RelativeLayout.LayoutParams framelayoutparameters = new RelativeLayout.LayoutParams(-1, barheight);
                    framelayoutparameters.setMargins(5, 5, 5, 5);
                    relativeLayout2.setLayoutParams(framelayoutparameters);
                    // The inner layout is the framed track, with a border from
                    // UtilsUI.createBorder in #444444; the white fill layout with id 67790 sits
                    // inside it.
                    relativeLayout2.setBackground(UtilsUI.createBorder(new GradientDrawable(), 1, 3.0f, Color.parseColor("#444444")));
                    RelativeLayout relativeLayout3 = new RelativeLayout(this);
                    RelativeLayout.LayoutParams valuelayoutlayoutparameters = new RelativeLayout.LayoutParams((int) ((((float) this.ap.useraudiovolume) / 100.0f) * ((float) screenheight)), barheight);
                    relativeLayout3.setId(67790);
                    relativeLayout2.setPadding(5, 5, 5, 5);
                    relativeLayout3.setLayoutParams(valuelayoutlayoutparameters);
                    relativeLayout3.setBackgroundColor(-1);
                    relativeLayout.addView(relativeLayout2);
                    relativeLayout2.addView(relativeLayout3);
                    this.root.addView(relativeLayout);
                } else {
                    ((RelativeLayout) this.root.findViewById(67790)).setLayoutParams(new RelativeLayout.LayoutParams((int) ((((float) this.ap.useraudiovolume) / 100.0f) * ((float) screenheight)), (int) (((float) screenwidth) * 0.0125f)));
                    volalertlayout.setVisibility(0);
                }
                // The volume is applied only after it is clamped and the bar is updated.
                Utilities.setAudiovolume(this, this.ap.useraudiovolume);
                this.handler.postDelayed(this.hidevolview, 1000);
            } else {
                // With no root, the volume is left unchanged and the null root is only logged.
                Eventlog.Logerror((Integer) 0, "ui.Player_base", "root == null");
            }
        }
        // While the lock is active every key is consumed, so the default handling never runs for
        // it.
        return true;
    }

    /**
     * Creates the handler on first use, then does nothing if focus has already come back.
     * Otherwise the posted runnable finds StatusBarManager by reflection, uses collapsePanels on
     * API levels above 16 and collapse below that, calls it on the statusbar service, and reposts
     * itself 100 ms later while focus is still missing.
     */
    private void collapseNow() {
        if (this.collapseNotificationHandler == null) {
            this.collapseNotificationHandler = new Handler();
        }
        if (!this.hasFocus) {
            this.collapseNotificationHandler.postDelayed(new Runnable() {
                public void run() {
                    Object statusBarService = Player_base.this.getSystemService("statusbar");
                    Class<?> statusbarManager = null;
                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    Method collapseStatusBar = null;
                    try {
                        if (Build.VERSION.SDK_INT > 16) {
                            collapseStatusBar = statusbarManager.getMethod("collapsePanels", new Class[0]);
                        } else {
                            collapseStatusBar = statusbarManager.getMethod("collapse", new Class[0]);
                        }
                    } catch (NoSuchMethodException e2) {
                        e2.printStackTrace();
                    }
                    collapseStatusBar.setAccessible(true);
                    try {
                        collapseStatusBar.invoke(statusBarService, new Object[0]);
                    } catch (IllegalArgumentException e3) {
                        e3.printStackTrace();
                    } catch (IllegalAccessException e4) {
                        e4.printStackTrace();
                    } catch (InvocationTargetException e5) {
                        e5.printStackTrace();
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                    // The loop ends when hasFocus turns true or when onDestroy clears the
                    // handler's callbacks.
                    if (!Player_base.this.hasFocus) {
                        Player_base.this.collapseNotificationHandler.postDelayed(this, 100);
                    }
                }
            }, 0);
        }
    }
}
