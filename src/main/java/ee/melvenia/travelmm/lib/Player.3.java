package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.obj.Trigger;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds and keeps the play list for one slot from that slot's device group rows in the item
 * database.
 */
public class Player {

	private Context context;

	private int myslot;
	/**
	 * This is unboxed when items are loaded, so it must be set before DevicegroupItemsAdd runs.
	 */
	public Boolean Cachemode;
	public String Hostdownloadpath;	
	public String Localdownloadpath;
	private String Video_path;

	/**
	 * Reconciled in place on each load, so unchanged entries keep their state across loads.
	 */
	private final Playeritems playerItems = new Playeritems();

	private AppState ap;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");

	/**
	 * Passed only to weather items.
	 */
	private int LanguageID;
	/**
	 * Loads the device group rows of myslot in order and reconciles playerItems with them. j is
	 * the list index the next item goes to. Each row becomes an item and gets its attributes
	 * applied, and any entries left past the last index are removed at the end.
	 */
	private void DevicegroupItemsAdd() {
		try {

			int j = 0;
			ItemDbAdapter dbitem = new ItemDbAdapter(ap.getApplicationContext());
			dbitem.open();

			Cursor cursordgi = null;

			try {

				// get all devicegroup items
				cursordgi = dbitem.fetchDevicegroupitems(myslot);
				if (cursordgi != null)
					if (cursordgi.getCount() > 0)
						cursordgi.moveToFirst();

				int dgicount;
				int iDGI = 0;
				dgicount = cursordgi.getCount();
				Eventlog.Logerror(4, "Player", "MYSLOT:" + this.myslot + " dgi count:" + dgicount);

				// these values carry over from one item to the next
				GPSCoordinates coordinates = null;
				Workinghours workinghours = null;
				int urlbehaviour = 1;
				// This is never reset between rows, so each item receives the running total of the
				// itemattributeid values of every attribute read so far in this call. Example: ids
				// 10 and 4 on the first item and 7 on the second give 14, then 21.
				int itemattributesum = 0;
				int playorder = 1;
				while (iDGI < dgicount) {
					int devicegroupitemid = cursordgi.getInt(cursordgi.getColumnIndex("devicegroupitemid"));
					int itemid = cursordgi.getInt(cursordgi.getColumnIndex("itemid"));
					int parentitemid = cursordgi.getInt(cursordgi.getColumnIndex("parentitemid"));

					int checksum = cursordgi.getInt(cursordgi.getColumnIndex("checksum"));

					int kR = cursordgi.getInt(cursordgi.getColumnIndex("repeat"));
					int kRD = cursordgi.getInt(cursordgi.getColumnIndex("repeatmax"));
					int kRDD = cursordgi.getInt(cursordgi.getColumnIndex("repeatdelay"));

					int kWeight = cursordgi.getInt(cursordgi.getColumnIndex("weight"));

					// Each flag is true only when the column holds exactly 1. Any other value
					// reads as false.
					boolean dynamic = (1 == cursordgi.getInt(cursordgi.getColumnIndex("dynamic")));
					boolean fullscreen = (1 == cursordgi.getInt(cursordgi.getColumnIndex("fullscreen")));
					boolean filler = (1 == cursordgi.getInt(cursordgi.getColumnIndex("filler")));
					boolean godmode = (1 == cursordgi.getInt(cursordgi.getColumnIndex("godmode")));

					Eventlog.Logerror(4, "Player", "GODMODE item:" + itemid + " dynamic:" + dynamic + " godmode:" + godmode);
					Eventlog.Logerror(4, "Player", "GODMODE item:" + itemid + " godmode getInt:" + cursordgi.getInt(cursordgi.getColumnIndex("godmode")));
					Eventlog.Logerror(4, "Player", "GODMODE item:" + itemid + " godmode getString:" + cursordgi.getString(cursordgi.getColumnIndex("godmode")));

					Eventlog.Logerror(null, "Player", this.myslot + " start loading itemid:" + itemid + " playlistindex:" + j);

					String filename = cursordgi.getString(cursordgi.getColumnIndex("filename"));
					String filehash = cursordgi.getString(cursordgi.getColumnIndex("filehash"));
					String ItemUID=cursordgi.getString(cursordgi.getColumnIndex("itemuid"));

					long size = cursordgi.getLong(cursordgi.getColumnIndex("size"));
					Itemtype Typeid = Itemtype.fromInt(cursordgi.getInt(cursordgi.getColumnIndex("typeid")));
					Date starttime = null;
					Date endtime = null;
					// A null column leaves the time null, and an unparsable value is logged and
					// also leaves it null. The 'T' separator is replaced by a space to fit the
					// dateFormat pattern.
					if (!cursordgi.isNull(cursordgi.getColumnIndex("start"))) {
						try {
							starttime = dateFormat.parse(cursordgi.getString(cursordgi.getColumnIndex("start")).replace("T", " "));
						} catch (ParseException ex) {
							Eventlog.Logerror(1, "Player", ex.getMessage(), "start=" + cursordgi.getString(cursordgi.getColumnIndex("start")));
						}
					}
					if (!cursordgi.isNull(cursordgi.getColumnIndex("end"))) {
						
						try {
							endtime = dateFormat.parse(cursordgi.getString(cursordgi.getColumnIndex("end")).replace("T", " "));
						} catch (ParseException ex) {
							Eventlog.Logerror(1, "Player", ex.getMessage(), "end=" + cursordgi.getString(cursordgi.getColumnIndex("end")).replace("T", " "));
						}
					}
					int fileversion=cursordgi.getInt(cursordgi.getColumnIndex("fileversion"));

					Eventlog.Logerror(null, "Player", this.myslot + " DevicegroupItemsAdd item:" + itemid + " filever:" + fileversion);
					boolean filecomplete = true;
					// Files are verified only in cache mode and for a positive fileversion. Any
					// other item counts as complete without a file check.
					if (Cachemode && fileversion > 0)
					{
						// with the cache in use, check that the downloaded file is usable
						File myitem = new File(Localdownloadpath + "/" + filename);
						// A file passes when it exists, is non-empty and, for video and picture
						// only, is not larger than the recorded size. Example with size 1000: a
						// 1200-byte video goes to the else branch and its fileversion is reset to
						// 0. An 800-byte video stays here and is marked incomplete with its
						// fileversion kept. A 1200-byte web item also stays here and is marked
						// incomplete. With size 0 the length comparison is skipped.
						if (myitem.exists() && myitem.length() != 0
								&& !(myitem.length() > size && (Typeid == Itemtype.PLAYERVIDEO || Typeid == Itemtype.PLAYERPICTURE))) {
							if (myitem.exists() && myitem.length() != size && size > 0) {
								dbitem.updateFilecomplete(itemid, fileversion, 0);
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " lenght==" + myitem.length() + " not match db file lenght:" + size + ". reset complete status.");
								filecomplete = false;
							}
						} else {
							dbitem.updateFilecomplete(itemid, 0, 0);
							if (!myitem.exists()) {
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " not exist. reset complete status.");
							} else if (myitem.length() == 0) {
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " size is 0. reset complete status.");
							} else {
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " lenght==" + myitem.length() + " is bigger than db file lenght:" + size + " reset complete status.");
							}
							filecomplete = false;
						}
					}

