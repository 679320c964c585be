package ee.melvenia.travelmm.lib;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.obj.Trigger;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the flat list of playable items in playerItems by walking playlist folders stored in the
 * item database.
 */
public class Player {
    private final Playeritems              playerItems   = new Playeritems();
    /**
     * Start and end strings from the database are parsed with this one pattern, and
     * DateFormat.parse ignores trailing text such as seconds.
     */
    private       SimpleDateFormat         dateFormat    = new SimpleDateFormat("yyyy-MM-dd hh:mm");
    private       AppState                 ap;
    private       Context                  context;
    /**
     * This is a boxed Boolean that PlaylistFolderAdd unboxes, so it must be set before that method
     * runs or it throws a NullPointerException.
     */
    public        Boolean                  Cachemode;
    public        String                   Hostdownloadpath;
    public        String                   Localdownloadpath;
    private       String                   Video_path;
    private       int                      myslot;
    private       int                      LanguageID;

    /**
     * Holds the devices of a video wall and the slot this player occupies in it.
     */
    private class Walldevices {
        public ArrayList<Walldevice> Devices = null;
        public String                MasterIPv4 = null;
        public int                   MySlot = 0;

        public Walldevices( ArrayList<Walldevice> _devs ) {
            Devices = _devs;

            // The slot is found by matching each device UID against the stored "customerkey"
            // preference, so context must be set before this is constructed.
            SharedPreferences MyPrefs = context.getSharedPreferences( "ee.melvenia.travelmm", 0 ); //0- private
            String            mykey   = MyPrefs.getString( "customerkey", "" );

            //Find our slot id
            for( Walldevice dev : _devs ) {
                // If several devices match, the last one wins. If none match, MySlot stays 0.
                if( dev.DeviceUID.equals( mykey ) ) {
                    MySlot = dev.Slot;
                }
            }
        }


    }

