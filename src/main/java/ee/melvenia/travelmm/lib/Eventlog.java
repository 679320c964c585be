/*
 * Keeps an application event log in two places: a shared in-memory list owned by AppState and a
 * SQLite table reached through EventlogDbAdapter. The Logerror overloads build ErrorEvent objects
 * and queue them in AppState. Numeric-level forms filter by AppState.loglevel, while Event-based
 * forms always store. loadEvents fills memory from the table, and saveEvents inserts only entries
 * whose DbID is 0 and then calls Send, which starts SyncService at most once per ten seconds. Web
 * service requests are kept as events with event id 10001 whose Message is the serialized request,
 * and the fetch, update and delete helpers work on those.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;
import android.util.Log;

import ee.melvenia.travelmm.data.EventlogDbAdapter;
import ee.melvenia.travelmm.obj.ErrorEvent;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.serv.SyncService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;

public class Eventlog {

    private static final String TAG = "Eventlog";

    /**
     * Stores the event only when AppState.loglevel is at least TypeID: with loglevel 3, a TypeID
     * of 4 is dropped while 0 to 3 are kept. The event is queued before the debug print.
     */
    public static void Logerror(int TypeID, String Tag, String Message) {
        Context Tcontext = null;
        AppState tstate = null;
        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            if (tstate.loglevel < TypeID) return;
            tstate.addLogevent(new ErrorEvent(TypeID, Tag, Message, null, 0));
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the debug print whenever AppState could not be reached or the
            // event could not be queued.
            return;
        }

        // Kept in its own try so a failing debug print cannot disturb the event already queued
        // above.
        try {
            Log.d(Tag, Message);
        } catch (Exception e)
        { /* do nothing */ }
    }

    /**
     * Fixed level 4: it records and prints only when loglevel is 4 or more, with no description
     * and event id 0.
     */
    public static void Logerror(String Tag, String Message) {
        Context Tcontext = null;
        AppState tstate = null;
        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            if (tstate.loglevel < 4) return;
            Log.d(Tag, Message);
            tstate.addLogevent(new ErrorEvent(4, Tag, Message, null, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the two-string form but also carries Description. The error paths in this class call
     * it with null there.
     */
    public static void Logerror(String Description, String Tag, String Message) {
        Context Tcontext = null;
        AppState tstate = null;
        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            if (tstate.loglevel < 4) return;
            Log.d(Tag, Message);
            tstate.addLogevent(new ErrorEvent(4, Tag, Message, Description, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The debug output joins message and description with a bar, e.g. "open|disk full". Both the
     * output and the stored event need loglevel of at least TypeID.
     */
    public static void Logerror(int TypeID, String Tag, String Message, String Description) {
        Context Tcontext = null;
        AppState tstate = null;
        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            if (tstate.loglevel < TypeID) return;
            Log.d(Tag, Message + "|" + Description);
            tstate.addLogevent(new ErrorEvent(TypeID, Tag, Message, Description, 0));
        } catch (Exception e) {
            Description = "Logerror error:" + e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Adds the item and child item ids to the stored event; filtering and debug output work as in
     * the four-argument form.
     */
    public static void Logerror(int TypeID, String Tag, String Message, String Description, int ItemID, int ItemchildID) {
        Context Tcontext = null;
        AppState tstate = null;
        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            if (tstate.loglevel < TypeID) return;
            Log.d(Tag, Message + "|" + Description);
            tstate.addLogevent(new ErrorEvent(TypeID, Tag, Message, Description, 0, ItemID, ItemchildID));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The exception must be non-null, since its message and stack trace are written into the
     * description.
     */
    public static void Logerror(int TypeID, String Tag, String Message, String Description, Exception e, int ItemID, int ItemchildID) {
        Context Tcontext = null;
        AppState tstate = null;
        try { //First get app context to check loglevel
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            if (tstate.loglevel < TypeID) return;
            // The debug print needs loglevel 4 or more, even when a lower TypeID lets the event
            // itself be stored.
            if (tstate.loglevel >= 4)
                Log.d(Tag, Message + "|" + Description);

            StringWriter errors = new StringWriter();//For Exception stacktrace
            e.printStackTrace(new PrintWriter(errors));

            // Example: Description "sync" and exception message "timeout" give "sync###timeout###"
            // followed by the full stack trace, so the three parts can be split on ###.
            Description = Description + "###" + e.getMessage() + "###"
                    + errors.toString();

            tstate.addLogevent(new ErrorEvent(TypeID, Tag, Message, Description, 0, ItemID, ItemchildID));

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Event-based forms store with TypeID 3 and the numeric id from event.get(), without checking
     * loglevel; Message stays null.
     */
    public static void Logerror(String Tag, Event event) {
        Context Tcontext = AppState.getAppContext();
        AppState tstate = (AppState) Tcontext;
        try {
            tstate.addLogevent(new ErrorEvent(3, Tag, null, null, event.get())); //Loglevel,Tag,Message,Desc,eventID
            // Unlike the other Event forms, this one prints to the debug log at any loglevel.
            Log.d(Tag, "" + event.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void Logerror(String Tag, Event event, String Description) {
        Context Tcontext = AppState.getAppContext();
        AppState tstate = (AppState) Tcontext;
        try {
            tstate.addLogevent(new ErrorEvent(3, Tag, null, Description, event.get())); //Loglevel,Tag,Message,Desc,eventID
            if (tstate.loglevel >= 4)
                Log.d(Tag, "eventid:" + event.get() + " desc:" + Description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void Logerror(String Tag, Event event, int ItemID, int ItemchildID) {
        Context Tcontext = AppState.getAppContext();
        AppState tstate = (AppState) Tcontext;
        try {
            tstate.addLogevent(new ErrorEvent(3, Tag, null, null, event.get(), ItemID, ItemchildID));
            if (tstate.loglevel >= 4)
                Log.d(Tag, "eventid:" + event.get() + " itemid:" + ItemID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When event is ITEMPLAYINGERROR, Description must be non-null because of the equals call. A
     * "preparing" failure is first passed to Utilities.PrepError with the item id, then logged
     * like the other Event forms.
     */
    public static void Logerror(String Tag, Event event, String Description, int ItemID, int ItemchildID) {
        if (event == Event.ITEMPLAYINGERROR && Description.equals("preparing")) {
            Utilities.PrepError(ItemID);
        }

        Context Tcontext = AppState.getAppContext();
        AppState tstate = (AppState) Tcontext;
        try {
            tstate.addLogevent(new ErrorEvent(3, Tag, null, Description, event.get(), ItemID, ItemchildID));
            if (tstate.loglevel >= 4)
                Log.d(Tag, "eventid:" + event.get() + " desc: " + Description + " itemid:" + ItemID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Matches by comparing the Message of each 10001 event with a fresh serialization of ws, so
     * the same request must serialize to the same string it had when LogWSHttpRequest stored it.
     */
    public static void deleteWSHttpRequest(WSHttpRequest ws) { /* delete request and events with this request */

        /* delete old event from AppState and event when exists in db */
        String fullstring = null;
        EventlogDbAdapter edb = null;
        AppState tstate = (AppState) AppState.getAppContext();
        Cursor res = null;

        try {
            fullstring = Utilities.Serialize(ws);
            // Locks the shared list for the scan. Only the first in-memory match is removed, and
            // the break right after remove keeps the for-each from stepping on the changed list.
            synchronized (tstate.getLogEvent()) {
                for (ErrorEvent event : tstate.getLogEvent()) {
                    if (event.EventID() == 10001 &&
                            event.Message().equals(fullstring)
                    ) {
                        tstate.getLogEvent().remove(event);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "fetchWSHttpRequestUnsent remove event", e.getMessage());
        }


        // The table is checked independently of the memory scan, and every matching row is deleted
        // by its _id, not just the first.
        try {
            edb = new EventlogDbAdapter(tstate.getApplicationContext());
            edb.open();
            res = edb.fetchWSHttpRequests();
            while (res.moveToNext()) {
                ErrorEvent tmp = new ErrorEvent(
                        res.getInt(res
                                .getColumnIndex("_id")),
                        res.getLong(res
                                .getColumnIndex("timestamp")),
                        res.getInt(res
                                .getColumnIndex("typeid")),
                        res.getString(res
                                .getColumnIndex("tag")),
                        res.getString(res
                                .getColumnIndex("message")),
                        res.getString(res
                                .getColumnIndex("description")),
                        res.getInt(res
                                .getColumnIndex("eventid")),
                        res.getInt(res
                                .getColumnIndex("itemid")),
                        res.getInt(res
                                .getColumnIndex("parentitemid")));

                if (tmp.EventID() == 10001 &&
                        tmp.Message().equals(fullstring)
                    ) {
                    edb.deleteEvent(tmp.DbID());
                }

            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "fetchWSHttpRequestUnsent load from db", e.getMessage());
        } finally {
            // Cursor and adapter are closed even when reading a row fails.
            if (res != null) res.close();
            if (edb != null) edb.close();
        }
    }


    /**
     * The result holds references to the same ErrorEvent objects as AppState's list. Status 0
     * marks a request as unsent. An empty list means there are none, and null means the scan
     * failed.
     */
    public static ArrayList<ErrorEvent> fetchWSHttpRequestUnsent() { /* returns array of events where event contains unsent request */
        AppState tstate = (AppState) AppState.getAppContext();
        try {
            ArrayList<ErrorEvent> result = new ArrayList<ErrorEvent>();
            synchronized (tstate.getLogEvent()) {
                for (ErrorEvent tmp : tstate.getLogEvent()) {
                    if (tmp.EventID() == 10001 &&
                            tmp.Status() == 0
                        ) {

                        result.add(tmp);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "fetchWSHttpRequestUnsent", e.getMessage());
        }
        return null;
    }



    /**
     * Both catch branches report through the three-string Logerror with a null description.
     */
    public static void deleteAll() {
        Context Tcontext = null;
        AppState tstate = null;


        EventlogDbAdapter edb = null;
        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            edb = new EventlogDbAdapter(tstate.getApplicationContext());
            edb.open();
            edb.deleteAll();
            // Apart from the 10001 rows, the rows are gone, so those entries still in memory are
            // stored again at the next save.
            synchronized (tstate.getLogEvent()) {
                for (ErrorEvent event : tstate.getLogEvent())
                    if (event != null && event.EventID() != 10001)
                        event.setDbID(0);
            }
        } catch (SQLiteDatabaseLockedException e) {
            Eventlog.Logerror(null, "Eventlog", "Logerror()" + e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(null, "Eventlog", "Logerror()" + e.getMessage());
        } finally {
            if (edb != null)
                edb.close();
        }
    }

    public static void Send() {
        Context Tcontext = AppState.getAppContext();
        AppState tstate = (AppState) Tcontext;
        Context context = tstate.getApplicationContext();

        // Send at most once per 10 seconds
        if (tstate.lasteventlogsent + 10000 < SystemClock.elapsedRealtime()) {
            Intent syncIntent = new Intent(
                    context,
                    ee.melvenia.travelmm.serv.SyncService.class);
            syncIntent.putExtra("eventlogsend", 1);
            context.startService(syncIntent);
            tstate.lasteventlogsent = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Records the request with TypeID 26 and event id 10001, with Message holding the serialized
     * request and Description its ID. No loglevel check is made, so it is stored at any level.
     * That Message is what deleteWSHttpRequest compares later.
     */
    public static void LogWSHttpRequest(WSHttpRequest httpcall) {
        AppState tstate = null;
        try {
            Context Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            // The timestamp is used only in the debug line.
            long timestamp_ms = Calendar.getInstance().getTimeInMillis();
            if (tstate.loglevel >= 4) {
                Log.d(TAG, "logWSHttpRequest()"
                        + " timestamp:" + timestamp_ms
                        + " id:" + httpcall.ID
                );
            }


            String tmpstring = Utilities.Serialize(httpcall);
            tstate.addLogevent(new ErrorEvent(26, "WSHTTPREQUEST", tmpstring, httpcall.ID, 10001));
        } catch (Exception e) {
            Eventlog.Logerror(null, "Eventlog", "Logerror()" + e.getMessage());
        }

    }

    /**
     * Delegates to AppState. It returns false on any exception as well as whenever AppState itself
     * returns false.
     */
    public static boolean updateWSHttpRequestStatus(String id, int status) {
        AppState tstate = null;
        try
        {
            tstate = (AppState) AppState.getAppContext();
                return tstate.updateWSHttpRequestStatus(id, status);
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "updateWSHttpRequestStatus", e.getMessage());
        }
        return false;
    }



    /**
     * Appends every stored row to AppState's list. The row's _id is passed as the constructor's
     * first argument, the same value deleteWSHttpRequest reads back through DbID(), so saveEvents
     * does not insert these rows again.
     */
    public static void loadEvents() {

        Context Tcontext = null;
        AppState tstate = null;
        Cursor res = null;
        EventlogDbAdapter edb = null;

        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            edb = new EventlogDbAdapter(tstate.getApplicationContext());
            edb.open();
            res = edb.fetchEvents();

            while (res.moveToNext()) {
                tstate.addLogevent(new ErrorEvent(
                        res.getInt(res
                                .getColumnIndex("_id")),
                        res.getLong(res
                                .getColumnIndex("timestamp")),
                        res.getInt(res
                                .getColumnIndex("typeid")),
                        res.getString(res
                                .getColumnIndex("tag")),
                        res.getString(res
                                .getColumnIndex("message")),
                        res.getString(res
                                .getColumnIndex("description")),
                        res.getInt(res
                                .getColumnIndex("eventid")),
                        res.getInt(res
                                .getColumnIndex("itemid")),
                        res.getInt(res
                                .getColumnIndex("parentitemid"))));
            }

        } catch (android.database.sqlite.SQLiteDatabaseLockedException e) {
            Eventlog.Logerror(null, "Eventlog", "Logerror()" + e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(null, "Eventlog", "Logerror()" + e.getMessage());
        } finally {
            if (res != null)
                res.close();
            if (edb != null)
                edb.close();
        }
    }

    /**
     * With an empty in-memory list, the table is wiped instead. Either way, Send is called
     * afterwards.
     */
    public static void saveEvents() { /* save only new events (which have dbid 0) */
        Context Tcontext = null;
        AppState tstate = null;
        EventlogDbAdapter edb = null;
        try {
            Tcontext = AppState.getAppContext();
            tstate = (AppState) Tcontext;
            edb = new EventlogDbAdapter(tstate.getApplicationContext());
            edb.open();
            if (tstate.getLogeventCount() != 0) {
                for (ErrorEvent event : tstate.getLogEvent()) {

                    /* Save only new events with dbid 0 */
                    if (event.DbID() == 0) {
                        long rowid = edb.logEvent(
                                event.Timestamp(),
                                event.TypeID(),
                                event.Tag(),
                                event.Message(),
                                event.Description(),
                                event.EventID(),
                                event.ItemID(),
                                event.ItemchildID());
                        // A rowid of 0 or less leaves DbID at 0, so the event is tried again on
                        // the next save.
                        if (rowid > 0)
                            event.setDbID((int) rowid);
                    }
                }
            } else {
                edb.deleteAll();
            }
            Send();

        } catch (android.database.sqlite.SQLiteDatabaseLockedException e) {
            Eventlog.Logerror(null, "Eventlog", "Logerror()" + e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(null, "Eventlog", "Logerror()" + e.getMessage());
        } finally {
            if (edb != null)
                edb.close();
        }
    }


}