					// check if the item has triggers
					ArrayList<Trigger> triggers = new ArrayList<Trigger>();

					Cursor attris;

					int attriid;
					String attrivalue;
					int switcheffect = -1;
					int attricount = 0;

					attris = dbitem.fetchItemAttributes(itemid, 0, devicegroupitemid);
					if (attris != null) {
						attricount = attris.getCount();
						attris.moveToFirst();
						for (int a = 0; a < attricount; a++) {
							attriid = attris.getInt(attris.getColumnIndex("attributeid"));
							itemattributesum += attris.getInt(attris.getColumnIndex("itemattributeid"));
							switch (attriid) {
								case 4:
									coordinates = new GPSCoordinates(attris.getString(attris.getColumnIndex("value")));
									break;
								case 7:
									workinghours = new Workinghours(attris.getString(attris.getColumnIndex("value")));
									break;
								case 23:
									playorder = attris.getInt(attris.getColumnIndex("value"));
									break;
								case 53:
									urlbehaviour = attris.getInt(attris.getColumnIndex("value"));
									break;
								case 153:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(5, attrivalue));
									break;
								case 205:
									switcheffect = attris.getInt(attris.getColumnIndex("value"));
									break;
								case 108:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(1, attrivalue));
									break;
								case 109:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(4, attrivalue));
									break;
								case 110:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(2, attrivalue));
									break;
								case 163:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(6, attrivalue));
									break;
								case 164:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(8, attrivalue));
									break;
								case 165:
									// the value is either one json object or a json array of them
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									// A malformed value throws a JSON exception that the outer
									// catch handles. That stops the load of all remaining rows,
									// not just this attribute.
									JSONTokener jss = new JSONTokener(attrivalue);
									Object jsonobject = jss.nextValue();

									if (jsonobject instanceof JSONObject) {
										triggers.add(new Trigger(7, attrivalue));

									} else if (jsonobject instanceof JSONArray) {
										JSONArray myarray = new JSONArray(attrivalue);
										for (int b = 0; b < myarray.length(); b++) {
											// Each array element becomes its own type 7 trigger,
											// holding that element serialized back to text.
											triggers.add(new Trigger(7, myarray.getJSONObject(b).toString()));
										}
									}
									break;
								default:
									break;
							}
							attris.moveToNext();
							if (attris == null)
								break;
						}
						attris.close();
					}

					// Only these types become player items, and only while filecomplete is still
					// true. A row failing this test that is not a group or playlist adds nothing
					// and leaves j unchanged.
					if (filecomplete && (Typeid == Itemtype.PLAYERVIDEO || Typeid == Itemtype.PLAYERPICTURE
							|| Typeid == Itemtype.WEBVIEW || Typeid == Itemtype.RSSFEED || Typeid == Itemtype.WEATHER
							|| Typeid == Itemtype.CLOCK || Typeid == Itemtype.PLAYERVIDEOSTREAM || Typeid == Itemtype.POSTER
							|| Typeid == Itemtype.AUDIO || Typeid == Itemtype.AUDIOSTREAM || Typeid == Itemtype.YOUTUBE
							|| Typeid == Itemtype.TABLE || Typeid == Itemtype.INPUTSOURCE || Typeid == Itemtype.SLIDESHOW
							|| Typeid == Itemtype.WSIOT)) {

						int lenght = cursordgi.getInt(cursordgi.getColumnIndex("lenght"));
						// A stored length of 0 is replaced by 10.
						if (lenght == 0) {
							Eventlog.Logerror(1, "Player", this.myslot + " set default lenght=10", "itemid:" + itemid);
							lenght = 10;
						}
						Eventlog.Logerror(null, "Player", this.myslot + " item:" + itemid + " len:" + lenght);

						long lastplayed = 0;
						if (!cursordgi.isNull(cursordgi.getColumnIndex("lastplayed")))
							lastplayed = cursordgi.getLong(cursordgi.getColumnIndex("lastplayed"));

						// Item paths use the host download path without the cache and the local
						// one with it. The file check above always uses the local path.
						if (!Cachemode)
							Video_path = Hostdownloadpath;
						else
							Video_path = Localdownloadpath;

						Eventlog.Logerror(4, "Player", "typeid:" + Typeid + " itemid:" + itemid);

						Playeritem playeritem;
						switch (Typeid) {
							case RSSFEED:
							playeritem = new PlayeritemRss("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
							case WEATHER:
							playeritem = new PlayeritemWeather("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, LanguageID, Localdownloadpath, context);
							break;
							case CLOCK:
							playeritem = new PlayeritemClock("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
							case WSIOT:
								playeritem = new PlayeritemWSIoT("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case WEBVIEW:
							// url behaviour 3 or 4 turns the web item into a picture item
							if (urlbehaviour >= 3 && urlbehaviour <= 4) {
								playeritem = new Playeritem("" + itemid, filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Itemtype.PLAYERPICTURE, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								// The retyping matters beyond the constructor. The attribute pass
								// below casts to PlayeritemWeb whenever Typeid is WEBVIEW. The
								// item built here is a plain Playeritem, so keeping WEBVIEW would
								// make attribute 11 throw a ClassCastException.
								Typeid = Itemtype.PLAYERPICTURE;
							} else {
								playeritem = new PlayeritemWeb("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							}
							break;
							case POSTER:
								playeritem = new PlayeritemPoster("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case TABLE:
								playeritem = new PlayeritemTable("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case INPUTSOURCE:
								playeritem = new PlayeritemInputsource("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case SLIDESHOW:
							playeritem = new PlayeritemSlideshow("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
							default:
							playeritem = new Playeritem("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
						}
						Eventlog.Logerror(null, "Player", this.myslot + " playeritem candidate:" + playeritem.ItemID + " type:" + playeritem.TypeID);
						playeritem.RepeatsPerLoop = kR;
						playeritem.MaxRepeatsPerDay = kRD;
						playeritem.MinDelayBetweenRepeats = kRDD;
						playeritem.Filler = filler;
						playeritem.Godmode = godmode;
						playeritem.Weight = kWeight;
						playeritem.setTriggers(triggers);
						playeritem.setCoordinates(coordinates, 0);
						playeritem.Filesize = size;
						playeritem.Filehash = filehash;
						playeritem.ItemUID= ItemUID;
						playeritem.Playorder = playorder;
						playeritem.Switcheffect = switcheffect;

						// apply the item attributes to the new item
						Cursor itemattris = dbitem.fetchItemAttributes(itemid, 0, devicegroupitemid);
						itemattris.moveToFirst();
						for (int a = 0; a < attricount; a++) {
							attriid = itemattris.getInt(itemattris.getColumnIndex("attributeid"));
							int itemattributeid = itemattris.getInt(itemattris.getColumnIndex("itemattributeid"));
							switch (attriid) {
								case 4:
									coordinates = new GPSCoordinates(itemattris.getString(itemattris.getColumnIndex("value")));
									break;
								case 11:
									if (Typeid == Itemtype.PLAYERVIDEOSTREAM || Typeid == Itemtype.AUDIOSTREAM
											|| Typeid == Itemtype.YOUTUBE || Typeid == Itemtype.WEBVIEW) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										if (Typeid == Itemtype.WEBVIEW)
											((PlayeritemWeb) playeritem).setUrl(attrivalue, itemattributeid);
										else
											playeritem.setUrl(attrivalue, itemattributeid);
									}
									break;
								case 13:
									if (playeritem instanceof PlayeritemWeather) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWeather) playeritem).createWeather(attrivalue, itemattributeid);
									}
									break;
								case 15:
									if (playeritem instanceof PlayeritemWeb) {
										((PlayeritemWeb) playeritem).setRefresh(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									} else if (playeritem instanceof PlayeritemWeather) {
										((PlayeritemWeather) playeritem).setWeatherRefreshInterval(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									}
									break;
								case 24:
									playeritem.setHeaderImages(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 25:
									playeritem.setFooterImages(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 26:
									if (playeritem instanceof PlayeritemPoster)
										((PlayeritemPoster) playeritem).setPlaysAtRow(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 32:
									playeritem.setBackgroundImages(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 33:
									if (playeritem instanceof PlayeritemPoster)
										((PlayeritemPoster) playeritem).setShowAtOnce(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 44:
									if (playeritem instanceof PlayeritemWeather)
										((PlayeritemWeather) playeritem).setWeatherIconset(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 45:
									playeritem.setHeadertext(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 47:
									playeritem.setHeaderbgcolor(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 49:
									playeritem.setFootertext(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 51:
									playeritem.setFooterbgcolor(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 53:
									if (playeritem instanceof PlayeritemWeb) {
										// This overwrites the carried urlbehaviour as well, so a
										// later WEBVIEW row without its own attribute 53 sees this
										// value.
										urlbehaviour = itemattris.getInt(itemattris.getColumnIndex("value"));
										Eventlog.Logerror(null, "Player", "_urlbehaviour:" + urlbehaviour);
										if (urlbehaviour == 2)
											urlbehaviour = 1;
										((PlayeritemWeb) playeritem).setUrlbehaviour(urlbehaviour, itemattributeid);
										if (urlbehaviour == 2)
											((PlayeritemWeb) playeritem).loadWeb(context);
									}
									break;
								case 54:
									if (playeritem instanceof PlayeritemWeb)
										((PlayeritemWeb) playeritem).setUrldesktopmode(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 55:
									if (playeritem instanceof PlayeritemWeb) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWeb) playeritem).addUrlaction(attrivalue, itemattributeid);
									}
									break;
								case 56:
									playeritem.setTheme(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 58:
									playeritem.setThemeColor(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 59:
									if (playeritem instanceof PlayeritemClock)
										((PlayeritemClock) playeritem).setAnalog(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 60:
									playeritem.setThemeColorSecondary(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 61:
									playeritem.setThemeColorText(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 105:
									playeritem.setAudioVolume(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 127:
									if (playeritem instanceof PlayeritemTable) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemTable) playeritem).setData(attrivalue, itemattributeid);
									}
									break;
								case 135:
									playeritem.setInfinite(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 136:
									playeritem.setSubtitles(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 137:
									if (playeritem instanceof PlayeritemPoster) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemPoster) playeritem).setPosterTemplate(attrivalue, itemattributeid);
									}
									break;
								case 150:
									attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setDatamaster(attrivalue, itemattributeid);
									break;
								case 152:
									if (playeritem instanceof PlayeritemInputsource) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemInputsource) playeritem).setSource(attrivalue, itemattributeid);
									}
									break;
								case 154:
									playeritem.setAudioTracks(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 160:
									if (playeritem instanceof PlayeritemSlideshow) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemSlideshow) playeritem).setImages(attrivalue, itemattributeid);
									}
									break;
								case 161:
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setDontcrop(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 162:
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setDispmatch(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 165:
									playeritem.setAudioTrackOnly(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 167:
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setEffect(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 168:
									if (playeritem instanceof PlayeritemSlideshow) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemSlideshow) playeritem).setImageswithinfo(attrivalue, itemattributeid);
									}
									break;
								case 176:
									playeritem.setLanguage(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 189:
									if (playeritem instanceof PlayeritemWSIoT) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWSIoT) playeritem).setStatus(attrivalue, itemattributeid);
									}
									break;
								case 208:
									if (playeritem instanceof PlayeritemWeb) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWeb) playeritem).setCustomheader(attrivalue, itemattributeid);
									}
									break;
								case 210:
									playeritem.setPlayercontrols(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								default:
									break;
							}
							itemattris.moveToNext();
						}

						// Receives the carried working hours together with the running attribute
						// sum.
						playeritem.setTimeszones(workinghours, itemattributesum);

						if (Typeid == Itemtype.CLOCK) {
							try {
								Eventlog.Logerror(null, "Player", this.myslot + " addclockitem");
								Cursor clockcursor = dbitem.fetchItemClock(itemid, 0, devicegroupitemid);
								if (clockcursor != null) {
									clockcursor.moveToFirst();
									ArrayList<String> clockinfo = new ArrayList<>();
									// Clock rows are summed the same way as itemattributesum.
									// loadClock is skipped when there are no rows, and a clock
									// error is logged without dropping the item.
									int clockattributesum = 0;
									for (int c = 0; c < clockcursor.getCount(); c++) {
										String clockvalue = clockcursor.getString(clockcursor.getColumnIndex("value"));
										clockattributesum += clockcursor.getInt(clockcursor.getColumnIndex("itemattributeid"));
										clockinfo.add(clockvalue);
										Eventlog.Logerror(null, "Player", this.myslot + " clockinfo:" + clockvalue);
										clockcursor.moveToNext();
									}
									if (clockinfo.size() > 0)
										((PlayeritemClock) playeritem).loadClock(clockinfo, clockattributesum);
									clockcursor.close();
								}
							} catch (Exception ex) {
								Eventlog.Logerror(0, "Player", "DevicegroupItemsAdd()", "addclockitem error:" + ex.getMessage());
							}
						}

						Eventlog.Logerror(null, "Player", this.myslot + " canditate checksum:" + playeritem.getChecksum());

						// reuse already loaded rss or weather data of the same item
						if (playeritem.TypeID == Itemtype.RSSFEED || playeritem.TypeID == Itemtype.WEATHER) {
							Iterator<Playeritem> iterator = playerItems.Items.iterator();
							while (iterator.hasNext()) {
								Playeritem existing = iterator.next();
								if (existing.ItemID != playeritem.ItemID)
									continue;
								// Only an entry with the same ItemID and checksum hands over its
								// data, and only when that data is not null.
								if (existing.getChecksum() == playeritem.getChecksum()) {
									Eventlog.Logerror(null, "Player", "RSS or Weather already exists, using existing");
									if (existing instanceof PlayeritemRss && ((PlayeritemRss) existing).getRSS() != null)
										((PlayeritemRss) playeritem).copyRSS(existing);
									if (existing instanceof PlayeritemWeather && ((PlayeritemWeather) existing).getWeater() != null)
										((PlayeritemWeather) playeritem).copyWeather(existing);
								}
							}
						}

						// Reconciles the new item with the list at index j, so entries that did
						// not change keep their loaded state. If the checksum at j is equal, the
						// existing entry stays and the new object is not stored. If the checksum
						// differs but ItemID and ItemchildID match, the entry is replaced in
						// place. Otherwise an entry with the same checksum further down is moved
						// up to j, or the new item is inserted at j. Past the end of the list, the
						// item is appended.
						int itemcount = playerItems.size();
						if (j < itemcount) {
							if (playerItems.get(j).getChecksum() != playeritem.getChecksum()) {
								Eventlog.Logerror(null, "Player", this.myslot + " chk ei klapi playerlistitemindex:" + j + " itemid:" + playeritem.ItemID);
								if (playerItems.get(j).ItemID == playeritem.ItemID && playerItems.get(j).ItemchildID == playeritem.ItemchildID) {
									playerItems.Items.set(j, playeritem);
								} else {
									// look for the same item further down and move it here
									boolean moved = false;
									// Index j already failed the checksum test, so in effect only
									// later entries can match.
									for (int k = j; k < playerItems.size(); k++) {
										if (playerItems.get(k).getChecksum() == playeritem.getChecksum()) {
											Eventlog.Logerror(null, "Player", this.myslot + " t\u00f5stame \u00fcmber playerlistitemindex:" + j + " itemid:" + playeritem.ItemID);
											Playeritem existing = playerItems.get(k);
											// Example: with list [A, B, C], j 0 and a match at k
											// 2, the insert gives [C, A, B, C] and removing index
											// 3 leaves [C, A, B].
											playerItems.Items.add(j, existing);
											// the insert above shifted the old position by one
											playerItems.Items.remove(k + 1);
											Eventlog.Logerror(null, "Player", this.myslot + " toome kohast:" + k);
											moved = true;
											break;
										}
									}
									if (!moved) {
										Eventlog.Logerror(null, "Player", this.myslot + " lisame uuena itemid:" + playeritem.ItemID);
										playerItems.Items.add(j, playeritem);
									}
								}
							}
						} else {
							Eventlog.Logerror(null, "Player", this.myslot + " list on v\u00e4iksem playerindex:" + j + " items count:" + playerItems.size());
							playerItems.add(playeritem);
						}
						// j counts every placed entry, whether kept, replaced, moved, inserted or
						// appended. Rows that produce no item do not advance it.
						j += 1;

						Eventlog.Logerror(null, "Player", "item:" + playeritem.ItemID + " typeid:" + playeritem.TypeID);
						Eventlog.Logerror(null, "Player", "weather type value:" + Itemtype.WEATHER);
						Eventlog.Logerror(null, "Player", "rss type value:" + Itemtype.RSSFEED);
						try {
							// Loading starts only when the item has a weather object that has not
							// been started. A failure is logged and the item stays in the list.
							if (playeritem.TypeID == Itemtype.WEATHER && ((PlayeritemWeather) playeritem).getWeater() != null) {
								Eventlog.Logerror(null, "Player", "item:" + playeritem.ItemID + " typeid:" + playeritem.TypeID + " start load weather");
								if (!((PlayeritemWeather) playeritem).getWeater().Started)
									((PlayeritemWeather) playeritem).loadWeather();
							}
						} catch (Exception ex) {
							Eventlog.Logerror(0, "Player", this.myslot + " item.loadWeather()", ex.getMessage());
						}
						try {
							if (playeritem.TypeID == Itemtype.RSSFEED && ((PlayeritemRss) playeritem).getRSS() != null) {
								Eventlog.Logerror(null, "Player", "item:" + playeritem.ItemID + " typeid:" + playeritem.TypeID + " start load rss");
								if (!((PlayeritemRss) playeritem).getRSS().Started)
									((PlayeritemRss) playeritem).loadRSS();
							}
						} catch (Exception ex) {
							Eventlog.Logerror(0, "Player", this.myslot + " item.loadRSS()", ex.getMessage());
						}
						try {
							// If the usage counter fails, RepeatsToday keeps whatever value the
							// item already had.
							playeritem.RepeatsToday = Usage.getItemUsageCounterToday(itemid, 0);
						} catch (Exception ex) {
							Eventlog.Logerror(0, "Player", this.myslot + " Usage.getItemUsageCounterToday item:" + itemid, ex.getMessage());
						}
					} else if (Typeid == Itemtype.PLAYERITEMGROUP || Typeid == Itemtype.PLAYERPLAYLIST) {
						Eventlog.Logerror(null, "Player", this.myslot + " PlaylistFolderAdd itemid:" + itemid + " fullscreen:" + fullscreen);
						// Only a playlist passes its own id as playlistid; an item group passes 0.
						// PlaylistFolderAdd places the folder's items starting at j, and its
						// result is the index the next row continues from.
						int playlistid = Typeid == Itemtype.PLAYERPLAYLIST ? itemid : 0;
						j = PlaylistFolderAdd(itemid, starttime, endtime, j, checksum, coordinates, workinghours, itemattributesum, dynamic, fullscreen, playlistid, kR, kRD, kRDD, filler, null, triggers, godmode, switcheffect, 1, 0, kWeight);
					}

					// The cursor advances for every row, including rows that produced no item.
					cursordgi.moveToNext();
					Eventlog.Logerror(null, "Player", this.myslot + " end item loading playlistindex:" + (j - 1));
					iDGI += 1;
				}

			} catch (SQLiteCantOpenDatabaseException e) {
				Eventlog.Logerror(0, "Player", "DevicegroupItemsAdd()", "slot:" + this.myslot, e, 0, 0);
				Utilities.RecoveryReboot(context);
			} catch (Exception e) {
				Eventlog.Logerror(0, "Player", "DevicegroupItemsAdd()", "slot:" + this.myslot, e, 0, 0);
			} finally {
				if (cursordgi != null)
					cursordgi.close();

				dbitem.close();
			}

			Eventlog.Logerror(null, "Player", this.myslot + " del check playerlistitemindex:" + j + " playerItems.size()=" + playerItems.size());
			// Nothing from index j onward was matched to a row in this pass. Removing from the end
			// keeps the lower indices valid: with 5 entries and j 3, index 4 goes first, then 3.
			// Because j stops where an exception left the loop, a failure mid-load also cuts the
			// list at that point.
			if (j < playerItems.size()) {
				// drop the items left over past the last loaded index
				for (int k = playerItems.size() - 1; k >= j; k--) {
					playerItems.remove(k);
				}
			}
			for (int k = 0; k < playerItems.size(); k++) {
				Eventlog.Logerror(null, "Player", this.myslot + " dump - itemid:" + playerItems.get(k).ItemID + " typeid:" + playerItems.get(k).TypeID + " childid:" + playerItems.get(k).ItemchildID + " validtoplay item:" + playerItems.get(k).ValidToPlay() + " lenght:" + playerItems.get(k).Lenght + "parentitemid:" + playerItems.get(k).ParentitemID + " dynamic:" + playerItems.get(k).Dynamic + " fullscreen:" + playerItems.get(k).Fullscreen + " R:" + playerItems.get(k).RepeatsPerLoop + " filler:" + playerItems.get(k).Filler);
				if (!(playerItems.get(k).getWorkinghours() == null)) {
					Eventlog.Logerror(null, "Player", this.myslot + " dump timezone:" + playerItems.get(k).getWorkinghours().toString());
				}
				if (!(playerItems.get(k).getCoordinates() == null)) {
					Eventlog.Logerror(null, "Player", this.myslot + " dump gps:" + playerItems.get(k).getCoordinates().toString());
				}
			}
			// PriorityItems is only logged here; this method does not fill it.
			for (int k = 0; k < playerItems.PriorityItems.size(); k++) {
				Eventlog.Logerror(null, "Player", this.myslot + " PRIOR dump - itemid:" + playerItems.PriorityItems.get(k).ItemID + " typeid:" + playerItems.PriorityItems.get(k).TypeID + " childid:" + playerItems.PriorityItems.get(k).ItemchildID + " validtoplay:" + playerItems.PriorityItems.get(k).ValidToPlay() + " lenght:" + playerItems.PriorityItems.get(k).Lenght);
			}

		} catch (Throwable t) {
			throw rethrow$(t);
		}
	}
}