    /**
     * Expands folder orgitemid into playerItems, writing entries from position idx onward, and
     * returns the position after the last entry written. Nested groups and playlists recurse with
     * the parent's merged settings, so their items land inline at the current position. If any
     * exception occurs, the rest of this folder is abandoned and the idx reached so far is
     * returned, and entries already placed stay in the list.
     */
    private int PlaylistFolderAdd(
        int orgitemid, Date parentstart, Date parentend, int idx,
        int parentchecksum, GPSCoordinates coordinates, Workinghours worktimes,
        int playerAttMask, boolean dynamic, boolean fullscreen, int playlistid,
        int repeats, int maxperd, int mindelay, boolean filler, Walldevices walldevices,
        ArrayList<Trigger> _triggerscopy, boolean godmode, int switcheffect, int orderpriority,
        int campaignid, int weight
    ) {
        try {
            Eventlog.Logerror( null, "Player", "PlaylistFolderAdd item:" + orgitemid + " godmode:" + godmode + " dynamic:" + dynamic );
            int               b          = 0, i = 0, attributeid = 0, checksum = 0, fileversion = 0, itemchildid = 0, parentitemid = 0, length = 0, iitemid;
            String            filename   = null, filehash = null, itemuid = null;
            long              longlength;
            Itemtype          typeid;
            Date              itemstart  = null, itemend = null, istart = null, iend = null, pstart = null, pend = null;
            Cursor            i_cursor   = null, itemattributecursor;
            // One adapter is opened for each call, and that includes each recursive call.
            ItemDbAdapter     dbHelper1  = new ItemDbAdapter( ap.getApplicationContext() );
            boolean           complete = true, fullscreeni = false, filleri = false, godmodei = false;
            int               repeatsi   = 0;
            int               maxperdayi = 0, mindelayi = 0;
            ArrayList<Date>   dates      = null, enddates = null;
            GPSCoordinates    coords     = coordinates;
            Workinghours      workinghrs = worktimes;
            int               switcheffectcopy;
            int               priorityset = orderpriority; // item priority in playlist
            boolean           priorityitemfound = false;
            int               weighti = 0;

            ArrayList<Trigger> triggerscopy = _triggerscopy;
            ArrayList<Trigger> triggersi    = null;


            dbHelper1.open();

            if( worktimes != null )
                Eventlog.Logerror( null, "Player", "PlaylistFolderAdd item:" + orgitemid + " timezone count on enter:" + worktimes.getCount() );


            try {

                //load folder items
                i_cursor = dbHelper1.fetchPlaylistItems( orgitemid );
                // On an empty cursor the loop below runs zero times and idx is returned unchanged.
                if( i_cursor.getCount() > 0 )
                    i_cursor.moveToFirst();

                //move through all items
                Eventlog.Logerror( 4, "Player", "itemid: " + orgitemid + " folderitems count:" + i_cursor.getCount() );
                // The row counter and the cursor position move separately, so every path through
                // the body must call moveToNext exactly once.
                for( i = 0; i < i_cursor.getCount(); i++ ) {
                    iitemid = i_cursor.getInt( i_cursor.getColumnIndex( "itemid" ) );

                    // A row that lists its own folder is skipped so the folder does not recurse
                    // into itself.
                    if( orgitemid == iitemid ) {
                        Eventlog.Logerror( 0, "Player", "PlaylistFolderAdd item infinite loop error itemid:" + orgitemid );
                        // The cursor must be advanced before continue, or the next pass would read
                        // this same row again.
                        i_cursor.moveToNext();
                        continue;
                    }


                    parentitemid = i_cursor.getInt( i_cursor.getColumnIndex( "parentitemid" ) );

                    filename = i_cursor.getString( i_cursor.getColumnIndex( "filename" ) );
                    filehash = i_cursor.getString( i_cursor.getColumnIndex( "filehash" ) );

                    itemuid = i_cursor.getString( i_cursor.getColumnIndex( "itemuid" ) );

                    longlength = i_cursor.getLong( i_cursor.getColumnIndex( "size" ) );
                    typeid = Itemtype.fromInt( i_cursor.getInt( i_cursor.getColumnIndex( "typeid" ) ) );
                    checksum = i_cursor.getInt( i_cursor.getColumnIndex( "checksum" ) );
                    repeatsi = i_cursor.getInt( i_cursor.getColumnIndex( "repeat" ) );
                    weighti = i_cursor.getInt( i_cursor.getColumnIndex( "weight" ) );
                    Eventlog.Logerror( null, "Player", "dyn playlistfolderadd:" + orgitemid + " r:" + repeats + " iitemid:" + iitemid + " irepeat:" + repeatsi + " synced checksum header:" + checksum );
                    maxperdayi = i_cursor.getInt( i_cursor.getColumnIndex( "repeatmax" ) );
                    mindelayi = i_cursor.getInt( i_cursor.getColumnIndex( "repeatdelay" ) );
                    // Only a stored value of exactly 1 counts as true for these flags.
                    fullscreeni = i_cursor.getInt( i_cursor.getColumnIndex( "fullscreen" ) ) == 1;
                    filleri = i_cursor.getInt( i_cursor.getColumnIndex( "filler" ) ) == 1;
                    godmodei = i_cursor.getInt( i_cursor.getColumnIndex( "godmode" ) ) == 1;

                    //Lets check settings of parent and item itself, use biggest value
                    if( fullscreen )
                        fullscreeni = fullscreen;
                    if( filler )
                        filleri = filler;

                    // Numeric settings take the larger of parent and item. For example, a parent
                    // repeats of 3 and an item repeats of 1 give 3, while 0 and 2 give 2. A flag
                    // set on the parent cannot be cleared by a child.
                    if( repeats > repeatsi )
                        repeatsi = repeats;
                    if( maxperd > maxperdayi )
                        maxperdayi = maxperd;
                    if( mindelay > mindelayi )
                        mindelayi = mindelay;
                    if( godmode && !godmodei )
                        godmodei = godmode;
                    if (weight > weighti)
                        weighti = weight;

                    fileversion = i_cursor.getInt( i_cursor.getColumnIndex( "fileversion" ) );
                    Eventlog.Logerror( null, "Player", myslot + " PlaylistFolderAdd item:" + iitemid + " filever:" + fileversion + " fullscreen:" + fullscreeni + " godmode:" + godmodei );

                    // This is reset for every row, so the cache check below only affects the
                    // current item.
                    complete = true;

                    //In caching mode check if file exists locally and version is above 0
                    if( Cachemode && fileversion > 0 ) {
                        boolean           cachevalid = true;
                        final File        f          = new File( Localdownloadpath + "/" + filename );     //create file object
                        Eventlog.Logerror( 4, "Player", "db filelenght: " + longlength + " filelenght:" + longlength );

                        // The cached file is unusable if it is missing or empty, or, for video and
                        // picture only, larger than the size recorded in the database.
                        if( !f.exists() || f.length() == 0 || ( f.length() > longlength ) && ( ( typeid == Itemtype.PLAYERVIDEO ) || ( typeid == Itemtype.PLAYERPICTURE ) ) ) {

                            // This reset passes 0 as the second argument, whereas the
                            // length-mismatch reset below keeps the current fileversion.
                            dbHelper1.updateFilecomplete( iitemid, 0, 0 ); //reset file complete status

                            cachevalid = false;
                            if( !f.exists() )
                                Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " not exist. reset complete status." );
                            else if( f.length() == 0 )
                                Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " size is 0. reset complete status." );
                            else
                                Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " lenght==" + f.length() + "" + " is bigger than db file lenght:" + longlength + " reset complete status." );
                        }

                        //Compare length - if local length differs from db length consider that file was not complete and reset status
                        if( cachevalid && f.exists() && ( f.length() != longlength ) && ( longlength > 0 ) ) {
                            // This runs only when the first check passed and the database has a
                            // positive size. For example, a recorded size of 2048 with 1024 bytes
                            // on disk is treated as an unfinished download.
                            cachevalid = false;
                            dbHelper1.updateFilecomplete( iitemid, fileversion, 0 );
                            Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " lenght==" + f.length() + " not match db file lenght:" + longlength + ". reset complete status." );
                        }


                        // When cache mode is off or fileversion is 0, complete stays true and the
                        // item is not checked on disk.
                        complete = cachevalid;
                    }



                    // A new list is built for each item so that triggers added from this item's
                    // attributes do not leak into the parent's list or into its siblings. The
                    // Trigger objects themselves are the same references as in the parent list.
                    triggersi = new ArrayList<>();

                    //Take a copy of original trigger list and add it to new empty one
                    for( Trigger trig : triggerscopy )
                        triggersi.add( trig );

