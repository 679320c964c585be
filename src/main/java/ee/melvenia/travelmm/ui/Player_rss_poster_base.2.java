package ee.melvenia.travelmm.ui;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.obj.ItemState;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilities;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Poster player screen. It builds layered slot views from the current item's poster template, and
 * for each slot picks the dim config nearest the poster's aspect ratio.
 */
public class Player_rss_poster_base extends Player_screen {
    private ScrollView scroll;
    private boolean onenews;
    /**
     * Aspect ratio passed to getDimClosest for every slot. With the default 1, the config whose
     * "asc" is nearest 1 is chosen.
     */
    private float posterasc = 1;
    private int ShowAtOnce =1;
    private boolean mapenabled = false;
    private Thread mapthread;
    private volatile boolean CLOSING = false;

    private AppState ap;

    @Override
    public void stop() {
        // CLOSING is volatile, so other threads see this write. It is set before the interrupt.
        CLOSING = true;
        if ( mapthread != null ) {
            mapthread.interrupt();

            // Cleared so a repeated stop() does not interrupt again.
            mapthread = null;
        }
    }

    /* This method finds and returns the dimension config closest to the aspect ratio asc.
       If reading the configs fails, the first one is returned.
    */
    public static  JSONObject getDimClosest(JSONArray dim, final float asc) {
        JSONObject closestdim = null;
        // A config is chosen in the loop only if its "asc" is within 100 of asc; otherwise index 0
        // is kept. The comparison is strict, so on a tie the earlier config wins. Example: asc
        // 1.78 against configs with asc 1.33 and 1.77 selects the second (difference 0.01 against
        // 0.45).
        float lowest = 100 ;
        int closest = 0;

        Eventlog.Logerror(4, "ui.Player Player_rsspos","XXX2 getDimClosest");
        try {

            // An empty dim array throws here, so the method returns null.
            closestdim = dim.getJSONObject(0);

            for (int i = 0; i < dim.length(); i++) {
                // every dim config must carry an objects array
                dim.getJSONObject(i).getJSONArray("objects").length();
                double h = dim.getJSONObject(i).getDouble("asc");
                final double as = (double) asc;
                if ( Math.abs(h-as) < lowest ) {
                    h = dim.getJSONObject(i).getDouble("asc");
                    lowest = (float) Math.abs(h-as);
                    closest = i;
                    Eventlog.Logerror(4, "ui.Player Player_rsspos","dim i:" + i + " SELECTED");

                }
            }
            return dim.getJSONObject(closest);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return closestdim;
    }

    /* Checks whether the object has no top, right, bottom or left anchoring and no x/y position,
       so that it flows in the slot's linear layout.
    */
    private boolean isRelative(JSONObject object) {
        boolean isrelative = true;
        try {
             // An object is relative only when all four anchors are false and both x and y are
             // either the string "null" or -111111. A missing "pos" or any missing key throws and
             // leaves the default, so such objects count as relative.
             if(!(object.getJSONObject("pos").getBoolean("top") == false
                     && object.getJSONObject("pos").getBoolean("right") == false
                     && object.getJSONObject("pos").getBoolean("bottom") == false
                     && object.getJSONObject("pos").getBoolean("left") == false
                     && (object.getJSONObject("pos").getString("x").equals("null")
                         || object.getJSONObject("pos").getDouble("x") == -111111)
                     && (object.getJSONObject("pos").getString("y").equals("null")
                         || object.getJSONObject("pos").getDouble("y") == -111111)))
                isrelative = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return isrelative;
    }

    /* Builds the poster screen and loads the poster template layers into it.
    */
    private LinearLayout NewsScreen(ArrayList<NewsReaderItem> items, boolean playnews) {
        LinearLayout main_ll = new LinearLayout(mycontext);
        LinearLayout lin = null;

        // Slots below 100 get an opaque white background; higher slots get a transparent one.
        if (getSlot() < 100) {
            main_ll.setBackgroundColor(Color.WHITE);
        } else {
            main_ll.setBackgroundColor(Color.TRANSPARENT);
        }
        // Each of the ShowAtOnce passes builds one column from the template and then advances the
        // poster to its next data item, so each column shows the following item. The columns sit
        // side by side because main_ll keeps LinearLayout's default horizontal orientation. The
        // scroll field ends up holding only the last ScrollView.
        for (int i = 0; i < ShowAtOnce; i++) {
            lin = new LinearLayout(mycontext);
            lin.setOrientation(LinearLayout.VERTICAL);
            scroll = new ScrollView(mycontext);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setHorizontalScrollBarEnabled(false);

            // In single-news mode the column is added without a ScrollView. Otherwise the
            // ScrollView fills the viewport, is at least the screen height tall, and centres its
            // content vertically.
            if (onenews) {
                main_ll.addView(lin, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            } else {
                scroll.setFillViewport(true);
                scroll.setMinimumHeight(height);

                scroll.addView(lin, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                main_ll.addView(scroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lin.setGravity(Gravity.CENTER_VERTICAL);
            }

            lin.setContentDescription("newsscreen");

            RelativeLayout newsView = new RelativeLayout(mycontext);
            lin.addView(newsView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            Eventlog.Logerror(4, "ui.Player Player_rsspos", "NewsScreen create start");

            // create layers
            JSONArray layers = null;
            // Only poster items supply a template. For other types layers stays null and
            // loadLayers only logs.
            if (item.TypeID == Itemtype.POSTER) {
                layers = ((PlayeritemPoster) item).getPosterTemplate();
            }
            loadLayers(newsView, layers, width, height);

            ((PlayeritemPoster)item).nextDataitem();
        }

        return main_ll;
    }

    /**
     Loads the layer configuration of the poster template.
     Stops at the first layer whose configuration cannot be read.
     @param newsView View where the content is to be added.
     @param layers JSONArray containing the layer configuration.
     @param lwidth width in pixels that the slot percentages refer to
     @param lheigth height in pixels that the slot percentages refer to

    */
    private void loadLayers(RelativeLayout newsView, JSONArray layers, int lwidth, int lheigth) {

        JSONObject object;
        if (layers != null) {


            Eventlog.Logerror(4, "ui.Player Player_rsspos", "layer count:" + layers.length());
            for (int i = 0; i < layers.length(); i++) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "layer:" + i);
                try {
                    RelativeLayout layer_rl = new RelativeLayout(mycontext);
                    layer_rl.setContentDescription("layer" + i);
                    layer_rl.setTag("layer" + i);


                    JSONArray slots = layers.getJSONObject(i).getJSONArray("slots");
                    int slotscount = slots.length();
                    // if mapenabled hide layers
                    if (mapenabled) layer_rl.setVisibility(View.INVISIBLE);

                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "slots count on layer:" + i + " = " + slots.length());
                    for (int j = 0; j < slotscount; j++) {
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "create layout");
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "create layout data layer:" + i + " slot[" + j + "]");


                        JSONObject slot = layers.getJSONObject(i).getJSONArray("slots").getJSONObject(j);
                        // getDimClosest runs separately for width, height and objects. All three
                        // calls return the same config, since their inputs do not change.
                        String dimstrw = getDimClosest(slot.getJSONArray("dim"), posterasc).getString("width");
                        dimstrw = dimstrw.replace("%", "");
                        String dimstrh = getDimClosest(slot.getJSONArray("dim"), posterasc).getString("height");
                        dimstrh = dimstrh.replace("%", "");
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "strw:" + dimstrw + " strh:" + dimstrh);
                        float w = Float.parseFloat(dimstrw);
                        float h = Float.parseFloat(dimstrh);
                        float layerwp = w;
                        float layerhp = h;
                        int orientation = slot.getInt("orientation");
                        String parentid = slot.getString("parentid");

                        RelativeLayout layer = createLayout(layerwp, layerhp, orientation, slot);


                        ScrollView asd = null;
                        // Scrollable slots are wrapped in a ScrollView. The wrapper, not the slot
                        // layout, is then the view added to the layer or parent.
                        if (slot.has("scrollable") && slot.getBoolean("scrollable") == true) {
                            asd = new ScrollView(mycontext);
                            asd.setContentDescription("scrollable");
                            ((ScrollView) asd).addView(layer);
                            asd.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    Utilities.ServiceUnlock(motionEvent, 0, null, mycontext);
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos","scrollview set on touch view.getScrollY():" + view.getScrollY() + " item!=null:" + (item!=null));

                                    // Each touch stores the current scroll offsets in the app
                                    // state for this item. Returning false lets the ScrollView
                                    // still handle the scroll itself.
                                    if(item!=null) ap.setItemstate(new ItemState(item.ItemID,
                                            view.getScrollX(), view.getScrollY()));

                                    return false;
                                }
                            });
                        }

                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "layout for adding layer");
                        float dp = mycontext.getResources().getDisplayMetrics().density;
                        // Slot dims are percentages of the reference size. For example, width
                        // "50%" on lwidth 1920 gives 960 pixels, and height "25%" on lheigth 1080
                        // gives 270. These pixel sizes are also every object's reference
                        // dimensions.
                        int pixelsx = Math.round(w * lwidth / 100);
                        int pixelsy = Math.round(h * lheigth / 100);

                        Eventlog.Logerror(4, "ui.Player Player_rsspos", lwidth + "x" + lheigth +" slot calced dim:" + pixelsx + "x"+ pixelsy + " DP:" + dp);

                        Eventlog.Logerror(4, "ui.Player Player_rsspos", lwidth + "x" + lheigth +" slot calced dim:" + pixelsx + "x"+ pixelsy);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixelsx, pixelsy);
                        // An empty parentid puts the slot directly on the layer.
                        if(parentid.length() == 0)
                            layer_rl.addView((asd != null)?asd:layer, params);
                        else {
                            // The parent id keeps a four-character prefix and the rest must be an
                            // integer. The slot goes into the inner linear layout with id 210000
                            // plus that number, which createLayout gives the parent slot. So the
                            // parent must come earlier in this layer's slots array, or
                            // findViewById returns null.
                            String idpart = parentid.substring(4, parentid.length());
                            int source = Integer.parseInt(idpart);
                            ((LinearLayout) layer_rl.findViewById(210000 + source)).addView(asd == null ? layer : asd, params);
                        }


