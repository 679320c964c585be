package ee.melvenia.travelmm.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.lib.Weather;
import ee.melvenia.travelmm.obj.WSHttpParam;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilgfx;
import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.WSVideoplayerscale;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player_rss_poster_base extends Player_screen {
    private int lastscrolled = 0;
    private ArrayList<Weatherdata> weatherdata = new ArrayList<>();
    private AppState ap;
    private String Hostdownload;
    private class Weatherdata {
        public Weatherdata(String id, Weather weather) {
            this.id = id;
            this.weather = weather;
        }
        private String id;
        private Weather weather;
    }

    // Applies the JSON description of a poster object to its view: position, size, margins,
    // padding, effects, touch handling, background, transform and the per-type content.
    @SuppressLint("ClickableViewAccessibility")
    private void setObjectValues(Object o, JSONObject itemdata, int lwidth, int lheight, View bg, View pobjcont, View pobjcontchild) {
        RelativeLayout.LayoutParams lparams_rel;
        LinearLayout.LayoutParams lparams_lin;
        double ow=1;
        JSONObject jdim = null;
        String type = null;
        try {
            // only the height ratio is kept; it scales the horizontal margins, padding and fonts
            ow = this.width / ((PlayeritemPoster)item).getRw();
            ow = this.height / ((PlayeritemPoster)item).getRh();
            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "setObjectValues");
            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "parent dimensions: "+lwidth+" x "+lheight);
            type = itemdata.getString("type");
            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "set POBJECT Values type:"+type);
            if(itemdata.has("text")) Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC text:" + itemdata.getString("text"));
            if(itemdata.has("touchevent")){
                final String link=itemdata.getJSONObject("touchevent").getString("link").toString();
                final JSONObject touchevent=itemdata.getJSONObject("touchevent");
                final int languageid = itemdata.getJSONObject("touchevent").has("id") ? itemdata.getJSONObject("touchevent").getInt("id") : this.ap.currentlanguageid;
                final boolean manuallanguage= itemdata.getJSONObject("touchevent").has("id");
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "set touchevent link: "+link+" id:"+languageid);
                if(link.length()>0) {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "touchevent link: "+link);
                    ((View) o).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Utilities.ServiceUnlock(event, 0, null, mycontext);
                            return false;
                        }
                    });
                    ((View) o).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View vv = v;
                            int[] vpos = new int[2];
                            v.getLocationOnScreen(vpos);
                            Utilities.ServiceUnlock(vpos, mycontext);
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "CLICK toucheventlink: " + link);
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "WSBLE touch event start ap.currentlanguageid:" + ap.currentlanguageid);
                            if (manuallanguage) ap.manuallanguage = true;

                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "SCR SAVE laststate:" + lastscrolled);
                            new Handler().post(new Runnable() {
                                public void run() {

                                    AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
                                    fadeIn.setDuration(1000);
                                    fadeIn.setStartOffset(0);
                                    fadeIn.setFillAfter(true);
                                    vv.startAnimation(fadeIn);
                                }
                            });
                            if (link.equals("close")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "close trigger event");
                                ap.currentlanguageid = languageid;
                                if(screeneventlistener!=null)screeneventlistener.onStop();
                            } else if (link.equals("submit")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "sumbit trigger event");

                            } else if (link.equals("takephoto")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "takephoto trigger event");
                                WSHttpRequest wshttprequest = new WSHttpRequest();
                                ArrayList<WSHttpParam> wshttpparams = new ArrayList<>();
                                ArrayList<WSHttpParam> wshttpparamsbody = new ArrayList<>();
                                JSONObject params=null;
                                JSONObject bodyparams=null;
                                try {
                                    if(touchevent.has("params"))params = touchevent.getJSONObject("params");
                                    if(touchevent.has("method")) wshttprequest.Method=touchevent.getString("method");
                                    if(touchevent.has("url")) wshttprequest.Url=touchevent.getString("url");
                                    if(touchevent.has("type")) wshttprequest.Type=touchevent.getString("type");
                                    if(touchevent.has("savepath")) wshttprequest.Savepath=touchevent.getString("savepath");
                                    if(touchevent.has("key")) wshttprequest.Key=touchevent.getString("key");
                                } catch (JSONException e) {
                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                } catch (Exception e) {
                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues 010", e.getMessage());
                                }

                                try {
                                    if (wshttprequest.Type!=null && wshttprequest.Type.equals("erpphotographersend")) {
                                        if(wshttprequest.Key!=null) {
                                            wshttprequest.Keyval = URLEncoder.encode(getSlotTextViewvalue((ViewGroup) vv.getParent(), wshttprequest.Key), "UTF-8");
                                            wshttpparams.add(new WSHttpParam("key", wshttprequest.Keyval));
                                        }
                                    }
                                    if(wshttprequest.Url != null) {

                                        if(wshttprequest.Type.equals("erpphotographersend")) {
                                           wshttprequest.Url +="/Handler.aspx?tegevus=fotoupload&param1=" + wshttprequest.Keyval + "&param2=" + wshttprequest.Savepath;
                                        }
                                        if(params!=null){
                                            for (Iterator<String> iterator = params.keys(); iterator.hasNext(); ) {
                                                String jkey = iterator.next();
                                                try {
                                                    String key = params.getString(jkey);
                                                    String rvalue = getSlotTextViewvalue((ViewGroup) vv.getParent(), key);
                                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "key:" + key + " rvalue:" + rvalue);
                                                    wshttpparams.add(new WSHttpParam(jkey, rvalue));
                                                } catch (JSONException e) {
                                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                                }
                                            }
                                        }

                                        try {
                                            if(touchevent.has("bodyparams"))bodyparams = new JSONObject(touchevent.getJSONObject("bodyparams").toString());
                                        } catch (JSONException e) {
                                            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                        }
                                        if(bodyparams!=null){
                                            for (Iterator<String> iterator = bodyparams.keys(); iterator.hasNext(); ) {
                                                String jkey = iterator.next();
                                                try {
                                                    String key = bodyparams.getString(jkey);
                                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "key:" + key);
                                                    if(key!=null && !key.equals("11111111-1111-1111-1111-111111111111")){
                                                        String rvalue = getSlotTextViewvalue((ViewGroup) vv.getParent(), key);
                                                    }
                                                    wshttpparamsbody.add(new WSHttpParam(jkey, key));
                                                } catch (JSONException e) {
                                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                                }
                                            }
                                        }
                                        wshttprequest.Queryparams = wshttpparams;
                                        wshttprequest.Bodyparams=wshttpparamsbody;
                                        takePhoto(wshttprequest);
                                    } else {
                                        Eventlog.Logerror( 0, "ui.Player Player_rsspos", "poster take photo", "no url");
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", "UnsupportedEncodingException:"+e.getMessage());
                                }
                            } else if (link.equals("keypress")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "keypress trigger event");
                                TextView t = (TextView) vv;
                                setKeypress(content, t.getText().toString());
                            } else if (link.startsWith("local")) {
                                    Intent intent = new Intent("COMMANDSERVICE_ITEMSTART");
                                    String key = link.split("key=")[1];
                                    intent.putExtra("Key", key);
                                    intent.putExtra("LanguageID", languageid);
                                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "key: "+key+" languageid: "+languageid);
                                    mycontext.sendBroadcast(intent);
                            }
                            else
                            {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HttpClient httpClient = new DefaultHttpClient();
                                        try {
                                            httpClient.execute(new HttpGet(link));
                                        } catch (IOException e) {
                                            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                        }
                                    }
                                });
                                thread.start();
                            }
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "WSBLE touch event end ap.currentlanguageid:"+ap.currentlanguageid);
                        }
                    });
                }
            }
            if(type=="textbox") Eventlog.Logerror( 4, "ui.Player Player_rsspos", itemdata.getString("text"));

            jdim = itemdata.getJSONObject("dim");
            JSONObject jpos = itemdata.getJSONObject("pos");
            double ox = 0;
            double oy=0;
            try {
                ox =(double) jpos.getDouble("x");
                oy = (double)jpos.getDouble("y");
            }catch (Exception e){
                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObjectValues "+e.getMessage());
            }

            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC lwidth:" + lwidth + " lheight:" + lheight);
            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC type:" + type + " ox:" + ox + " oy:" + oy);
            final double dox = (ox != -1 && ox!=-111111 && ox != 0) ? ((lwidth * ox / 100)) : 0;
            final double doy = (oy != -1 && oy!=-111111 && oy != 0) ? ((lheight *  oy / 100)) : 0;
            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC dox:" + dox +" doy:" + doy);

            final JSONObject jpadding = jdim.getJSONObject("padding");
            final JSONObject jmargin = jdim.getJSONObject("margin");
            if (isRelative(itemdata)){
            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC LINEAR");
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "LINEAR");
                int objwidth=-2;
                int objheight=-2;
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "linear layout,  start type:"+type+" objwidth:"+objwidth+" objheight:"+objheight);
                if (jdim.has("width")) {
                    if (jdim.getDouble("width")!=0 && jdim.getDouble("width")!=100){
                        objwidth = (int) ((double) lwidth * jdim.getDouble("width") / 100.00);
            }
                    else if (jdim.getDouble("width")==100){
                        objwidth=LinearLayout.LayoutParams.MATCH_PARENT;
        }
                    else if (type.equals("textbox")){
                        objwidth=LinearLayout.LayoutParams.WRAP_CONTENT;
                    }

                }
                if (jdim.has("height")) {
                    if (jdim.getDouble("height")!=0 && jdim.getDouble("height")!=100){
                        objheight = (int) ((double) lheight * jdim.getDouble("height") / 100.00);
                    }
                    else if (jdim.getDouble("height")==100){
                        objheight=LinearLayout.LayoutParams.MATCH_PARENT;
                    }
                    else {
                        objheight=LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                }
                else if (type.equals("textbox") && type.equals("image")) {
                    objheight = (int) (objwidth/1.777f);
                }
                lparams_lin = new LinearLayout.LayoutParams(objwidth, objheight);
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "SET POBJECT PARAMS objwidth: "+objwidth+" objheight: "+objheight);
                lparams_lin.leftMargin = (int) (dox + (double) jmargin.getInt("left") * ow);
                lparams_lin.topMargin = (int) (doy + (double) jmargin.getInt("top") * 1.0f);
                lparams_lin.bottomMargin = (int) ((double) jmargin.getInt("bottom") * 1.0f);
                lparams_lin.rightMargin = (int) ((double) jmargin.getInt("right") * ow);
                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObject margins: " + lparams_lin.leftMargin + ":" + lparams_lin.topMargin + ":" + lparams_lin.rightMargin + ":" + lparams_lin.bottomMargin);
                if (pobjcont!=null)
                    pobjcont.setLayoutParams(lparams_lin);
                else
                ((View) o).setLayoutParams(lparams_lin);
                if (o instanceof WSVideoplayer) ((WSVideoplayer)o).setRefDim(objwidth,objheight);

                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObject padding: " + (int) ((double) jpadding.getInt("left") * ow) + ":" + (int) ((double) jpadding.getInt("top") * 1.0f) + ":" + (int) ((double) jpadding.getInt("right") * ow) + ":" + (int) ((double) jpadding.getInt("bottom") * 1.0f));
                if (pobjcont!=null)
                    pobjcont.setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
                else
                    ((View)o).setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
            }
            else {
                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC RELATIVE");
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "RELATIVE");
                int objwidth = -2;
                int objheight = -2;
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "start type:" + type + " objwidth:" + objwidth + " objheight:" + objheight);
                if (jdim.has("width")) {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "width:"+jdim.getDouble("width"));
                    if (jdim.getDouble("width") != 0 && jdim.getDouble("width") != 100) {
                        objwidth = (int) ((double) lwidth * jdim.getDouble("width") / 100.00);
                    } else {
                        if (jdim.getDouble("width") == 100) {
                            objwidth = (int) ((double) lwidth * jdim.getDouble("width") / 100.00);
                        }
                        else {
                            objwidth = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }
                    }

                }
                else {
                    if (!type.equals("textbox")) {
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "no width, WRAP");
                    }
                    objwidth = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                if (jdim.has("height")) {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "height:"+jdim.getDouble("height"));
                    if (jdim.getDouble("height") != 0 && jdim.getDouble("height") != 100) {
                        objheight = (int) ((double) lheight * jdim.getDouble("height") / 100.00);
                    } else {
                        if (jdim.getDouble("height") == 100) {
                            objheight = LinearLayout.LayoutParams.MATCH_PARENT;
                        }
                        else {
                            objheight = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }
                    }
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "set image MATCH_PARENT type:"+type+" objwidth:"+objwidth+" objheight:"+objheight);
                }
                else {
                    if (!type.equals("textbox")) {
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "no height, WRAP");
                    }
                    objheight = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                lparams_rel = new RelativeLayout.LayoutParams(objwidth, objheight);
                lparams_rel.leftMargin = (int) (dox + (double) jmargin.getInt("left") * ow);
                lparams_rel.topMargin = (int) (doy + (double) jmargin.getInt("top") * 1.0f);
                lparams_rel.bottomMargin = (int) ((double) jmargin.getInt("bottom") * 1.0f);
                lparams_rel.rightMargin = (int) ((double) jmargin.getInt("right") * ow);

                if(objheight==LinearLayout.LayoutParams.MATCH_PARENT && objwidth==LinearLayout.LayoutParams.MATCH_PARENT)
                {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "FULL MATCH PARENT");
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "relative layout,  type:"+type+" objwidth:"+objwidth+" objheight:"+objheight);

                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "CCC relative layout,  type:" + type + " objwidth:" + objwidth + " objheight:" + objheight);
                if (jpos.getBoolean("bottom")){ Eventlog.Logerror(4 , "ui.Player Player_rsspos", "textview align bottom"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);}
                if (jpos.getBoolean("top")){ Eventlog.Logerror(4 , "ui.Player Player_rsspos", "textview align top"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_TOP);}
                if (jpos.getBoolean("right")){ Eventlog.Logerror( 4, "ui.Player Player_rsspos", "textview align right"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);}
                if (jpos.getBoolean("left")){ Eventlog.Logerror( 4, "ui.Player Player_rsspos", "textview align left"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);}
                // no rule is added here; the lookups only fail when the keys are missing
                if (!jpos.getBoolean("left") && !jpos.getBoolean("right")) ;
                if (!jpos.getBoolean("top") && !jpos.getBoolean("bottom")) ;
                if (!jpos.getBoolean("left") && !jpos.getBoolean("right")) ;
                if (pobjcont==null)
                    ((View) o).setLayoutParams(lparams_rel);
                else
                    pobjcont.setLayoutParams(lparams_rel);
                if (o instanceof WSVideoplayer) ((WSVideoplayer)o).setRefDim(objwidth,objheight);

                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObject padding: " + (int) ((double) jpadding.getInt("left") * ow) + ":" + (int) ((double) jpadding.getInt("top") * 1.0f) + ":" + (int) ((double) jpadding.getInt("right") * ow) + ":" + (int) ((double) jpadding.getInt("bottom") * 1.0f));
                if (pobjcont!=null)
                    pobjcont.setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
                else
                    ((View)o).setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
            }

            float alpha=-1;
            if(itemdata.has("effects")) {
                if(itemdata.getJSONObject("effects").has("opacity")){
                    alpha = (float)itemdata.getJSONObject("effects").getDouble("opacity");
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos"," type:" + type +" opacity:" + itemdata.getJSONObject("effects").getString("opacity") +" alpha:" + alpha);
                    ((View)o).setAlpha(alpha);
                    if(type.equals("video"))
                    {
                        ((WSVideoplayer)o).setAlpha((float)1.0);
                    }
               }
                try {
                    if (itemdata.getJSONObject("effects").has("grayscale") && itemdata.getJSONObject("effects").getBoolean("grayscale")) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                        if (type.equals("image")) {
                            ((ImageView) o).setColorFilter(cf);
                            ((ImageView) o).setImageAlpha(128);   // 128 = 0.5
                        }
                    }
                }catch (JSONException e){
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                }

            }
        } catch (JSONException e) {
            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
        }
        try {
            JSONObject jborder = itemdata.has("border") ? itemdata.getJSONObject("border") : null;
            if(itemdata.has("bg")){
                setObjectBgValues((View)o,itemdata.getJSONObject("bg"),jborder,ow,1.0,bg,pobjcont,pobjcontchild);
            }
        } catch (JSONException e) {
            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
        }
        try {
            if(itemdata.has("transform")){
                JSONObject jtransform = itemdata.getJSONObject("transform");
                if(pobjcont==null)  setObjectTransformValues((View)o,jtransform);
                else
                setObjectTransformValues(pobjcont,jtransform);
            }
        } catch (JSONException e) {
            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
        }
        switch (type) {
            case "video":
                try {
                    String datavalue = ((PlayeritemPoster) item).getDataitemvalue(itemdata.getString("datafield"));
                    File file = new File(picture_path,datavalue == null ? itemdata.getString("filename") : datavalue);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", " check video file:" + file.getName());

                    if (file.length() > 0 && file.exists()){
                        try {
                            ((WSVideoplayer) o).setWSVideoplayerEventListener(new WSVideoplayer.WSVideoplayerEventListener() {
                                @Override
                                public void onPrepared() {

                                }

                                @Override
                                public void onError() {
                                    if (item != null)
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onError", null, item.ItemID, item.ItemchildID);
                                    else
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onError", null);
                                }

                                @Override
                                public void onPrepError() {
                                    if (item != null)
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onPrepError", null, item.ItemID, item.ItemchildID);
                                    else
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onPrepError", null);
                                }

                                @Override
                                public void onCalcwalllooptime(WSVideoplayer.Loopcalc loopcalc)  {
                                }

                                @Override
                                public void onLoop() {
                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onClosed() {

                                }
                            });
                            try {
                                ((WSVideoplayer) o).setLoop(true);
                                ((WSVideoplayer) o).Prepare(picture_path + "/" + file.getName());
                            } catch (SecurityException e) {
                                if (item != null)
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen Video setVideoPath", "", e, item.ItemID, item.ItemchildID);
                                else
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen Video setVideoPath", null, e, 0, 0);
                            }
                        }
                        catch (Exception e) {
                            Eventlog.Logerror( 1, "ui.Player Player_rsspos", "NewsScreen Video error:"+picture_path + "/" + file.getName(), e.getMessage());
                        }
                    }
                    else {
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "REQUEST DOWNLOAD check video file:" + file.getName());
                        Intent intent = new Intent(this.mycontext, DownloadService.class);
                        intent.putExtra("filename", file.getName());
                        intent.putExtra("downloadurl", Hostdownload+"/" + file.getName());
                        this.mycontext.startService(intent);
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
                }
                try {
                    if(itemdata.has("scale")) {
                        String scale = itemdata.getString("scale");
                        switch(scale){
                            case "topcrop": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.TOPCROP); break;
                            case "bottomcrop": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.BOTTOMCROP); break;
                            case "centercrop": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.CENTERCROP); break;
                            case "noscale": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.NOSCALE); break;
                            case "fitxy": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.FITXY); break;
                            default: ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.FITXY); break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
                }
                break;
            case "textbox":
                TextView mtv=(TextView)o;
                JSONObject jfont=null;
                try {
                    jfont = itemdata.getJSONObject("font");
                    String stext = ((PlayeritemPoster)item).getDataitemvalue(itemdata.getString("datafield"));
                    if (jfont.has("id")){


                        String imagepath =picture_path + "/" + jfont.get("id") + ".ttf";
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            try {
                                mtv.setTypeface(Typeface.createFromFile(image.getPath()));
                            } catch (Exception e) {
                                Eventlog.Logerror(0, "ui.Player Player_rsspos", "Typeface.createFromFile:"+imagepath, null, e,item.ItemID,item.ItemchildID);
                            }
                        } else {
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    String text = stext!=null ? stext : itemdata.getString("text");
                    if (itemdata.has("texts") && stext==null) {
                        JSONArray jtexts = itemdata.getJSONArray("texts");
                        int tl = jtexts.length();
                        for (int k = 0; k < tl; k++) {
                            if (jtexts.getJSONObject(k).getInt("id") == ap.currentlanguageid) {
                                text = jtexts.getJSONObject(k).getString("text");
                            }
                        }
                    }
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XFON XXX2 set stext:"+text);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "add scrolling to textbox");
                    ((TextView) o).setMovementMethod(new ScrollingMovementMethod());
                    ((TextView) o).setText(text);

                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    mtv.setTextSize((float) (0.75*(double) jfont.getDouble("size")*ow*(double)calcedscaleDP));

                    Eventlog.Logerror(4 , "ui.Player Player_rsspos",jfont.getJSONObject("align").toString(4));
                    int gravity = 0;
                    if(jfont.getJSONObject("align").getBoolean("right")) gravity |= Gravity.RIGHT;
                    if(jfont.getJSONObject("align").getBoolean("center")) gravity |= Gravity.CENTER_HORIZONTAL;
                    if(jfont.getJSONObject("align").getBoolean("left")) gravity |= Gravity.LEFT;
                    if(jfont.getJSONObject("align").getBoolean("top")) gravity |= Gravity.TOP;
                    if(jfont.getJSONObject("align").getBoolean("middle")) {
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos","set gravity middle");
                        gravity |= Gravity.CENTER_VERTICAL;
                    }
                    if(jfont.getJSONObject("align").getBoolean("bottom")) gravity |= Gravity.BOTTOM;
                    if(jfont.getJSONObject("align").getBoolean("center")) gravity |= Gravity.CENTER_HORIZONTAL;
                    mtv.setGravity(gravity);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + jfont.getString("color") + " convColor:" + convColor(jfont.getString("color")));
                    mtv.setTextColor(Color.parseColor(convColor(jfont.getString("color"))));

                    if (jfont.has("shadow")){
                        JSONObject jshadow = jfont.getJSONObject("shadow");
                        mtv.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }
                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }

                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues textbox", e.getMessage());
                }
                break;
            case "weather":
                try {
                    if (itemdata.has("weather")) {
                        JSONObject jweather = itemdata.getJSONObject("weather");
                        String id = null;
                        try {
                            id = itemdata.getString("id");
                        } catch (Exception e) {
                            Log.e("ui.Player Player_rsspos", "weather error:" + e.getMessage());
                            e.printStackTrace();
                        }
                        String weatherdatapath = "https://files.example/weather/" + id + ".xml";
                        if (weatherdatapath != null && weatherdatapath.length() > 0) {
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "weather file weatherdatapath:" + weatherdatapath);
                            File weatherdatafile = new File(weatherdatapath);
                            if (weatherdatafile.exists()) {
                                try {
                                    Weather weatherdata = new Weather(weatherdatafile.getName(), ap.currentlanguageid);
                                    this.weatherdata.add(new Weatherdata(id, weatherdata));
                                } catch (Exception e) {
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "load weather data:" + picture_path + "/" + weatherdatafile.getName(), e.getMessage());
                                }
                            } else {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "REQUEST DOWNLOAD check weather data file:" + weatherdatafile.getName());
                                Intent intent = new Intent(this.mycontext, DownloadService.class);
                                intent.putExtra("filename", weatherdatafile.getName());
                                intent.putExtra("downloadurl", Hostdownload + "/" + weatherdatafile.getName());
                                this.mycontext.startService(intent);
                            }
                        }
                        if (jweather.getString("type").equals("weathercode")) {
                            String size = "PNGs_256x256";
                            if (jweather.getInt("style") != 1) {
                                size = "PNGs_512x512";
                            }
                            Bitmap image = Utilities.getAssetImage("weather/" + jweather.getInt("style") + "/" + size + "/day/296.png");
                            if (image != null) {
                                ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_CENTER);
                                double asc = ((double) image.getWidth() / (double) image.getHeight());
                                int width = jdim.has("width") ? jdim.getInt("width") : 0;
                                int height = jdim.has("height") ? jdim.getInt("height") : 0;
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "iweather mage asc:" + asc + " " + image.getWidth() + "x" + image.getHeight() + " -> " + width + "x" + height);
                                if (height <= 0) {
                                    ((View) o).getLayoutParams().height = (int) ((double) ((View) o).getLayoutParams().width / asc);
                                }
                                ((ImageView) o).setImageBitmap(image);
                            }
                        } else {
                            TextView v = (TextView) o;
                            JSONObject font = itemdata.getJSONObject("font");
                            if (font != null) {
                                if (font.has("id")) {
                                    String imagepath = picture_path + "/" + font.get("id") + ".ttf";
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON check font file path:" + imagepath);
                                    File image = new File(imagepath);
                                    if (image.exists()) {
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON check font file path:" + imagepath + " exists");
                                        v.setTypeface(Typeface.createFromFile(image.getPath()));
                                    } else {
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                                        Intent intent = new Intent(this.mycontext, DownloadService.class);
                                        intent.putExtra("filename", image.getName());
                                        intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                                        intent.putExtra("noresume", true);
                                        this.mycontext.startService(intent);
                                    }
                                }
                                float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                                float calcedscaleDP = 1 / (scaleDP);
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "FONTSIZE: DP:" + scaleDP + " calcedDP:" + calcedscaleDP);
                                v.setText(null);
                                v.setTextSize((float) (0.75 * (double) font.getDouble("size") * ow * (double) calcedscaleDP));

                                if (font.getJSONObject("align").getBoolean("right")) v.setGravity(Gravity.RIGHT);
                                if (font.getJSONObject("align").getBoolean("center"))
                                    v.setGravity(Gravity.CENTER_HORIZONTAL);
                                if (font.getJSONObject("align").getBoolean("left")) v.setGravity(Gravity.LEFT);

                                if (font.getJSONObject("align").getBoolean("top")) v.setGravity(Gravity.TOP);
                                if (font.getJSONObject("align").getBoolean("middle"))
                                    v.setGravity(Gravity.CENTER_VERTICAL);
                                if (font.getJSONObject("align").getBoolean("bottom"))
                                    v.setGravity(Gravity.BOTTOM);

                                if (font.getJSONObject("align").getBoolean("center") && font.getJSONObject("align").getBoolean("middle"))
                                    v.setGravity(Gravity.CENTER);

                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "type:" + type + " color:" + font.getString("color") + " convColor:" + convColor(font.getString("color")));
                                v.setTextColor(Color.parseColor(convColor(font.getString("color"))));


                                if (font.has("shadow")) {
                                    JSONObject jshadow = font.getJSONObject("shadow");
                                    v.setShadowLayer((float) jshadow.getDouble("blur"), (float) jshadow.getDouble("x"), (float) jshadow.getDouble("y"), Color.parseColor(convColor(jshadow.getString("color"))));
                                }

                                if (itemdata.getJSONObject("effects").has("blend")) {
                                    switch (itemdata.getJSONObject("effects").getString("blend")) {
                                        case "overlay":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);
                                            break;
                                        case "screen":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);
                                            break;
                                        case "darken":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);
                                            break;
                                        case "lighten":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);
                                            break;
                                        case "multiply":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    }catch (JSONException e) {
                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectValues weather JSONException", e.getMessage());
                    }catch (Exception e) {
                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectValues weather", e.getMessage());
                    }
                    break;
            case "image":
            case "qrcode":
            case "beacon":
                try {
                    String datavalue = ((PlayeritemPoster)item).getDataitemvalue(itemdata.getString("datafield"));
                    String imagename = ((PlayeritemPoster)item).getRssfilename(datavalue);
                    String imagepath =picture_path +
                            "/" + (imagename!=null ? imagename :  (itemdata.has("filename") ? itemdata.getString("filename") : null));
                    if (imagepath != null && imagepath.length() > 0) {
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "image file path  imagepath:" + imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            try {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "NewsScreen width:" + this.width);
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "NewsScreen image width:" + lwidth);
                                Bitmap messageimage = Utilgfx.decodeSampledBitmapFromFile(picture_path + "/" + image.getName(), lwidth);
                                if (messageimage == null) {
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen()", picture_path + "/" + image.getName() + " messagebitmap==null");
                                } else {
                                    if (itemdata.has("scale")) {
                                        switch (itemdata.getString("scale")) {
                                            case "topcrop":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                break;
                                            case "centercrop":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                break;
                                            case "bottomcrop":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                break;
                                            case "fitxy":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_XY);
                                                break;
                                            default:
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_XY);
                                                break;
                                        }
                                    } else {
                                        ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_XY);
                                    }
                                    double asc = ((double) messageimage.getWidth() / (double) messageimage.getHeight());
                                    int width = jdim.has("width") ? jdim.getInt("width") : 0;
                                    int height = jdim.has("height") ? jdim.getInt("height") : 0;
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "image asc:" + asc + " " + messageimage.getWidth() + "x" + messageimage.getHeight() + " -> " + width + "x" + height);
                                    if (height <= 0) {
                                        ((View) o).getLayoutParams().height = (int) ((double) ((View) o).getLayoutParams().width / asc);
                                    }
                                    ((ImageView) o).setImageBitmap(messageimage);
                                }
                            } catch (Exception e) {
                                Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen Utilgfx.decodeSampledBitmapFromFile:" + picture_path + "/" + image.getName(), e.getMessage());
                            }
                        } else {
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "REQUEST DOWNLOAD check image file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            if (imagename != null) intent.putExtra("downloadurl", datavalue);
                            else
                                intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            this.mycontext.startService(intent);
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues image", e.getMessage());
                }
                break;
            case "textboxinput":
                EditText et = (EditText)o;
                JSONObject font=null;
                try {
                    font = itemdata.getJSONObject("font");
                    String datavalue = ((PlayeritemPoster) item).getDataitemvalue(itemdata.getString("datafield"));
                    if (font.has("id")){
                        String imagepath =picture_path + "/" + font.get("id") + ".ttf";
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            et.setTypeface(Typeface.createFromFile(image.getPath()));
                        } else {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    String text = datavalue==null ? itemdata.getString("text"):datavalue;
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XFON set text:"+text);
                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    et.setText(text);
                    et.setTextSize((float) ((double) font.getDouble("size") * ow * ((double) calcedscaleDP)));

                    if(font.getJSONObject("align").getBoolean("right"))  et.setGravity(Gravity.RIGHT);
                    if(font.getJSONObject("align").getBoolean("center")) et.setGravity(Gravity.CENTER_HORIZONTAL);
                    if(font.getJSONObject("align").getBoolean("left")) et.setGravity(Gravity.LEFT);

                    if(font.getJSONObject("align").getBoolean("top")) et.setGravity(Gravity.TOP);
                    if(font.getJSONObject("align").getBoolean("middle")) et.setGravity(Gravity.CENTER_VERTICAL);
                    if(font.getJSONObject("align").getBoolean("bottom")) et.setGravity(Gravity.BOTTOM);

                    if(font.getJSONObject("align").getBoolean("center") && font.getJSONObject("align").getBoolean("middle"))
                        et.setGravity(Gravity.CENTER);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues textinput", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + font.getString("color") + " convColor:" + convColor(font.getString("color")));
                    et.setTextColor(Color.parseColor(convColor(font.getString("color"))));

                    if (font.has("shadow")){
                        JSONObject jshadow = font.getJSONObject("shadow");
                        et.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }
                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues textinput", e.getMessage());
                }
                break;
            case "slideshow":
                break;
            case "button":
                TextView bt = (TextView)o;
                JSONObject bfont=null;
                try {
                    bfont = itemdata.getJSONObject("font");
                    String datavalue = ((PlayeritemPoster) item).getDataitemvalue(itemdata.getString("datafield"));
                    if (bfont.has("id")){
                        String imagepath =picture_path + "/" + bfont.get("id") + ".ttf";
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            bt.setTypeface(Typeface.createFromFile(image.getPath()));
                        } else {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    String text = datavalue==null ? itemdata.getString("text"):datavalue;
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: stext: "+text);
                        if (itemdata.has("texts") && datavalue==null) {
                            JSONArray jtexts = itemdata.getJSONArray("texts");
                            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: ap.currentlanguageid: "+ap.currentlanguageid);

                            int tl=jtexts.length();
                            for(int k=0;k<tl;k++){
                                if(jtexts.getJSONObject(k).getInt("id")==ap.currentlanguageid){
                                    text = jtexts.getJSONObject(k).getString("text");
                                }
                            }
                        }
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XFON XXX2 set text:"+text);
                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    bt.setText(text);
                    bt.setTextSize((float) ((double) bfont.getDouble("size") * ow * ((double) calcedscaleDP)));

                    if(bfont.getJSONObject("align").getBoolean("right"))  bt.setGravity(Gravity.RIGHT);
                    if(bfont.getJSONObject("align").getBoolean("center")) bt.setGravity(Gravity.CENTER_HORIZONTAL);
                    if(bfont.getJSONObject("align").getBoolean("left")) bt.setGravity(Gravity.LEFT);

                    if(bfont.getJSONObject("align").getBoolean("top")) bt.setGravity(Gravity.TOP);
                    if(bfont.getJSONObject("align").getBoolean("middle")) bt.setGravity(Gravity.CENTER_VERTICAL);
                    if(bfont.getJSONObject("align").getBoolean("bottom")) bt.setGravity(Gravity.BOTTOM);

                    if(bfont.getJSONObject("align").getBoolean("center") && bfont.getJSONObject("align").getBoolean("middle"))
                        bt.setGravity(Gravity.CENTER);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues button", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + bfont.getString("color") + " convColor:" + convColor(bfont.getString("color")));
                    bt.setTextColor(Color.parseColor(convColor(bfont.getString("color"))));

                    if (bfont.has("shadow")){
                        JSONObject jshadow = bfont.getJSONObject("shadow");
                        bt.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }
                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues button", e.getMessage());
                }
                break;
            case "web":
                try{
                    String datavalue = ((PlayeritemPoster)item).getDataitemvalue(itemdata.getString("datafield"));
                    String url = datavalue!=null ? datavalue : itemdata.getString("text");
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: url: "+ url);
                    if(itemdata.has("texts") && datavalue==null){
                        JSONArray jtexts = itemdata.getJSONArray("texts");
                        int tl=jtexts.length();
                        Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: ap.currentlanguageid: "+ap.currentlanguageid+" tl:"+tl);
                        for(int k=0;k<tl;k++){
                            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "id:"+jtexts.getJSONObject(k).getInt("id")+" text:"+jtexts.getJSONObject(k).getString("text"));
                            if(jtexts.getJSONObject(k).getInt("id")==ap.currentlanguageid){
                                url = jtexts.getJSONObject(k).getString("text");
                            }
                        }
                    }
                    else Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: no texts"+ " dval:"+datavalue);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: final url: "+ url);

                    WebSettings webSettings = ((WebView)o).getSettings();

                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);

                    if (Build.VERSION.SDK_INT < 18) {
                        webSettings.setSavePassword(false);
                    }
                    webSettings.setSaveFormData(false);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAppCacheEnabled(false);
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webSettings.setAllowFileAccess(true);
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                    webSettings.setAllowFileAccessFromFileURLs(false);
                    webSettings.setAllowContentAccess(true);
                    webSettings.setBlockNetworkLoads(false);
                    webSettings.setBuiltInZoomControls(false);
                    ((WebView) o).setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Eventlog.Logerror(null, "ui.Player Player_rsspos", "webBrowser onPageFinished:" + url);
                            Eventlog.Logerror(null, "ui.Player Player_rsspos", "webBrowser dim w x h:" + view.getWidth() + "x" + view.getHeight());
                            PREPCOMPLETE = true;
                            if (screeneventlistener != null) screeneventlistener.onPrepared();
                        }

                        @TargetApi(23)
                        @Override
                        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "onReceivedError 1");
                            super.onReceivedError(view, req, rerr);
                            Uri REQUEST = req.getUrl();
                            handleError(view, rerr.getErrorCode(), rerr.getDescription().toString(), REQUEST);
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                            Eventlog.Logerror("ui.Player Player_rsspos", "onReceivedError 1");
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            Uri REQUEST = Uri.parse(failingUrl);
                            handleError(view, errorCode, description, REQUEST);
                        }

                        private void handleError(final WebView view, final int errorCode, final String description, Uri REQUEST) {
                            final String host = REQUEST.getHost(), scheme = REQUEST.getScheme();
                            String err = null;

                            Eventlog.Logerror("WEB", "errro:" + description);

                            if (errorCode == WebViewClient.ERROR_AUTHENTICATION)
                                err = "User authentication failed on server"; // -4
                            else if (errorCode == WebViewClient.ERROR_TIMEOUT)
                                err = "The server is taking too much time to communicate. Try again later."; // -8
                            else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS)
                                err = "Too many requests during this load"; // -15
                            else if (errorCode == WebViewClient.ERROR_UNKNOWN)
                                err = "Generic error"; // -1
                            else if (errorCode == WebViewClient.ERROR_BAD_URL)
                                err = "Check entered URL.."; // -12
                            else if (errorCode == WebViewClient.ERROR_CONNECT)
                                err = "Failed to connect to the server"; // -6
                            else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)
                                err = "Failed to perform SSL handshake"; // -11
                            else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                                err = "Server or proxy hostname lookup failed"; // -2
                            else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION)
                                err = "User authentication failed on proxy"; // -5
                            else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP)
                                err = "Too many redirects"; // -9
                            else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME)
                                err = "Unsupported authentication scheme (not basic or digest)"; // -3
                            else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME)
                                err = "unsupported scheme"; // -10
                            else if (errorCode == WebViewClient.ERROR_FILE)
                                err = "Generic file error"; // -13
                            else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
                                err = "File not found"; // -14
                            else if (errorCode == WebViewClient.ERROR_IO)
                                err = "The server failed to communicate. Try again later."; // -7

                            if (err != null) {
                                Eventlog.Logerror("WEB", "" + err);
                                Eventlog.Logerror(1, "ui.Player Player_rsspos", err, null);
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Eventlog.Logerror(null, "ui.Player Player_rsspos", "start load:" + url);
                            view.loadUrl(url);
                            return true;
                        }

                    });
                    ((WebView)o).setFocusable(false);
                    ((WebView)o).setClickable(false);
                    ((WebView)o).loadUrl(url);
                    ((WebView)o).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "poster setObjectValues web", e.getMessage());
                }
                break;
            case "clock":
                TextView tv=(TextView)o;
                JSONObject cfont=null;
                try {
                    cfont = itemdata.getJSONObject("font");
                    if(cfont.has("id")){
                        String imagepath=picture_path + "/" + cfont.get("id") + ".ttf";
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if(image.exists()){
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            tv.setTypeface(Typeface.createFromFile(image.getPath()));
                        }
                        else {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:"+image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename",image.getName());
                            intent.putExtra("downloadurl",Hostdownload+"/"+image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    tv.setText("");
                    tv.setTextSize((float) (0.75*(double) cfont.getDouble("size")*ow*(double)calcedscaleDP));

                    if(cfont.getJSONObject("align").getBoolean("right")) tv.setGravity(Gravity.RIGHT);
                    if(cfont.getJSONObject("align").getBoolean("center")) tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    if(cfont.getJSONObject("align").getBoolean("left")) tv.setGravity(Gravity.LEFT);

                    if(cfont.getJSONObject("align").getBoolean("top")) tv.setGravity(Gravity.TOP);
                    if(cfont.getJSONObject("align").getBoolean("middle")) tv.setGravity(Gravity.CENTER_VERTICAL);
                    if(cfont.getJSONObject("align").getBoolean("bottom")) tv.setGravity(Gravity.BOTTOM);

                    if(cfont.getJSONObject("align").getBoolean("center") && cfont.getJSONObject("align").getBoolean("middle"))
                        tv.setGravity(Gravity.CENTER);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues clock", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + cfont.getString("color") + " convColor:" + convColor(cfont.getString("color")));
                    tv.setTextColor(Color.parseColor(convColor(cfont.getString("color"))));
                    if (cfont.has("shadow")){
                        JSONObject jshadow = cfont.getJSONObject("shadow");
                        tv.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }

                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues clock", e.getMessage());
                }
                break;
            case "textarea":
                break;
        }
    }
}