                    // 1 is the default for attribute 53, which leaves a web view as a web view
                    // unless the attribute says 3 or 4.
                    b = 1;
                    // -1 means no switch effect attribute was found, and it is replaced by the
                    // parent's effect after the attribute loop.
                    switcheffectcopy = -1;
                    // This first pass reads attributes stored with child id 0: scheduling,
                    // position, switch effect and triggers.
                    itemattributecursor = dbHelper1.fetchItemAttributes( iitemid, 0, 0 );
                    if( itemattributecursor != null ) {
                        int align = itemattributecursor.getCount();
                        itemattributecursor.moveToFirst();


                        for( int z = 0; z < align; z++ ) {
                            attributeid = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "attributeid" ) );
                            // The attribute ids are summed into playerAttMask, which is later
                            // handed to setTimeszones with the working hours, so adding or
                            // removing an attribute changes the value.
                            playerAttMask += itemattributecursor.getInt( itemattributecursor.getColumnIndex( "itemattributeid" ) );
                            switch( attributeid ) {
                                case 7: //working hours
                                    String timevalues = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    workinghrs = new Workinghours( timevalues );
                                    playerAttMask += 0;
                                    break;
                                case 4: //gps coordinates
                                    String gpsrange = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    coords = new GPSCoordinates( gpsrange );
                                    checksum+=0;
                                    break;
                                case 23: //play order

                                    priorityset= itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;
                                    break;
                                case 53: //value 3 or 4 turns a web view into a picture

                                    b = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;
                                    break;
                                case 205: //switch effect

                                    switcheffectcopy = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;
                                    break;

                                //trigger attributes
                                case 108:


                                    String rules = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger = new Trigger( 1, rules );
                                    triggersi.add( trigger );


                                    break;

                                case 109:


                                    String rules1 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger1 = new Trigger( 4, rules1 );
                                    triggersi.add( trigger1 );


                                    break;

                                case 110:


                                    String rules2 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger2 = new Trigger( 2, rules2 );
                                    triggersi.add( trigger2 );


                                    break;

                                case 153:


                                    String rules3 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger3 = new Trigger( 5, rules3 );
                                    triggersi.add( trigger3 );


                                    break;


                                case 163: {


                                    String rules4 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger4 = new Trigger( 6, rules4 );
                                    triggersi.add( trigger4 );


                                }
                                break;

                                case 164: {


                                    String rules4 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger4 = new Trigger( 8, rules4 );
                                    triggersi.add( trigger4 );


                                }
                                break;


                                case 165: { //JSON object or array of trigger objects


                                    String rules4 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    // The value must be a JSON object or array. An object becomes
                                    // one trigger, an array becomes one trigger per element, and
                                    // any other JSON value adds nothing. Malformed JSON throws,
                                    // which ends the processing of the whole folder through the
                                    // outer catch.
                                    final Object json = new JSONTokener( rules4 ).nextValue();
                                    if( json instanceof JSONObject ) {
                                        Trigger trigger4j = new Trigger( 7, rules4 );
                                        triggersi.add( trigger4j );
                                    } else if( json instanceof JSONArray ) {
                                        // Every element of the array must be an object, or
                                        // getJSONObject throws.
                                        final JSONArray arr = new JSONArray( rules4 );
                                        final int       c   = arr.length();
                                        for( int x = 0; x < c; x++ ) {
                                            Trigger trigger4j = new Trigger( 7, arr.getJSONObject( x ).toString() );
                                            triggersi.add( trigger4j );
                                        }
                                    }
                                }
                                break;

                                default:
                                    break;
                            }

