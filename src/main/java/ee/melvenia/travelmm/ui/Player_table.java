/*
 * Builds a table screen from the JSON rows of a table playlist item and, once it is shown, slowly
 * scrolls the table if it is taller than the screen. Prepare turns each row array into a TableRow
 * of text cells, where a nested array becomes a vertically stacked column. It puts the table in a
 * ScrollView inside the inherited content view and reports readiness to the screen listener. start
 * waits half a second and hands the rest of the show time to Scroll, which pauses on a worker
 * thread and then posts an ObjectAnimator back through the uiupdate Handler.
 */
package ee.melvenia.travelmm.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.comp.FingerView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemTable;

import org.json.JSONArray;

public class Player_table extends Player_screen {
    protected static final String TAG = "ui.Player "+ Player_table.class.getSimpleName();
    private ScrollView scroll;
    private Thread scrollthread;
    /**
     * Text appearance applied to every cell before its size and colour are set separately.
     */
    private int titlestyle=R.style.RSStitle;
    /**
     * Created with the screen; the scroll worker posts through it so the animator starts on this
     * Handler's thread rather than on the sleeping worker. Close sets it to null.
     */
    private Handler uiupdate = new Handler();
    private int delay=0;

    public Player_table(Context context, Playeritem item, int width, int height) {
        super(context,item, width,height);
        Eventlog.Logerror(null, TAG, "start... dim:" + width + "x" + height);
        PrepareHeaderFooter();
        this.item=item;
    }


