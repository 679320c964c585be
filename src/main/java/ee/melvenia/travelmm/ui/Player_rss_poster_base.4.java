package ee.melvenia.travelmm.ui;
import android.app.Activity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.lib.PlayeritemSlideshow;
import ee.melvenia.travelmm.yld.Itemtype;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class Player_rss_poster_base extends Player_screen {
	/**
	 * clockformats.get(i) is the format for clockviews.get(i). The timer reads both lists by the
	 * same index.
	 */
	private ArrayList<TextView> clockviews = new ArrayList<>();
	private ArrayList<String> clockformats = new ArrayList<>();
	private ArrayList<Player_screen> slideshows = new ArrayList<>();
	/**
	 * Created by the first clock object only, then shared by all of them.
	 */
	private Timer clocktimer = null;
	private ArrayList<WSVideoplayer> videos = new ArrayList<>();


	/**
	 * Row, column and data item index of a cell.
	 */
	private class CellAddress {
		private int r = 0;
		private int c = 0;
		private int i = 0;
		public CellAddress(int ar,int ac,int ai) {
			r = ar;
			c = ac;
			i = ai;
		}
		public int getR() {
			return r;
		}
		public int getC() {
			return c;
		}
		public int getI() {
			return i;
		}
	}

	private void addClockobject(int zi, final JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			final TextView tv = new TextView(mycontext);
			clockviews.add(tv);
			String format = obj.getString("text");
			clockformats.add(format);
			// one shared timer refreshes all clock views every second
			if(clocktimer==null) {
				clocktimer = new Timer("WS-poster-clock-" + ((this.item != null) ? Integer.valueOf(this.item.ItemID) : "splash:" + this.item.TypeID));
				// Fires immediately, then once every 1000 ms on the timer's own thread. Views are
				// therefore updated through runOnUiThread.
				clocktimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						try {
							// Views added after this point are picked up on the next tick.
							int count = clockviews.size();
							for(int i = 0;i < count;i++) {
								// A new formatter is built on each call, so no SimpleDateFormat
								// instance is shared between threads.
								final String s = new SimpleDateFormat(clockformats.get(i), Locale.getDefault()).format(new Date());
								// Final copy of the index for the UI runnable to capture.
								final int i2 = i;
								((Activity) mycontext).runOnUiThread((new Runnable() {
									public void run() {
										clockviews.get(i2).setText(s);
									}
								}));
							}
						} catch (Exception e) {
							// Caught so that an exception does not end the Timer thread and stop
							// all later ticks.
							Eventlog.Logerror(0, "ui.Player Player_rsspos", "addClockObject new timertask run()", e.getMessage(), e, Player_rss_poster_base.this.item.ItemID, 0);
						}
					}
				}, 0, 1000);
			}
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add clockview text");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute clockview to relative layout");
				// A negative zi inserts at index 0, so the view is drawn beneath the children
				// already present.
				if(obj.getJSONObject("pos").getInt("zi") < 0) {
					parent.addView(tv, 0);
				} else {
					parent.addView(tv);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative clockview to linear layout");
				// Relative objects go into the LinearLayout whose id is the parent id plus 10000.
				// If it is absent, the resulting exception is logged by the catch below.
				int layoutid = parent.getId() + 10000;
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "linearlayoutid:" + layoutid);
				LinearLayout lLay = parent.findViewById(layoutid);
				lLay.addView(tv);
			}
			setObjectValues(tv, obj, pw, ph, null, null, null);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "END clockview text");
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addClockobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addClockobject", e.getMessage());
		}
	}

	private void addWeatherobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			View v = null;
			if(obj.has("weather")) {
				JSONObject ojw = obj.getJSONObject("weather");
				if(ojw.has("type")) {
					// "weathercode" gets an image. Any other type gets text. With no type, nothing
					// is added.
					if(ojw.getString("type").equals("weathercode")) {
						v = new ImageView(mycontext);
					} else {
						v = new TextView(mycontext);
					}
				}
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "add weatherview text");
				if(v != null) {
					if(!isRelative(obj)) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute weatherview to relative layout");
						if(obj.getJSONObject("pos").getInt("zi") < 0) {
							parent.addView(v, 0);
						} else {
							parent.addView(v);
						}
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative clockview to linear layout");
						int layoutid = parent.getId() + 10000;
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "linearlayoutid:" + layoutid);
						LinearLayout lLay = parent.findViewById(layoutid);
						lLay.addView(v);
					}
					setObjectValues(v, obj, pw, ph, null, null, null);
				}
			} else {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWeatherobjectno weather data");
			}
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "addWeatherobject END weatherview text");
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWeatherobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWeatherobject", e.getMessage());
		}
	}

	private void addImageobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			final ImageView img = new ImageView(mycontext);
			RelativeLayout imgw = new RelativeLayout(mycontext);
			RelativeLayout parenta = new RelativeLayout(mycontext);
			// -1 is MATCH_PARENT. The outer wrapper is what gets positioned, and both wrappers are
			// passed on to setObjectValues.
			parenta.addView(imgw, new RelativeLayout.LayoutParams(-1, -1));
			imgw.addView(img, new RelativeLayout.LayoutParams(-1, -1));
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add imageview");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute imageview to relative layout");
				int zi2 = 0;
				// A zi that is missing or reads as "null" counts as 0, so the view is appended on
				// top.
				if(obj.getJSONObject("pos").has("zi") && !obj.getJSONObject("pos").getString("zi").equals("null")) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "zi: " + obj.getJSONObject("pos").getString("zi"));
					zi2 = obj.getJSONObject("pos").getInt("zi");
				} else {
					if(obj.getJSONObject("pos").has("zi")) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview has zi:" + obj.getJSONObject("pos").getString("zi"));
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview dont have zi");
					}
				}
				if(zi2 < 0) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview parent.addView(img, 0)");
					parent.addView(parenta, 0);
				} else {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview parent.addView(img)");
					parent.addView(parenta);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative imageview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(parenta);
			}
			setObjectValues(img, obj, pw, ph, null, parenta, imgw);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addImageobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addImageobject", e.getMessage());
		}
	}

	private void addBeaconobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			ImageView img = new ImageView(mycontext);
			RelativeLayout imgw = new RelativeLayout(mycontext);
			RelativeLayout parenta = new RelativeLayout(mycontext);
			imgw.addView(img);
			parenta.addView(imgw);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add beaconview");
			// The object's id is kept as the view tag.
			img.setTag(obj.get("id"));
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute beaconview to relative layout");
				int zi2 = 0;
				if(obj.getJSONObject("pos").has("zi") && !obj.getJSONObject("pos").getString("zi").equals("null")) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "zi: " + obj.getJSONObject("pos").getString("zi"));
					zi2 = obj.getJSONObject("pos").getInt("zi");
				} else {
					if(obj.getJSONObject("pos").has("zi")) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview has zi:" + obj.getJSONObject("pos").getString("zi"));
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview dont have zi");
					}
				}
				if(zi2 < 0) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview parent.addView(img, 0)");
					parent.addView(parenta, 0);
				} else {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview parent.addView(img)");
					parent.addView(parenta);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative beaconview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(parenta);
			}
			// INVISIBLE, not GONE, so the beacon keeps its space in the layout while hidden.
			img.setVisibility(View.INVISIBLE);
			setObjectValues(img, obj, pw, ph, null, parenta, imgw);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addBeaconobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addBeaconobject", e.getMessage());
		}
	}


	private void addSlideshowobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			PlayeritemSlideshow s = new PlayeritemSlideshow(null,null,null,0,0,0, Itemtype.SLIDESHOW,0,null, mycontext);
			// Frame aspect ratio. For example, 1920 / 1080 is about 1.78.
			float car = (pw/(float)ph);
			s.setframeAspectratio(car/1.0f);
			RelativeLayout slw = new RelativeLayout(mycontext);
			JSONObject sl = obj.getJSONObject("slideshow");
			String images = sl.getString("images");
			s.setDispmatch(sl.getBoolean("dispmatch")?1:0,0);
			// Inverted: crop true sets dontcrop to 0.
			s.setDontcrop(sl.getBoolean("crop")?0:1,0);
			s.setEffect(sl.getInt("effect"),0);
			s.setImageswithinfo(images,0);

			Player_slideshow p = new Player_slideshow(mycontext, s, pw, ph);
			slw.addView(p.screen,new RelativeLayout.LayoutParams(-1,-1));
			p.setLoop(true);
			p.Prepare();
			// Kept so the looping slideshow can be reached after it is added.
			this.slideshows.add(p);

			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add slideshowview");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute slideshowview to relative layout");
				int zi2 = 0;
				if(obj.getJSONObject("pos").has("zi") && !obj.getJSONObject("pos").getString("zi").equals("null")) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "zi: " + obj.getJSONObject("pos").getString("zi"));
					zi2 = obj.getJSONObject("pos").getInt("zi");
				} else {
					if(obj.getJSONObject("pos").has("zi")) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview has zi:" + obj.getJSONObject("pos").getString("zi"));
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview dont have zi");
					}
				}
				if(zi2 < 0) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview parent.addView(img, 0)");
					parent.addView(slw, 0);
				} else {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview parent.addView(img)");
					parent.addView(slw);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative slideshowview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(slw);
			}
			setObjectValues(slw, obj, pw, ph, null, null, null);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addSlideshowobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addSlideshowobject", e.getMessage());
		}
	}

	private void addVideoobject(int zi, final JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			// The item must be a PlayeritemPoster. Otherwise the cast fails and the catch logs it.
			PlayeritemPoster p = (PlayeritemPoster) this.item;
			String dataval = p.getDataitemvalue(obj.getString("datafield"));
			// The value bound to the data field wins. If there is none, the fixed filename is
			// used.
			if(dataval == null) {
				dataval = obj.getString("filename");
			}
			// The file name is resolved under picture_path.
			String url = (new File(this.picture_path,dataval)).getAbsolutePath();
			final WSVideoplayer video = new WSVideoplayer(this.mycontext, url, pw, ph, false, 0);
			RelativeLayout videov = new RelativeLayout(this.mycontext);
			RelativeLayout parenta = new RelativeLayout(this.mycontext);
			videov.addView(video);
			parenta.addView(videov,new RelativeLayout.LayoutParams(-1,-1));
			this.videos.add(video);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add videoview");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute videoview to relative layout");
				if(obj.getJSONObject("pos").getInt("zi") < 0) {
					parent.addView(parenta,0);
				} else {
					parent.addView(parenta);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative videoview to linear layout");
				int layoutid = parent.getId() + 10000;
				LinearLayout lLay = parent.findViewById(layoutid);
				lLay.addView(parenta);
			}
			setObjectValues(video, obj, pw, ph, null, parenta, videov);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
		}
	}

	private void addTableobject(int zi, final JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			GridLayout table = new GridLayout(this.mycontext);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "BBB addTableobject lheight:" + ph);
			double lw4 = pw;
			double cwi = obj.getJSONObject("dim").getDouble("width");
			// Dimensions are percentages of the parent. For example, pw 1920 with width 50 gives
			// 960.
			int lwidth = (int) (lw4 * cwi / 100.00D);
			double lh4 = ph;
			double chi = obj.getJSONObject("dim").getDouble("height");
			int lheight = (int) (lh4 * chi / 100.00D);
			int crowcount = obj.getJSONObject("table").getInt("rowcount");
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "BBB orig lheight:" + lheight + " crowcount:" + crowcount);
			// Per-row height comes from the template's row count and is then multiplied by the
			// number of data rows. For example, 600 px over 3 rows is 200, and 5 data items give
			// 1000. A rowcount of 0 throws, which the catch below logs.
			lheight = lheight / crowcount;
			lheight = lheight * ((PlayeritemPoster) this.item).getPosterdataCount();

			// With poster data, the grid gets one row per data item. With no data, lheight is 0
			// and the template row count is kept.
			if(((PlayeritemPoster) this.item).getPosterdataCount() > 0) {
				crowcount = ((PlayeritemPoster) this.item).getPosterdataCount();
			}
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "BBB after lheight:" + lheight + " datacount:" + ((PlayeritemPoster) this.item).getPosterdataCount());
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNN add tableview lwidth:" + lwidth + " lheight:" + lheight);
			int oldcellcopyi = 0;
			((PlayeritemPoster) this.item).setDatacurrentitem(0);
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute tableview to relative layout");
				if(obj.getJSONObject("pos").getInt("zi") < 0) {
					parent.addView(table,0);
				} else {
					parent.addView(table);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative tableview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(table);
			}
			int columncount = obj.getJSONObject("table").getInt("columncount");
			table.setColumnCount(columncount);
			table.setRowCount(crowcount);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNNNNNNN rowcount:" + crowcount + "  columncount:" + columncount);
			for(int r = 0; r < crowcount; r++) {
				float rh = lheight;
				// This equals rh / crowcount, which is the single row height again. For example,
				// 1000 over 5 rows is 200.
				int rhi = Math.round(100.0F / crowcount / 100.0F * rh);
				for(int c = 0; c < columncount; c++) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNNN r:" + r + " c:" + c);
					int rC = r;
					int cC = c;
					// a cell may take its template from another cell, with its own data item
					CellAddress cc = getCelldatademplatesource(r, c, obj);
					if(cc != null) {
						rC = cc.getR();
						cC = cc.getC();
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNNN cc.getI():" + cc.getI() + " rC:" + rC + " cC:" + cC + " oldcellcopyi:" + oldcellcopyi);
						oldcellcopyi = cc.getI();
						((PlayeritemPoster) this.item).setDatacurrentitem(cc.getI());
					} else {
						((PlayeritemPoster) this.item).setDatacurrentitem(0);
					}

					JSONObject cl = getCell(rC, cC, obj);
					float cw = lwidth;
					// Even share of the table width. For example, 960 over 4 columns is 240.
					int cwi2 = Math.round(100.0F / columncount / 100.0F * cw);
					// A missing cell ends the whole method. The remaining cells are not built and
					// setObjectValues is not called for the table, which stays attached.
					if(cl == null) {
						return;
					}
					if(cl.has("width")) {
						float nw = ((float) cl.getDouble("width"));
						// A width of 0 or 100 keeps the even share. Any other value is a
						// percentage of the table width, so 25 of 960 is 240.
						if(nw != 0.0F && nw != 100.0F) {
							Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz cw was:" + cwi2 + "nw:" + nw);
							cwi2 = Math.round(nw / 100.0F * cw);
						}
					}
					if(cl.has("height")) {
						float nh = ((float) cl.getDouble("height"));

						Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz rh was:" + rhi + "nh:" + nh);
						if(nh != 0.0F && nh != 100.0F) {
							// The percentage is of rh, the whole table height, not of one row. For
							// example, 20 of 1000 is 200.
							rhi = Math.round(nh / 100.0F * rh);
							Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz rh is:" + rhi);
						}
					}
					RelativeLayout cll = new RelativeLayout(this.mycontext);
					GridLayout.Spec cols = GridLayout.spec(c);
					GridLayout.Spec rows = GridLayout.spec(r);
					if(cl.has("colspan")) {
						int colspan = cl.getInt("colspan");
						cols = GridLayout.spec(c, colspan);
						// A span multiplies the pixel size, so 240 with colspan 2 gives 480.
						cwi2 *= colspan;
					}
					if(cl.has("rowspan")) {
						int rowspan = cl.getInt("rowspan");
						rows = GridLayout.spec(r, rowspan);
						rhi *= rowspan;
					}
					table.addView(cll, new GridLayout.LayoutParams(rows, cols));
					// These are the params passed to addView above, so the size is written into
					// them after the cell is attached.
					cll.getLayoutParams().width = cwi2;
					cll.getLayoutParams().height = rhi;
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz load cell [" + r + " x " + c + "] " + cwi2 + " x " + rhi);
					loadLayers(cll, cl.getJSONArray("layers"), cwi2, rhi);
				}
			}

			// The table is sized from the scaled lwidth and lheight, not pw and ph.
			setObjectValues(table, obj, lwidth, lheight, null, null, null);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTableobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTableobject", e.getMessage());
		}
	}


}
