package ee.melvenia.travelmm.ui;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import ee.melvenia.travelmm.lib.Eventlog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that turn JSON style settings (border, background, gradient, shadow, rotation) into
 * drawables and view properties. A border JSON needs top, right, bottom and left objects, each
 * with radius and thickness; the stroke color is read from top only.
 */
public class Player_rss_poster_base extends Player_screen
{

    /**
     * Every object type takes the same path. A missing side or key throws JSONException, which is
     * logged, and no background is set.
     */
    private void createBorder(View imgview, JSONObject jborders, String objecttype)
    {
        if (jborders != null)
        {
            RelativeLayout bglayout = new RelativeLayout(mycontext);
            RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            switch (objecttype)
            {
                case "textbox":
                case "image":
                case "video":
                default:
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.TRANSPARENT);
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    try
                    {
                        // setCornerRadii takes x/y pairs in the order top-left, top-right,
                        // bottom-right, bottom-left, so the top radius rounds the top-left corner,
                        // right the top-right, bottom the bottom-right and left the bottom-left.
                        float tradius=(float)jborders.getJSONObject("top").getDouble("radius");
                        float rradius=(float)jborders.getJSONObject("right").getDouble("radius");
                        float bradius=(float)jborders.getJSONObject("bottom").getDouble("radius");
                        float lradius=(float)jborders.getJSONObject("left").getDouble("radius");
                        gradientDrawable.setCornerRadii(new float[]{tradius, tradius, rradius, rradius, bradius, bradius, lradius, lradius});
                        int ldtickness=(int)jborders.getJSONObject("left").getDouble("thickness");
                        // rdtickness holds the top thickness and tdtickness the right one, which
                        // matches the left, top, right, bottom order of setLayerInset below.
                        int rdtickness=(int)jborders.getJSONObject("top").getDouble("thickness");
                        int tdtickness=(int)jborders.getJSONObject("right").getDouble("thickness");
                        int bdtickness=(int)jborders.getJSONObject("bottom").getDouble("thickness");
                        // One stroke width is used for all sides: the largest thickness. With
                        // left=2, top=0, right=2, bottom=0, max is 2 and the insets are (0, -2, 0,
                        // -2), so only the left and right strokes stay visible.
                        int max=Math.max(Math.max(Math.max(ldtickness, rdtickness), tdtickness), bdtickness);
                        gradientDrawable.setStroke(max, Color.parseColor(convColor(jborders.getJSONObject("top").getString("color"))));
                        LayerDrawable inset = new LayerDrawable(new Drawable[] { gradientDrawable });

                        // sides without thickness are pushed out of view
                        inset.setLayerInset(0, ldtickness>0?0:-max, rdtickness>0?0:-max, tdtickness>0?0:-max, bdtickness>0?0:-max);
                        bglayout.setBackground(inset);
                    }
                    catch(JSONException e)
                    {
                        Eventlog.Logerror(0,"ui.Player Player_rsspos", "createBorder()", e.getMessage());
                    }
                    break;
            }
        }
    }
    /**
     * Like createBorder, but fills with bgcol and scales thicknesses. Returns null when nothing
     * would be drawn, either because every scaled thickness is below 1 or because a key is
     * missing. Only JSONException is caught, so an exception from parsing the color passes to the
     * caller. A non-null gradientDrawable passed in is changed in place.
     */
    private Drawable createBorder2(GradientDrawable gradientDrawable, JSONObject jborders, double xmultiplier, double ymultiplier, int bgcolor)
    {
        LayerDrawable inset;
        int max=0;
        inset=null;
        if (jborders != null)
        {
            if (gradientDrawable==null)
            {
                gradientDrawable = new GradientDrawable();
            }
            gradientDrawable.setColor(bgcolor);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            try
            {
                float tradius=(float)jborders.getJSONObject("top").getDouble("radius");
                float rradius=(float)jborders.getJSONObject("right").getDouble("radius");
                float bradius=(float)jborders.getJSONObject("bottom").getDouble("radius");
                float lradius=(float)jborders.getJSONObject("left").getDouble("radius");
                gradientDrawable.setCornerRadii(new float[]{tradius, tradius, rradius, rradius, bradius, bradius, lradius, lradius});
                // Left and right scale by xmultiplier, top and bottom by ymultiplier, and the int
                // cast truncates. A thickness of 1.5 at 1.5 gives 2, while 0.4 at 2.0 gives 0,
                // which pushes that side out of view.
                int ldtickness=(int)(jborders.getJSONObject("left").getDouble("thickness")*xmultiplier);
                int rdtickness=(int)(jborders.getJSONObject("top").getDouble("thickness")*ymultiplier);
                int tdtickness=(int)(jborders.getJSONObject("right").getDouble("thickness")*xmultiplier);
                int bdtickness=(int)(jborders.getJSONObject("bottom").getDouble("thickness")*ymultiplier);
                max=Math.max(Math.max(Math.max(ldtickness, rdtickness), tdtickness), bdtickness);
                String strcolor=jborders.getJSONObject("top").getString("color");
                // An 8-character color string is padded to 9 characters before convColor.
                if (strcolor.length()==8)strcolor=strcolor+"0";
                Eventlog.Logerror(4, "ui.Player Player_rsspos"," colstr:"+strcolor);
                String convstrcolor=convColor(strcolor);
                Eventlog.Logerror(4, "ui.Player Player_rsspos"," convcolstr:"+convstrcolor);
                gradientDrawable.setStroke(max, Color.parseColor(convstrcolor));
                inset = new LayerDrawable(new Drawable[] { gradientDrawable });

                // sides without thickness are pushed out of view
                inset.setLayerInset(0, ldtickness>0?0:-max, rdtickness>0?0:-max, tdtickness>0?0:-max, bdtickness>0?0:-max);
            }
            catch(JSONException e)
            {
                Eventlog.Logerror(0,"ui.Player Player_rsspos", "createBorder2()", e.getMessage());
            }
        }
        // A null return tells the caller to skip the border.
        return (max>0)?inset:null;
    }
    /**
     * Layer 0 fills the whole bounds with colora. Layer 1 is colorb inset by the given amounts, so
     * colora shows as edges of those widths. Insets 2, 0, 2, 0 give 2-pixel colora bars on the
     * left and right only.
     */
    protected LayerDrawable getBorders(int colorb,int colora,int leff,int top,int right,int bottom){
        Drawable[] layers = new Drawable[2];

        ColorDrawable SectionA = new ColorDrawable(colora);
        layers[0] = SectionA;

        ColorDrawable SectionB = new ColorDrawable(colorb);
        layers[1] = SectionB;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, leff, top, right, bottom);
        return layerDrawable;
    }

    /**
     * Applies rotate in degrees, and only when the key is present.
     */
    private void setObjectTransformValues(View view1, JSONObject object_coords)
    {
        Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectTransformValues()"+view1.getContentDescription()+view1.getLayerType());
        if (object_coords.has("rotate"))
        {
            try
            {
                float ang=(float)object_coords.getDouble("rotate");
                view1.setRotation(ang);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A value that cannot be read as a number resets the rotation to 0.
                view1.setRotation(0);
            }
        }
    }

    /**
     * Sets view1's background, then the border, then the shadow. bgcol starts at 0 (transparent)
     * and stays 0 unless a plain color is parsed. It is also the fill of the border drawable, so a
     * border over a gradient is drawn with a transparent fill.
     */
    private void setObjectBgValues(View view1, JSONObject object_style, JSONObject jsonobbordline, double xmultiplier, double ymultiplier, View vshadow, View logoview, View contview)
    {
        int bgcol;
        Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues()"+view1.getContentDescription()+view1.getLayerType());
        bgcol=0;
        // A gradient takes precedence, and color is ignored when both keys are present.
        if (object_style.has("gradient"))
        {
            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() has gradient");
            try
            {
                GradientDrawable.Orientation goi;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() gradient data:"+object_style.getJSONObject("gradient").toString());
                // Only linear gradients are applied. Any other type leaves the background
                // unchanged.
                if(object_style.getJSONObject("gradient").getString("type").equals("linear"))
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() has LINEAR gradient");
                    JSONObject gradient_direction=object_style.getJSONObject("gradient").getJSONObject("direction");
                    goi=GradientDrawable.Orientation.LEFT_RIGHT;
                    // Directions are tested in the order top, right, bottom, left, and the first
                    // true one picks the base orientation. Reading a direction key that is missing
                    // throws JSONException, and the whole gradient is skipped.
                    if(gradient_direction.getBoolean("top"))
                    {
                        goi=GradientDrawable.Orientation.BOTTOM_TOP;
                        if(gradient_direction.getBoolean("left"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top left");
                            goi=GradientDrawable.Orientation.BR_TL;
                        }
                        else
                        if(gradient_direction.getBoolean("right"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top right");
                            goi=GradientDrawable.Orientation.BL_TR;
                        }
                    }
                    else
                    if(gradient_direction.getBoolean("right"))
                    {
                        goi=GradientDrawable.Orientation.LEFT_RIGHT;
                        if(gradient_direction.getBoolean("top"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top right");
                            goi=GradientDrawable.Orientation.TR_BL;
                        }
                        else
                        if(gradient_direction.getBoolean("bottom"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom right 1");
                            goi=GradientDrawable.Orientation.TL_BR;

                        }
                    }
                    else
                    if(gradient_direction.getBoolean("bottom"))
                    {
                        goi=GradientDrawable.Orientation.TOP_BOTTOM;
                        if(gradient_direction.getBoolean("left"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom left 1");
                            goi=GradientDrawable.Orientation.TR_BL;
                        }
                        else
                        if(gradient_direction.getBoolean("right"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom right 2");
                            goi=GradientDrawable.Orientation.TL_BR;
                        }
                   }
                    else
                    if(gradient_direction.getBoolean("left"))
                    {
                        goi=GradientDrawable.Orientation.RIGHT_LEFT;
                        if(gradient_direction.getBoolean("top"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top left");
                            goi=GradientDrawable.Orientation.BR_TL;
                        }
                        else
                        if(gradient_direction.getBoolean("bottom"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom left 2");
                            goi=GradientDrawable.Orientation.TR_BL;
                        }
                    }
                    try
                    {
                        // Both color and secondcolor are required. A failure here is logged and
                        // the background stays as it was.
                        GradientDrawable gd = new GradientDrawable(goi,new int[]{Color.parseColor(convColor(object_style.getJSONObject("gradient").getString("color"))), Color.parseColor(convColor(object_style.getJSONObject("gradient").getString("secondcolor")))});
                        Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() SET gradient");
                        view1.setBackground(gd);
                    }
                    catch(Exception e)
                    {
                        Eventlog.Logerror(0, "ui.Player Player_rsspos", e.getMessage(), null, e, item.ItemID, 0);
                    }
                }
            } catch (JSONException e) {
                Eventlog.Logerror(0,"ui.Player Player_rsspos","setObjectBgValues()",e.getMessage());
            }
        }
        else
        if (object_style.has("color"))
        {
            String tmpcolor="";
            try
            {
                tmpcolor = object_style.getString("color");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "setObjectBgValues() color:" + tmpcolor);
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "setObjectBgValues() convColor:" + convColor(tmpcolor));
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "setObjectBgValues() Color:" + Color.parseColor(convColor(tmpcolor)));
                bgcol = Color.parseColor(convColor(tmpcolor));
                // These two view types never get a background color, but bgcol is still used as
                // the border fill below.
                if (!(view1 instanceof WebView) && !(view1 instanceof TextureView))
                {
                    view1.setBackgroundColor(bgcol);
                }
            }
            catch (JSONException e)
            {
                Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage());
                Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage(),item.ItemID,0);
            }
            catch(Exception e)
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "unknown color:"+tmpcolor);
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "convColor(color):"+convColor(tmpcolor));
                Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()", e.getMessage(), e, item.ItemID, 0);
            }
        }

        if (jsonobbordline != null)
        {
            GradientDrawable tmpborder=null;

            // This call only tests whether a border would be drawn. Because tmpborder is null,
            // each later call builds a new drawable for its own view.
            Drawable borderLayer = createBorder2(tmpborder, jsonobbordline, xmultiplier, ymultiplier, bgcol);
            if (borderLayer != null)
            {
                try
                {
                    int ldtickness = (int) (jsonobbordline.getJSONObject("left").getDouble("thickness") * xmultiplier);
                    int rdtickness = (int) (jsonobbordline.getJSONObject("top").getDouble("thickness") * ymultiplier);
                    int tdtickness = (int) (jsonobbordline.getJSONObject("right").getDouble("thickness") * xmultiplier);
                    int bdtickness = (int) (jsonobbordline.getJSONObject("bottom").getDouble("thickness") * ymultiplier);
                    // Without a logo view, the border goes on view1 itself. With a logo view it
                    // goes on contview, and when contview is also null no border is applied.
                    if (logoview == null)
                    {
                        view1.setBackground(createBorder2(tmpborder, jsonobbordline, xmultiplier, ymultiplier, bgcol));
                        // Padding by each side's scaled thickness keeps the content inside the
                        // stroke.
                        view1.setPadding(ldtickness, rdtickness, tdtickness, bdtickness);
                    }
                    else
                    if (contview!=null)
                    {
                        contview.setBackground(createBorder2(tmpborder, jsonobbordline, xmultiplier, ymultiplier, bgcol));
                        RelativeLayout.LayoutParams relativeParams=new RelativeLayout.LayoutParams(contview.getLayoutParams());
                        relativeParams.leftMargin=ldtickness;
                        relativeParams.rightMargin=tdtickness;
                        relativeParams.topMargin=rdtickness;
                        relativeParams.bottomMargin=bdtickness;
                        // The margins are built from contview's layout params but set on view1.
                        view1.setLayoutParams(relativeParams);
                    }
                }
                catch (JSONException e)
                {
                    Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage());
                }
            }
        }

        if (object_style.has("shadow"))
        {
            if (vshadow!=null)
            {
                try
                {
                    JSONObject shadow = object_style.getJSONObject("shadow");
                    // setElevation exists only from API 21, so older devices get no shadow.
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        // The elevation is the larger of the x and y offsets. It is set on view1,
                        // and vshadow only gates whether a shadow is applied.
                        view1.setElevation(Math.max((float) shadow.getDouble("x"), (float) shadow.getDouble("y")));
                    }
                }
                catch (JSONException e)
                {
                    Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage());
                }
            }
        }
    }
}