                            itemattributecursor.moveToNext();
                        }
                        itemattributecursor.close();
                    }

                    // The item inherits the parent's switch effect only when it has none of its
                    // own.
                    if( switcheffectcopy == -1 )
                        switcheffectcopy = switcheffect;


                    // Only leaf types are turned into playable entries, and only when complete. An
                    // item whose cached file failed the checks above is left out entirely, and idx
                    // does not advance for it.
                    if( ( typeid == Itemtype.PLAYERVIDEO || typeid == Itemtype.PLAYERPICTURE || typeid == Itemtype.WEBVIEW
                        || typeid == Itemtype.RSSFEED || typeid == Itemtype.WEATHER || typeid == Itemtype.CLOCK || typeid == Itemtype.PLAYERVIDEOSTREAM || typeid == Itemtype.POSTER
                        || typeid == Itemtype.AUDIO || typeid == Itemtype.AUDIOSTREAM || typeid == Itemtype.YOUTUBE || typeid == Itemtype.TABLE || typeid == Itemtype.INPUTSOURCE
                        || typeid == Itemtype.SLIDESHOW || typeid == Itemtype.WSIOT ) && complete ) {

                        // The child id together with the item id identifies the entry, and the
                        // second attribute pass and the RSS and clock lookups below use it.
                        itemchildid = i_cursor.getInt( i_cursor.getColumnIndex( "itemchildid" ) );

                        length = i_cursor.getInt( i_cursor.getColumnIndex( "lenght" ) );

                        // A stored length of 0 is replaced by 10 so every entry has a non-zero
                        // duration.
                        if( length == 0 ) {
                            length = 10;
                            Eventlog.Logerror( 1, "Player", myslot + " set default lenght=" + length, "iitemid:" + iitemid );
                        }

                        // A NULL lastplayed is read as 0.
                        long lastplayed = 0;
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "lastplayed" ) ) ) {
                            lastplayed = i_cursor.getLong( i_cursor.getColumnIndex( "lastplayed" ) );
                        }


                        // The date variables keep their values between rows, so they are cleared
                        // before this row's columns are read.
                        istart = null; iend = null;
                        itemstart = null; itemend = null;
                        pstart = null; pend = null;
                        // The "start" and "end" columns may use a T between date and time, which
                        // is replaced so the shared pattern can parse them. The item and parent
                        // columns are parsed as stored.
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "start" ) ) ) {
                            try {
                                istart = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "start" ) ).replace( "T", " " ) );
                            } catch( ParseException e ) {
                                // An unparseable date is logged and treated as absent, so it adds
                                // no bound.
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "istart=" + i_cursor.getString( i_cursor.getColumnIndex( "start" ) ) );
                            }
                        }
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "end" ) ) ) {
                            try {
                                iend = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "end" ) ).replace( "T", " " ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "iend=" + i_cursor.getString( i_cursor.getColumnIndex( "end" ) ) );
                            }
                        }


                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "itemstart" ) ) ) {
                            try {
                                itemstart = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "itemstart" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "iistart=" + i_cursor.getString( i_cursor.getColumnIndex( "itemstart" ) ) );
                            }
                        }
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "itemend" ) ) ) {
                            try {
                                itemend = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "itemend" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "iiend=" + i_cursor.getString( i_cursor.getColumnIndex( "itemend" ) ) );
                            }
                        }


                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "parentstart" ) ) ) {
                            try {
                                pstart = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "parentstart" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "parentstart=" + i_cursor.getString( i_cursor.getColumnIndex( "parentstart" ) ) );
                            }
                        }
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "parentend" ) ) ) {
                            try {
                                pend = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "parentend" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "parentend=" + i_cursor.getString( i_cursor.getColumnIndex( "parentend" ) ) );
                            }
                        }

                        // All known start and end bounds are collected here: the caller's window,
                        // this row's start and end, the item's own dates, and the parent's dates.
                        dates = new ArrayList<>();
                        if( parentstart != null ) dates.add( parentstart );
                        if( istart != null ) dates.add( istart );
                        if( itemstart != null ) dates.add( itemstart );
                        if( pstart != null ) dates.add( pstart );
                        enddates = new ArrayList<>();
                        if( parentend != null ) enddates.add( parentend );
                        if( iend != null ) enddates.add( iend );
                        if( itemend != null ) enddates.add( itemend );
                        if( pend != null ) enddates.add( pend );

                        // With no bounds on a side, that side stays null and is unbounded. For
                        // example, starts at 10:00 and 12:00 with ends at 18:00 and 16:00 give a
                        // window from 12:00 to 16:00.
                        itemstart = null;
                        itemend = null;
                        //Latest start and earliest end
                        if( dates.size() > 0 ) itemstart = Collections.max( dates );
                        if( enddates.size() > 0 ) itemend = Collections.min( enddates );

                        // Cached items and pictures are always loaded from the local folder, and
                        // everything else from the host path. Video_path is a field, so it holds
                        // the value for the most recent item.
                        if( Cachemode || typeid == Itemtype.PLAYERPICTURE )
                            Video_path = Localdownloadpath;
                        else
                            Video_path = Hostdownloadpath;


                        Cursor    mastercursor = null;
                        // Without wall information, or with an empty device list, every item plays
                        // on this player.
                        boolean   wallok       = true;

                        //Check if we get walldevices info
                        if( walldevices != null ) {
                            // On a wall, an item plays here only if it has a wallslot attribute
                            // equal to this player's slot. An item without that attribute is
                            // skipped.
                            if( walldevices.Devices.size() > 0 ) {
                                wallok = false;

                                //Get wallslot info from db
                                mastercursor = dbHelper1.fetchItemWallslot( iitemid, 0, 0 );
                                if( mastercursor != null ) {
                                    mastercursor.moveToFirst();
                                    int wallslot = mastercursor.getInt( mastercursor.getColumnIndex( "value" ) );
                                    // The wallslot attribute id is added to the checksum, so
                                    // changing the slot assignment changes the item's identity for
                                    // the placement logic below.
                                    checksum += mastercursor.getInt( mastercursor.getColumnIndex( "itemattributeid" ) );
                                    mastercursor.close();


                                    if( wallslot == walldevices.MySlot ) wallok = true;
                                }
                            }
                        }




                        Playeritem playeritemi;


                        // Items that fail the wall check are not added and idx does not advance
                        // for them.
                        if( wallok ) {
                            Eventlog.Logerror( 4, "Player", "typeid:" + typeid + " itemid:" + iitemid );
                            //Check what type of player item we have
                            switch( typeid ) {
                                case RSSFEED:
                                    // Every item is given parentchecksum plus its own checksum, so
                                    // the same item reached through different folders gets
                                    // different checksums.
                                    playeritemi = new PlayeritemRss( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;
                                case WEATHER:
                                    playeritemi = new PlayeritemWeather( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, LanguageID, Localdownloadpath, context );
                                    break;
                                case CLOCK:
                                    playeritemi = new PlayeritemClock( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;
                                case WSIOT:
                                    playeritemi = new PlayeritemWSIoT( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;
                                case WEBVIEW:

                                    Eventlog.Logerror( null, "Player", "WEBVIEW itemid:" + iitemid + " iitemchildid:" + itemchildid );

                                    // With attribute 53 set to 3 or 4, a web view is built as a
                                    // plain picture item. typeid is then changed, so the URL
                                    // attribute 11 below is no longer applied to it.
                                    if( b >= 3 && b <= 4 ) {
                                        Eventlog.Logerror( null, "Player", "teeme pildi" );
                                        playeritemi = new Playeritem( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, Itemtype.PLAYERPICTURE, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                        typeid = Itemtype.PLAYERPICTURE;
                                    } else {
                                        Eventlog.Logerror( null, "Player", "teeme veebi" );
                                        playeritemi = new PlayeritemWeb( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    }


                                    break;

                                case TABLE:
                                    playeritemi = new PlayeritemTable( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;

                                case INPUTSOURCE:
                                    playeritemi = new PlayeritemInputsource( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;

                                case SLIDESHOW:
                                    playeritemi = new PlayeritemSlideshow( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;

                                case POSTER:
                                    playeritemi = new PlayeritemPoster( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;
                                default:
                                    // Video, picture, video stream, audio, audio stream and
                                    // YouTube items are all built as plain Playeritem objects.
                                    playeritemi = new Playeritem( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                                    break;
                            }

                            playeritemi.Dynamic = dynamic;
                            // The merged values from the parent and the item go on this entry, and
                            // the database row for the item keeps its own values.
                            playeritemi.RepeatsPerLoop = repeatsi; //Fill repeats to playerplaylistitem, not original item
                            playeritemi.Weight = weighti;
                            playeritemi.MaxRepeatsPerDay = maxperdayi;
                            playeritemi.MinDelayBetweenRepeats = mindelayi;

                            playeritemi.PlaylistID = playlistid;
                            playeritemi.CampaignID = campaignid;
                            playeritemi.Filler = filleri;

                            playeritemi.setTriggers( triggersi );
                            // setCoordinates is called here with coords as they stand after the
                            // first attribute pass.
                            playeritemi.setCoordinates( coords, 0 );

                            playeritemi.Godmode = godmodei; //Fill godmode to playerplaylistitem, not original item

                            playeritemi.Filesize = longlength;
                            playeritemi.Filehash = filehash;
                            playeritemi.ItemUID = itemuid;


                            playeritemi.Switcheffect = switcheffectcopy;
                            playeritemi.Playorder = priorityset;

                            Eventlog.Logerror( 4, "Player", "playitem.ItemID:" + playeritemi.ItemID + " playitem.Godmode:" + playeritemi.Godmode + " godmode:" + godmode );


                            // This second pass reads the attributes stored for this specific child
                            // id and applies the type-specific settings. An attribute meant for
                            // another type is ignored through the instanceof checks.
                            itemattributecursor = dbHelper1.fetchItemAttributes( iitemid, itemchildid, 0 );
                            int align = itemattributecursor.getCount();
                            itemattributecursor.moveToFirst();

                            for( int z = 0; z < align; z++ ) {
                                attributeid = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "attributeid" ) );
                                final int itemattributeid = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "itemattributeid" ) );
                                switch( attributeid ) {
                                    case 189:
                                        if( ( playeritemi instanceof PlayeritemWSIoT ) ) {   //Set items status

                                            final String status= itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                            ( ( PlayeritemWSIoT ) playeritemi ).setStatus( status, itemattributeid );
                                        }
                                        break;

                                    case 11:
                                        // URLs are taken from attribute 11 only for stream,
                                        // YouTube and web view types. RSS items get their URL from
                                        // getItemUrl further below.
                                        if( typeid == Itemtype.PLAYERVIDEOSTREAM || typeid == Itemtype.AUDIOSTREAM
                                            || typeid == Itemtype.YOUTUBE || typeid == Itemtype.WEBVIEW )
                                            playeritemi.setUrl( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 13:
                                        if( playeritemi instanceof PlayeritemWeather ) {
                                            String weatherdata = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                            ( ( PlayeritemWeather ) playeritemi ).createWeather( weatherdata, itemattributeid );
                                        }
                                        break;

                                    case 44:
                                        if( playeritemi instanceof PlayeritemWeather )
                                            ( ( PlayeritemWeather ) playeritemi ).setWeatherIconset( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 136:
                                        playeritemi.setSubtitles( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;
                                    case 105:
                                        playeritemi.setAudioVolume( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;
                                    case 154:
                                        playeritemi.setAudioTracks( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    // In this pass, attribute 165 is read as the audio-track-only
                                    // flag.
                                    case 165:

                                        playeritemi.setAudioTrackOnly( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                                        break;
                                    case 210:
                                        playeritemi.setPlayercontrols( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                                        break;
                                    case 135:
                                        playeritemi.setInfinite( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                                        break;


                                    case 56:
                                        playeritemi.setTheme( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;
                                    case 58:
                                        playeritemi.setThemeColor( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;
                                    case 61:
                                        playeritemi.setThemeColorText( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;
                                    case 60:
                                        playeritemi.setThemeColorSecondary( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 176:
                                        playeritemi.setLanguage( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 15:
                                        if( playeritemi instanceof PlayeritemWeb ) ( ( PlayeritemWeb ) playeritemi ).setRefresh( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        else {
                                            if( ( playeritemi instanceof PlayeritemWeather ) ) ( ( PlayeritemWeather ) playeritemi ).setWeatherRefreshInterval( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        }
                                        break;

                                    case 53:
                                        if( playeritemi instanceof PlayeritemWeb ) {
                                            int _urlbh = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                                            Eventlog.Logerror(null,"Player","_urlbehaviour:"+_urlbh);
                                            // A value of 2 is stored as 1.
                                            if( _urlbh == 2 ) { _urlbh = 1; }

                                            ( ( PlayeritemWeb ) playeritemi ).setUrlbehaviour( _urlbh, itemattributeid );
                                            if( _urlbh == 2 ) //preload
                                                ( ( PlayeritemWeb ) playeritemi ).loadWeb( context );
                                        }
                                        break;

                                    case 54:
                                        if( playeritemi instanceof PlayeritemWeb ) {
                                            ( ( PlayeritemWeb ) playeritemi ).setUrldesktopmode( ( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1 ), itemattributeid );
                                        }
                                        break;

                                    case 55:

                                        if( playeritemi instanceof PlayeritemWeb ) {
                                            String _url_action = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                            ( ( PlayeritemWeb ) playeritemi ).addUrlaction( _url_action, itemattributeid );
                                        }
                                        break;

                                    case 208:
                                        if( playeritemi instanceof PlayeritemWeb ) {
                                            String _header = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                            ( ( PlayeritemWeb ) playeritemi ).setCustomheader( _header, itemattributeid );


                                        }
                                        break;

                                    case 4:
                                        String gpsrange = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                        coords = new GPSCoordinates( gpsrange );
                                        break;

                                    case 45:  //header text
                                        playeritemi.setHeadertext( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 47: //header bg color
                                        playeritemi.setHeaderbgcolor( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 49: //footer text
                                        playeritemi.setFootertext( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 51: //footer bg color
                                        playeritemi.setFooterbgcolor( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 26:
                                        if( playeritemi instanceof PlayeritemPoster )
                                            ( ( PlayeritemPoster ) playeritemi ).setPlaysAtRow( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 33:
                                        if( playeritemi instanceof PlayeritemPoster )
                                            ( ( PlayeritemPoster ) playeritemi ).setShowAtOnce( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 32: //background image
                                        playeritemi.setBackgroundImages( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 24: //header image
                                        playeritemi.setHeaderImages( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 25: //footer image

                                        playeritemi.setFooterImages( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 137: //poster name
                                        if( playeritemi instanceof PlayeritemPoster )
                                            ( ( PlayeritemPoster ) playeritemi ).setPosterTemplate( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );

                                        break;

                                    case 127: //table data
                                        String JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                        if( playeritemi instanceof PlayeritemTable )
                                            ( ( PlayeritemTable ) playeritemi ).setData( JSON, itemattributeid );
                                        break;

                                    case 59:
                                        if( playeritemi instanceof PlayeritemClock )
                                            ( ( PlayeritemClock ) playeritemi ).setAnalog( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                                        break;

                                    case 152: //inputsource name
                                        if( playeritemi instanceof PlayeritemInputsource )
                                            ( ( PlayeritemInputsource ) playeritemi ).setSource( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 150: //slideshow data
                                        JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                        if( playeritemi instanceof PlayeritemSlideshow )
                                            ( ( PlayeritemSlideshow ) playeritemi ).setDatamaster( JSON, itemattributeid );
                                        break;

                                    case 161: //dont crop
                                        if( playeritemi instanceof PlayeritemSlideshow )
                                            ( ( PlayeritemSlideshow ) playeritemi ).setDontcrop( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 167: //effect
                                        if( playeritemi instanceof PlayeritemSlideshow )
                                            ( ( PlayeritemSlideshow ) playeritemi ).setEffect( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 162: //display match

                                        if( playeritemi instanceof PlayeritemSlideshow )
                                            ( ( PlayeritemSlideshow ) playeritemi ).setDispmatch( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                                        break;

                                    case 160: //slideshow images
                                        JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                        if( playeritemi instanceof PlayeritemSlideshow )
                                            ( ( PlayeritemSlideshow ) playeritemi ).setImages( JSON, itemattributeid );
                                        break;

                                    case 168:
                                        JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                        if( playeritemi instanceof PlayeritemSlideshow )
                                            ( ( PlayeritemSlideshow ) playeritemi ).setImageswithinfo( JSON, itemattributeid );
                                        break;

                                    default:
                                        break;
                                }
                                itemattributecursor.moveToNext();
                            }
                            // Working hours are applied after both attribute passes. They come
                            // from this item's attribute 7 or, without one, from the value passed
                            // in from the parent.
                            playeritemi.setTimeszones( workinghrs, playerAttMask );


                            //**************************************
                            //
                            //					RSS ITEM
                            //
                            //**************************************
                            if( typeid == Itemtype.RSSFEED ) {
                                ( ( PlayeritemRss ) playeritemi ).createRSS();

                                // Each of these lookups is optional, and the RSS item keeps its
                                // own default for any setting that is not found.
                                Cursor mastercursor1 = dbHelper1.getItemUrl( iitemid, itemchildid, 0 );

                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();

                                    playeritemi.setUrl( mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) ), mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) ) );
                                    mastercursor1.close();
                                } else
                                    Eventlog.Logerror( null, "Player", myslot + " item:" + playeritemi.ItemID + " NO URL FOUND iitemchildid:" + itemchildid );

                                mastercursor1 = dbHelper1.getItemRssCounter( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    int rssvalue1 = 0, rssattid1 = 0;
                                    mastercursor1.moveToFirst();
                                    rssvalue1 = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                                    rssattid1 = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    ( ( PlayeritemRss ) playeritemi ).setRssCounter( rssvalue1, rssattid1 );
                                    mastercursor1.close();
                                }

                                mastercursor1 = dbHelper1.getItemRefresh( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    int rssvalue2 = 0, rssattid2 = 0;
                                    mastercursor1.moveToFirst();
                                    rssvalue2 = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                                    rssattid2 = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    ( ( PlayeritemRss ) playeritemi ).setRssRefreshInterval( rssvalue2, rssattid2 );
                                    mastercursor1.close();
                                }

                                mastercursor1 = dbHelper1.getItemPlaysAtRow( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    int rssvalue = 0, rssattid = 0;
                                    mastercursor1.moveToFirst();
                                    rssvalue = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                                    rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS playsatrow:" + rssvalue );
                                    ( ( PlayeritemRss ) playeritemi ).setRssPlaysAtRow( rssvalue, rssattid );
                                    mastercursor1.close();
                                } else {
                                    Eventlog.Logerror( null, "Player", myslot + " RSS playsatrow: NOTHING itemid:" + orgitemid );
                                }

                                mastercursor1 = dbHelper1.getItemShowAtOnce( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    int     rssvalue = 0, rssattid = 0;
                                    mastercursor1.moveToFirst();
                                    rssvalue = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                                    rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS showatonce:" + rssvalue );
                                    ( ( PlayeritemRss ) playeritemi ).setRssShowAtOnce( rssvalue, rssattid );
                                    mastercursor1.close();
                                } else {
                                    Eventlog.Logerror( null, "Player", myslot + " RSS showatonce: NOTHING itemid:" + orgitemid );
                                }


                                mastercursor1 = dbHelper1.getItemFilterField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    int rssattid = 0;
                                    mastercursor1.moveToFirst();
                                    String filterfield = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS filter:" + filterfield );
                                    ( ( PlayeritemRss ) playeritemi ).setRssFilter( filterfield, rssattid );
                                    mastercursor1.close();
                                }

                                // Field names that are not found stay as empty strings.
                                String titlefieldname = "", messagefieldname = "";
                                String imagefieldname = "", backgroundfieldname = "", headertextfieldname = "";
                                String headerbgcolorfieldname = "", footertextfieldname = "", footerbgcolorfieldname = "";


                                mastercursor1 = dbHelper1.getItemTitleField( iitemid, itemchildid, 0 );
                                // fieldsattid sums the attribute ids of all eight field settings
                                // into one value passed with them.
                                int fieldsattid = 0;
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    titlefieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS titlefield:" + titlefieldname );
                                    mastercursor1.close();
                                }

                                mastercursor1 = dbHelper1.getItemMessageField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    messagefieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS messagefield:" + messagefieldname );
                                    mastercursor1.close();
                                }


                                mastercursor1 = dbHelper1.getItemImageField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    imagefieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS imagefield:" + imagefieldname );
                                    mastercursor1.close();
                                }
                                mastercursor1 = dbHelper1.getItemBackgroundField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    backgroundfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS backgroundfield:" + backgroundfieldname );
                                    mastercursor1.close();
                                }


                                mastercursor1 = dbHelper1.getItemHeadertextField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    headertextfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS headertextfield:" + headertextfieldname );
                                    mastercursor1.close();
                                }
                                mastercursor1 = dbHelper1.getItemHeaderbgcolorField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    headerbgcolorfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS headerbgcolorfield:" + headerbgcolorfieldname );
                                    mastercursor1.close();
                                }
                                mastercursor1 = dbHelper1.getItemFootertextField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    footertextfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS footertextfield:" + footertextfieldname );
                                    mastercursor1.close();
                                }
                                mastercursor1 = dbHelper1.getItemFooterbgcolorField( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    footerbgcolorfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                    fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                    Eventlog.Logerror( null, "Player", "RSS footerbgcolorfield:" + footerbgcolorfieldname );
                                    mastercursor1.close();
                                }

                                ( ( PlayeritemRss ) playeritemi ).setRssCustomFieldsString( titlefieldname, messagefieldname, imagefieldname, backgroundfieldname, headertextfieldname, headerbgcolorfieldname, footertextfieldname, footerbgcolorfieldname, fieldsattid );


                                mastercursor1 = dbHelper1.getItemPadding( iitemid, itemchildid, 0 );
                                if( mastercursor1 != null ) {
                                    int rssvalue = 0, rssattid = 0;
                                    mastercursor1.moveToFirst();
                                    rssvalue = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                                    rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );

                                    ( ( PlayeritemRss ) playeritemi ).setRssPadding( rssvalue, rssattid );
                                    mastercursor1.close();
                                }
                            }


                            //**************************************
                            //
                            //					Clock ITEM
                            //
                            //**************************************
                            if( typeid == Itemtype.CLOCK ) {

                                Eventlog.Logerror( null, "Player", "addclockitem" );
                                Cursor mastercursor1 = dbHelper1.fetchItemClock( iitemid, itemchildid, 0 );
                                ArrayList<String> mydata = null;
                                String line = "";
                                int rssvalue1, rssattid1;

                                if( mastercursor1 != null ) {
                                    mastercursor1.moveToFirst();
                                    mydata = new ArrayList<>();
                                    // The clock's attribute ids are summed in the same way, and
                                    // loadClock is only called when at least one row was read.
                                    rssattid1 = 0;

                                    for( int j = 0; j < mastercursor1.getCount(); j++ ) {
                                        line = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                                        rssvalue1 = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                                        rssattid1 += rssvalue1;

                                        mydata.add( line );
                                        Eventlog.Logerror( null, "Player", "clockinfo:" + line );

                                        mastercursor1.moveToNext();
                                    }

                                    if( mydata.size() > 0 ) ( ( PlayeritemClock ) playeritemi ).loadClock( mydata, rssattid1 );

                                    mastercursor1.close();

                                }
                            }


                            //Reuse loaded data of an existing RSS or weather item with the same checksum
                            if( playeritemi.TypeID == Itemtype.RSSFEED || playeritemi.TypeID == Itemtype.WEATHER )
                                for( Playeritem itemi : playerItems.Items ) {
                                    // An RSS or weather item with the same ItemID and checksum
                                    // that is already in the list hands over its loaded data, so
                                    // the new entry does not start with empty content. Only the
                                    // data is copied when it is non-null.
                                    if( itemi.ItemID == playeritemi.ItemID && itemi.getChecksum() == playeritemi.getChecksum() ) {
                                        Eventlog.Logerror( null, "Player", "RSS or Weather already exists, using existing" );
                                        if( ( playeritemi.TypeID == Itemtype.RSSFEED ) && ( ( ( PlayeritemRss ) itemi ).getRSS() != null ) )
                                            ( ( PlayeritemRss ) playeritemi ).copyRSS( itemi );
                                        if( ( playeritemi.TypeID == Itemtype.WEATHER ) && ( ( ( PlayeritemWeather ) itemi ).getWeater() != null ) )
                                            ( ( PlayeritemWeather ) playeritemi ).copyWeather( itemi );
                                    }
                                }


                            //Set priority on first item
                            if( priorityset == 2 && !priorityitemfound ) {
                                // priorityitemfound is local to this call, so within this folder
                                // only the first placed item with play order 2 gets
                                // Playordersource 1, and each nested folder marks its own first
                                // item.
                                priorityitemfound = true;
                                playeritemi.Playordersource = 1;
                            } else {
                                playeritemi.Playordersource = 0;
                            }

                            int k;
                            //check to avoid duplicates
                            int size = playerItems.size();

                            // The entry at idx is reconciled with the new item. If idx is past the
                            // end, the item is appended. If the checksum at idx matches, the new
                            // object replaces it in place.
                            if( idx < size ) {
                                if( playerItems.get( idx ).getChecksum() != playeritemi.getChecksum() ) {
                                    // Same item and child but a different checksum: nothing is
                                    // inserted, the existing entry stays at idx, and idx still
                                    // advances.
                                    if( playerItems.get( idx ).ItemID == playeritemi.ItemID && playerItems.get( idx ).ItemchildID == playeritemi.ItemchildID ) {
                                    } else {
                                        // Otherwise the rest of the list is searched for an entry
                                        // with the same checksum, and that entry is moved to idx
                                        // instead of storing the new object.
                                        boolean exists = false;
                                        for( k = idx; k < playerItems.size(); k++ ) {
                                            if( playerItems.get( k )
                                                .getChecksum() == playeritemi.getChecksum() ) {
                                                exists = true;
                                                //Move existing playeritem to new location
                                                Playeritem itemm = playerItems.get( k );
                                                // Inserting at idx shifts the found entry to k+1,
                                                // which is why that index is removed. For example,
                                                // with [A,B,C], idx 0 and a match at k=2, the list
                                                // becomes [C,A,B,C] and then [C,A,B].
                                                playerItems.Items.add( idx, itemm );
                                                playerItems.Items.remove( k + 1 );
                                                break;
                                            }
                                        }

                                        if( !exists ) {
                                            // No match was found, so the new item is inserted at
                                            // idx and the later entries shift right by one.
                                            playerItems.Items.add( idx, playeritemi );
                                        }

                                    }
                                } else {
                                    playerItems.Items.set( idx, playeritemi );
                                }
                            } else { playerItems.add( playeritemi ); }

                            if( playeritemi.TypeID == Itemtype.WEATHER ) {

                                // A weather item is loaded only if its data exists and has not
                                // started. Data copied from an earlier entry has usually started
                                // already and is left to its own refresh.
                                if( ( ( PlayeritemWeather ) playeritemi ).getWeater() != null ) {
                                    //if already loaded not load again, wait for refresh timer event

                                    if( !( ( PlayeritemWeather ) playeritemi ).getWeater().Started )
                                    {
                                        ( ( PlayeritemWeather ) playeritemi ).loadWeather();
                                    }

                                }
                            }
                            if( playeritemi.TypeID == Itemtype.RSSFEED ) {
                                // The same rule applies to RSS: only a feed that is not yet
                                // started is loaded here.
                                if( ( ( PlayeritemRss ) playeritemi ).getRSS() != null ) {
                                    Eventlog.Logerror( null, "Player", "loadrss item:" + playeritemi.ItemID );

                                    if( !( ( PlayeritemRss ) playeritemi ).getRSS().Started ) {  //If just created
                                        Eventlog.Logerror( null, "Player", "RSS not started, load" );
                                        ( ( PlayeritemRss ) playeritemi ).loadRSS();
                                    } else {
                                        Eventlog.Logerror( null, "Player", "RSS already started, not load" );
                                    }
                                }
                            }
                            // The count of today's plays is read from the usage counters for this
                            // item and child.
                            playeritemi.RepeatsToday = Usage.getItemUsageCounterToday( iitemid, itemchildid );
                            // idx advances only for entries that reached placement, so skipped
                            // rows leave the following items at the same position.
                            idx++;

                        }

                    } else if( typeid == Itemtype.PLAYERITEMGROUP || typeid == Itemtype.PLAYERPLAYLIST ) {//Found PlayerItemGroup or Playlist
                        // The nested folder receives this item's merged settings, the combined
                        // checksum and the extended trigger list. The caller's date window is
                        // passed on unchanged, and iitemid is passed as the campaign id. The
                        // returned value is where this folder continues writing.
                        idx = PlaylistFolderAdd( iitemid, parentstart, parentend, idx, parentchecksum + checksum, coords, workinghrs, playerAttMask, dynamic, fullscreeni, playlistid, repeatsi, maxperdayi, mindelayi, filleri, walldevices, triggersi, godmodei, switcheffectcopy, priorityset, iitemid, weighti );
                    }
                    i_cursor.moveToNext();
                }

                // This is the position after the last entry written by this folder and its
                // subfolders.
                return idx;
            } catch( Exception e ) {
                // An exception here stops the remaining rows of this folder but not the caller,
                // which continues from the idx returned below.
                Eventlog.Logerror( 0, "Player", "PlaylistFolderAdd()", "slot:" + myslot, e, 0, 0 );
                e.printStackTrace();
            } finally {
                // Only the folder cursor is closed here. The attribute and lookup cursors are
                // closed where they are read.
                if( i_cursor != null ) i_cursor.close();
            }
            return idx;
        } catch( Throwable undeclared$ ) {
            throw rethrow$( undeclared$ );
        }
    }
}