                        JSONArray objects = getDimClosest(layers.getJSONObject(i).getJSONArray("slots").getJSONObject(
                                j).getJSONArray("dim"), posterasc).getJSONArray("objects");
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "layer:" + i + " slot:" + j +
                                " objects count:" + objects.length());

                        // objects with a positive z-index are added after all the others
                        int[] invispos = new int[objects.length()];
                        int[] invispos2 = new int[objects.length()];
                        int invispoint = 0;

                        // Objects with a positive "zi" are only remembered in this pass and added
                        // after it. On the slot's relative layout they therefore draw above
                        // everything from this pass. A missing or "null" zi counts as 0.
                        for (int ll = 0; ll < objects.length(); ll++) {
                            int k = 0;


                            if (objects.getJSONObject(ll).getJSONObject("pos").has("zi") && objects.getJSONObject(ll).
                                    getJSONObject("pos").getString("zi").equals("null") == false) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos",
                                        "zi: " + objects.getJSONObject(ll).
                                                getJSONObject("pos").getString("zi"));

                                k = objects.getJSONObject(ll).
                                        getJSONObject("pos").getInt("zi");
                            }
                            if (k > 0) {
                                invispos[invispoint] = ll;
                                invispos2[invispoint] = k;
                                invispoint++;
                            } else {
                                object = objects.getJSONObject(ll);
                                switch (object.getString("type")) {


                                    case "textbox":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add text object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addTextobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "textarea":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textarea object i:" + j);
                                        addTextareaobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "textboxinput":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textboxinput object i:" + j);
                                        addTextboxinputobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "button":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add button object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addButtonobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "rectangle":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add rectangle object i:" + j);
                                        addRectangleobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "oval":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add oval object i:" + j);
                                        addOvalobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "image":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add image object i:" + j);
                                        addImageobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "beacon":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add image object i:" + j);
                                        addBeaconobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "video":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                        addVideoobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "qrcode":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                        addImageobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "table":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                        addTableobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "web":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                        addWebobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "clock":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add clock object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addClockobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "weather":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add weather object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addWeatherobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "slideshow":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add slideshow object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addSlideshowobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                        // Second pass: deferred positive-zi objects are added in the order they
                        // appear in the array, not sorted by their zi values.
                        for (int m = 0; m < invispoint; m++) {
                            object = objects.getJSONObject(invispos[m]);
                            switch (object.getString("type")) {


                                case "textbox":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add text object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addTextobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "textarea":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textarea object i:" + j);
                                    addTextareaobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "textboxinput":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textboxinput object i:" + j);
                                    addTextboxinputobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "button":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add button object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addButtonobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "rectangle":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add rectangle object i:" + j);
                                    addRectangleobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "oval":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add oval object i:" + j);
                                    addOvalobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "image":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add image object i:" + j);
                                    addImageobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "video":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                    addVideoobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "qrcode":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                    addImageobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "table":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                    addTableobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "web":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                    addWebobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "clock":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add clock object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addClockobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "weather":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add weather object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addWeatherobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "slideshow":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add slideshow object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addSlideshowobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // With all four parent alignments each layer covers the whole newsView. Layers
                    // are added in array order, so later layers draw over earlier ones.
                    RelativeLayout.LayoutParams paramsx= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    newsView.addView(layer_rl,paramsx);
                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz ADD LAYER SUCCESS");
                }
                catch (JSONException e){
                    // A JSONException anywhere in a layer ends loading. That layer is never added
                    // to newsView, because the add happens only at the end of its iteration.
                    // Layers already added stay, and later layers are skipped.
                    e.printStackTrace();
                    return;
                }
            }
        } else {
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "layers==null");
        }
    }

    /**
     Create a relative layout for a slot defined in the poster template.
     @param width relative width of slot (not used).
     @param height relative height of slot.
     @param orientation orientation of a slot
     @param objdata JSONObject containing the slot data.
     @return the newly created layout.
     */
    private RelativeLayout createLayout(float width, float height, int orientation, JSONObject objdata) {
        Eventlog.Logerror(4, "ui.Player Player_rsspos", "createLayout()");
        Eventlog.Logerror(4, "ui.Player Player_rsspos", "createLayout() orientation:" + orientation + " data");
        Eventlog.Logerror(4, "ui.Player Player_rsspos", objdata.toString());
        JSONObject addonobject = objdata;
        RelativeLayout layout = new RelativeLayout(mycontext);
        LinearLayout ll = new LinearLayout(mycontext);
        ll.setOrientation(orientation);
        layout.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        double scale = 1;

        int id;
        try {
            // scale is the slot's relative height divided by the item's getRh() and is passed to
            // the background and border setup. Example: height 50 with getRh() 100 gives 0.5.
            scale = (double) (height / ((PlayeritemPoster) item).getRh());
            // The slot id drops its first four characters and the rest is parsed as an integer n.
            // The outer layout gets 200000 + n and the inner linear layout gets 210000 + n.
            // addTextobject finds the inner one as 10000 + the outer id, and loadLayers finds
            // parents by 210000 + n, so these offsets must stay in step. Without an "id" key both
            // views keep their default id.
            id = Integer.parseInt(objdata.getString("id").substring(4, objdata.getString("id").length()));
            layout.setId(200000+id);
            ll.setId(210000+id);
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "layout.id:" + layout.getId());
            layout.setContentDescription(objdata.getString("id"));
            ll.setContentDescription("lin - " + objdata.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject border = null;
        try {
            if (addonobject.has("border")) border = addonobject.getJSONObject("border");
            if (objdata.has("bg"))
                setObjectBgValues(layout, objdata.getJSONObject("bg"), border, scale, 1.0, null, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return layout;
    }


    /**
     * Takes the JSONObject and adds a text object to the layout. The data is
     * read directly from the JSON and stored in the TextView
     * Position and dimensions are calculated with the reference dimensions of w and h
     */

    private void addTextobject(int i, JSONObject addonobject, RelativeLayout layout,int w, int h) {
        TextView o = (TextView) new TextView(mycontext);
        try {
            o.setContentDescription(addonobject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(isRelative(addonobject) == false){
            Eventlog.Logerror(4, "ui.Player Player_rsspos","absolute textview to relative layout");
            int zindex = 0;
            try {
                zindex = addonobject.getJSONObject("pos").getInt("zi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A negative zi inserts the view at index 0, so it draws beneath the slot's other
            // children. Otherwise it is appended on top. A missing zi is logged and counts as 0.
            if (zindex < 0)
                layout.addView(o, 0);
            else
                layout.addView(o);
        } else {
            Eventlog.Logerror(4, "ui.Player Player_rsspos","relative textview to linear layout");
            // 10000 + the slot layout id (200000 + n) equals the inner linear layout id 210000 + n
            // from createLayout. The layout must therefore come from createLayout, or findViewById
            // returns null.
            int llid = 10000+layout.getId();
            Eventlog.Logerror(4, "ui.Player Player_rsspos","linearlayoutid:" + llid);
            LinearLayout ll = (LinearLayout) layout.findViewById(llid);
            ll.addView(o);
        }
        setObjectValues(o, addonobject, w, h, null, null, null);
    }

    /**
     * Takes the JSONObject and adds a text input field to the layout. The data is
     * read directly from the JSON object to get content and location.
     */

    private void addTextboxinputobject(int i, JSONObject addonobject, RelativeLayout layout,int w, int h) {
        try {
            EditText o = new EditText(mycontext);
            // A missing "text" key throws inside this log line, so the input field is not added.
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "add edittext text:" + addonobject.getString("text") +
                    "data:" + addonobject.toString());
            o.setContentDescription("textboxinput");

            if(isRelative(addonobject) == false){
                Eventlog.Logerror(4, "ui.Player Player_rsspos","absolute edittext to relative layout");
                // Unlike addTextobject, a missing "zi" throws here and the input field is not
                // added at all.
                int zindex = addonobject.getJSONObject("pos").getInt("zi");
                if (zindex < 0)
                    layout.addView(o, 0);
                else
                    layout.addView(o);
            } else {
                Eventlog.Logerror(4, "ui.Player Player_rsspos","relative edittext to linear layout");
                int llid = 10000+layout.getId();
                Eventlog.Logerror(4, "ui.Player Player_rsspos","linearlayoutid:" + llid);
                LinearLayout ll = (LinearLayout) layout.findViewById(llid);
                ll.addView(o);
            }
            setObjectValues(o, addonobject, w, h, null, null, null);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextboxinputobject",  e.getMessage());
        }  catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextboxinputobject",  e.getMessage());
        }

    }

}