    @Override
    public void Prepare() {
        super.Prepare();
        Eventlog.Logerror(null, TAG, "perpare path:"+item.getUrl());

        try {
            Math.min(width, height);

            // Throws ClassCastException if the item is not a PlayeritemTable; like any JSON error
            // below, this lands in the catch and is reported through onError instead of
            // onPrepared.
            JSONArray tabledata=((PlayeritemTable) item).getData();
            int rows=tabledata.length();

            LinearLayout parent = new LinearLayout(mycontext);
            scroll = new ScrollView(mycontext);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setHorizontalScrollBarEnabled(false);


            TableLayout tablemain=new TableLayout(mycontext);
            tablemain.setPadding(10,5,10,5);
            TableLayout.LayoutParams tablelayout=new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tablelayout.setMargins(10, 1, 10, 1);
            // Each element of tabledata must itself be a JSON array, and its entries become the
            // cells of one row, left to right.
            for(int r=0;r<rows;r++) {
                TableRow row=new TableRow(mycontext);

                // A new drawable for each row, fading from opaque black at the bottom-left to
                // partly transparent black at the top-right.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{
                        Color.parseColor("#FF000000"),
                        Color.parseColor("#55000000")
                });

                row.setBackground(gradient);
                row.setLayoutParams(tablelayout);
                JSONArray rowarray=tabledata.getJSONArray(r);
                int cellcount=rowarray.length();
                for(int b=0;b<cellcount;b++) {
                    Object o=rowarray.get(b);
                    if(o instanceof JSONArray) {
                        // nested array: stack its entries vertically inside the cell
                        TableLayout rowvariants=new TableLayout(mycontext);
                        JSONArray tableroles=rowarray.getJSONArray(b);
                        int rolecount=tableroles.length();
                        TableLayout.LayoutParams params=new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 0);
                        for(int rr=0;rr<rolecount;rr++) {
                            TableRow r_row=new TableRow(mycontext);
                            TextView role=new TextView(mycontext);
                            role.setPadding(30,1,30,1);
                            String roletext=tableroles.getString(rr);
                            role.setText(roletext);
                            role.setTextAppearance(mycontext, titlestyle);
                            role.setTextSize(15);
                            role.setTextColor(ThemecolorText);
                            r_row.addView(role);
                            rowvariants.addView(r_row);
                        }
                        row.addView(rowvariants);

                    } else {
                        TextView t = new TextView(mycontext);
                        t.setPadding(30,1,30,1);
                        String title=rowarray.getString(b);
                        t.setText(title);
                        t.setTextAppearance(mycontext, titlestyle);
                        // second column is shown larger
                        if(b==1)
                            t.setTextSize(22.5f);
                        else
                            t.setTextSize(15);
                        t.setTextColor(ThemecolorText);
                        row.addView(t);
                    }
                }
                tablemain.addView(row);
            }



            scroll.setFillViewport(true);
            // With fill viewport and a minimum height equal to the screen height, a short table
            // still fills the area and is centred by the vertical gravity set below.
            scroll.setMinimumHeight(height);

            scroll.addView(tablemain,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            parent.addView(scroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tablemain.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(parent, new FingerView.LayoutParams(FingerView.LayoutParams.MATCH_PARENT, FingerView.LayoutParams.MATCH_PARENT));

            Eventlog.Logerror(null, TAG, "table Prepared()");
            // onPrepared fires here only when the background side (BGPREPCOMPLETE) has also
            // finished; otherwise no callback is made from this method.
            PREPCOMPLETE=true;
            if(BGPREPCOMPLETE && screeneventlistener!=null)
                screeneventlistener.onPrepared();
        } catch (Exception e) {
            Eventlog.Logerror(null, TAG, "Prepare "+item.Path+" Exception "+e.getMessage());
            if(screeneventlistener!=null)   screeneventlistener.onError();
        }

    }

    @Override
    public void start() {
        super.start();
        final int showduration;

        // Lenght is in seconds, and zero selects a default of five seconds.
        if(item.Lenght==0)  showduration=5;
        else    showduration=item.Lenght;

        // The half-second wait is taken off the scroll budget, so for a 5 s item Scroll gets
        // 5000-500 = 4500 ms.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Scroll(showduration * 1000-500);
            }

        },500);
    }


    /**
     * Scrolls from top to bottom within delay milliseconds, with equal still periods before and
     * after the movement. It does nothing if the ScrollView has no child, or if the content is not
     * taller than the screen height.
     */
    private void Scroll(final int delay) {

        if(scroll!=null && scroll.getChildAt(0)!=null) {
            final int scrollmax = scroll.getChildAt(0).getHeight();
            final int scrollwindowheight = height;
            // The distance the view can actually move, content height minus the visible ScrollView
            // height, which is used as the animation's final scrollY.
            final int scrollMax = scrollmax - scroll.getHeight();

            if (scrollmax > scrollwindowheight && (scrollwindowheight + scrollMax)>0) {
                scrollthread = new Thread(new Runnable() {
                    public void run() {

                        // Example: delay 4500, height 600 and scroll range 600 give 4500/1200, which
                        // truncates to 3, so 3*600/2 = 900 ms.
                        int initialdelay=(int) ((delay/(scrollwindowheight+scrollMax)*scrollwindowheight)/2f);
                        try {
                            Thread.sleep(initialdelay);
                        } catch (InterruptedException e) {
                            Eventlog.Logerror(0, TAG, "tablestart start() InterruptedException", e.getMessage());
                        }
                        // Continuing the example above, 4500-2*900 = 2700 ms of movement, which
                        // leaves 900 ms still at the bottom.
                        final int scrolltime=delay-initialdelay*2;
                        // Close sets uiupdate to null, so a worker that wakes after Close only
                        // logs instead of posting.
                        if(uiupdate==null)
                            Eventlog.Logerror(0, TAG, "uiupdate is null", "");
                        else
                            uiupdate.post(new Runnable() {
                                public void run() {
                                    // The animator moves scrollY from its current value to
                                    // scrollMax.
                                    if(scroll!=null)
                                        ObjectAnimator.ofInt(scroll, "scrollY", scrollMax).setDuration(scrolltime).start();
                                    else
                                        Eventlog.Logerror(0, TAG, "scroll is null", "");
                                }
                            });
                    }
                },"WS-table-scroll");
                scrollthread.start();
            }
        }

    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void Close() {
        super.Close();

        // stop runs after the base Close, and the Handler is dropped last.
        stop();

        uiupdate=null;
    }
}
