package ee.melvenia.travelmm.ui;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player_rss_poster_base extends Player_screen {
    private AppState ap;



    private void addButtonobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            TextView tv = new TextView(mycontext);
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            trl.addView(trlo);
            trlo.addView(tv);
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "add button text:" + wo.getString("text") + "data:" + wo.toString());
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute button to relative layout");
                if (wo.getJSONObject("pos").getInt("zi") < 0) {
                    rl.addView(trl, 0);

                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative textview to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout)(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            setObjectValues(tv, wo, downpageid, downid, null, trl, trlo);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addButtonobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addButtonobject", e.getMessage());
        }
    }

    private void addTextareaobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            final RelativeLayout trlo = new RelativeLayout(mycontext);
            WebView tv = new WebView(mycontext);
            tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            tv.setWebViewClient(new WebViewClient()
            {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }



            });
            tv.setFocusable(false);
            tv.setClickable(false);
            WebSettings webSetting = tv.getSettings();
            webSetting.setSaveFormData(false);
            webSetting.setDomStorageEnabled(true);
            webSetting.setAppCacheEnabled(true);
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(false);
            webSetting.setLoadsImagesAutomatically(true);
            webSetting.setGeolocationEnabled(false);
            webSetting.setNeedInitialFocus(false);
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSetting.setMediaPlaybackRequiresUserGesture(false);
            webSetting.setDefaultTextEncodingName("utf-8");
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int[] loc=new int[2];
                    v.getLocationOnScreen(loc);
                    Utilities.ServiceUnlock(loc,mycontext);
                    Eventlog.Logerror(4,"ui.Player Player_rsspos","view clicked v id:"+v.getId());

                }
            });

            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trlo, 0);
                } else
                    rl.addView(trlo);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative textarea to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout)(LinearLayout) rl.findViewById(llid);
                ll.addView(trlo);
            }
            JSONObject jfont;
            jfont = wo.getJSONObject("font");
            // android size & editor size
            float sd = mycontext.getResources().getDisplayMetrics().density;
            float si = (float) 1 / sd;
            float sdif = width / ((PlayeritemPoster) item).getRw();
            double realfontsize = jfont.getDouble("size") * 0.75 * sdif * si;
            float weight = (float) jfont.getDouble("weight");


            String fontjson = "style=\"font-size:"+(int)realfontsize+"px;color:"+HexToRgba(jfont.getString("color"))+";font-family:"+jfont.getString("face")+";font-weight:"+weight+";\"";
            webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

            String fonturl="";
            if(jfont.has("id") && jfont.has("face"))
            {
                fonturl="<style>@font-face {\n" +
                        "  font-family: "+jfont.get("face")+";\n" +
                        "  src: url(https://fonts.example/fonts/"+jfont.get("id")+".ttf);\n" +
                        "}</style>";
            }
            StringBuilder sbWebData=new StringBuilder();
            sbWebData.append("<html><head><meta charset=\"utf-8\" /><link href=\"https://styles.example/css/cma/wseditorx.css\" rel=\"stylesheet\">");
            sbWebData.append(fonturl);
            sbWebData.append("</head><body><div class=\"viewerdiv\"><div class=\"textarea\" ");
            sbWebData.append(fontjson);
            sbWebData.append(">");
            boolean found=false;
            if(wo.has("texts"))
            {
                JSONArray textdata = wo.getJSONArray("texts");
                int tl=textdata.length();
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: ap.currentlanguageid: " + ap.currentlanguageid + " tl:" + tl);
                for (int j = 0; j < tl; j++) {
                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "id:" + textdata.getJSONObject(j).getInt("id") + " text:" + textdata.getJSONObject(j).getString("text"));
                    if (textdata.getJSONObject(j).getInt("id") == ap.currentlanguageid) {

                        String text;
                        try
                        {
                            text = textdata.getJSONObject(j).getString("text");
                        } catch (JSONException e) {
                            sbWebData.append("json error");
                            text = null;
                        } catch (Exception e) {
                            sbWebData.append("json error");
                            text = null;
                        }
                        try
                        {
                            if(text!=null)
                            {
                                sbWebData.append(URLDecoder.decode(textdata.getJSONObject(j).getString("text").toString(), "UTF-8"));
                            }
                            else
                            {
                                sbWebData.append("json error or no data");
                            }
                        } catch (UnsupportedEncodingException e)
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                            sbWebData.append("encoding error");
                        } catch (IllegalArgumentException e)
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                            sbWebData.append("encoding error");
                        }catch (Exception e)
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                            sbWebData.append("encoding error");
                        }

                        found=true;
                    }
                }
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: has no texts array");
            }

            if(!found)
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: not found from texts array");
                String text;
                try
                {
                    text = wo.getString("text");
                }
                catch (JSONException e) {
                    sbWebData.append("json error");
                    text = null;
                }
                catch (Exception e) {
                    sbWebData.append("json error");
                    text = null;
                }
                try
                {
                    if(text!=null)
                    {
                        sbWebData.append(URLDecoder.decode(text, "utf-8"));
                    }
                    else
                        sbWebData.append("json error or no data");
                }
                catch (UnsupportedEncodingException e)
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                    sbWebData.append("encoding error");
                }catch (IllegalArgumentException e)
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                    sbWebData.append("encoding error");
                }catch (Exception e)
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                    sbWebData.append("encoding error");
                }
            }


            sbWebData.append("</div></div></body></html>");
            Eventlog.Logerror(4,"ui.Player Player_rsspos","WCONTENT:"+sbWebData);
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: final url: " + sbWebData);
            tv.loadDataWithBaseURL(null,sbWebData.toString(), "text/html", "utf-8", null);
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            trlo.addView(tv);
            setObjectValues(tv, wo, downpageid, downid, null, trlo, null);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextareaobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextareaobject", e.getMessage());
        }
    }

    private void addWebobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            //like buttons
            WebView tv = new WebView(mycontext);
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            tv.setWebViewClient(new WebViewClient()
            {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Eventlog.Logerror(null,"ui.Player Player_rsspos","start load:"+url);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }


            });
            tv.setFocusable(false);
            tv.setClickable(false);
            WebSettings webSetting = tv.getSettings();
            webSetting.setSaveFormData(false);
            webSetting.setDomStorageEnabled(true);
            webSetting.setAppCacheEnabled(false);
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trl, 0);
                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative web to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout)(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            trl.addView(trlo);
            trlo.addView(tv);
            setObjectValues(tv, wo, downpageid, downid, null, trl, trlo);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWebobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWebobject", e.getMessage());
        }
    }

    private void addRectangleobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            RelativeLayout ml = new RelativeLayout(mycontext); //main layout
            trl.addView(trlo, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            trlo.addView(ml, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            ml.setBackgroundColor((Color.WHITE));
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trl, 0);
                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative rectangle to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout)(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            setObjectValues(ml, wo, downpageid, downid, null, trl, trlo);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addRectangleobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addRectangleobject", e.getMessage());
        }
    }

    private void addOvalobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            RelativeLayout ml = new RelativeLayout(mycontext); //main layout
            trl.addView(trlo, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            trlo.addView(ml, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trl, 0);
                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative rectangle to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout)(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            setObjectValues(ml, wo, downpageid, downid, null, trl, trlo);

        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addOvalobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addOvalobject", e.getMessage());
        }
    }


}
