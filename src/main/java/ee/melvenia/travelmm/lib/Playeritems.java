/*
 * Chooses which playlist item plays next. Items holds every known item, PlayItems is the current
 * play list that the cursor NextSelectedIndex walks, and PriorityItems is a queue of clones that
 * CheckCoordinate fills when the position enters an item's GPS coverage. Nextitem and Previtem
 * take the queue head first, and otherwise move the cursor, skipping positions that fail the
 * Godmode-aware validity check. Dynamic filler slots and campaign play-order slots are replaced by
 * items found through fillerindex and per-campaign cursors. The caller gets a clone of the chosen
 * item; SetLastPlayed updates the matching entry in Items to count daily repeats.
 */
package ee.melvenia.travelmm.lib;

import android.util.Log;

import ee.melvenia.travelmm.yld.Itemtype;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class Playeritems {
    private static final String TAG = "Playeritems";
    public ArrayList<Playeritem> Items = new ArrayList<Playeritem>();
    /**
     * Can be swapped whole by setPlayItems; the cursors below index into this list, not into
     * Items.
     */
    public ArrayList<Playeritem> PlayItems = new ArrayList<Playeritem>();
    public ArrayList<Playeritem> PriorityItems = new ArrayList<Playeritem>();
    /**
     * Index in PlayItems of the item most recently chosen; next() moves it forward one step before
     * it looks.
     */
    private int NextSelectedIndex=0;
    /**
     * Clone of the last chosen item, returned by Nextitem, Previtem and getItemByIndex, and
     * compared with GPS items in CheckCoordinate.
     */
    private Playeritem nextitem;
    /**
     * Scan position used to pick loop 0 fillers for dynamic filler slots; it is kept between calls
     * so fillers rotate.
     */
    private int fillerindex=0;


    private ArrayList<Playordercampaign> playordercampaigns = new ArrayList<Playordercampaign>();

    public Playeritems() {
    }

    /**
     * Replaces the list. Filler and campaign cursors past the new end restart at 0, and the
     * play cursor moves to the last item, so next() still starts at 0.
     */
    public synchronized void setPlayItems(ArrayList<Playeritem> playItems) {
        PlayItems = playItems;
        if (PlayItems != null) {
            if (fillerindex >= PlayItems.size()) fillerindex = 0;
            if (NextSelectedIndex >= PlayItems.size()) NextSelectedIndex = PlayItems.size() - 1;
            for (Playordercampaign poc : playordercampaigns)
                if (poc.Currentindex >= PlayItems.size()) poc.Currentindex = 0;
        }
    }

    /**
     * Counts Items, not PlayItems.
     */
    public int size() {return Items.size();}

    public Playeritem Nextitem() {
        next();
        return nextitem;
    }

    public Playeritem Previtem() {
        prev();
        return nextitem;
    }

    private boolean ValidToPlay(Playeritem item){
        if (item.ValidToPlay()) {
            boolean godactive = false;
            Iterator<Playeritem> itr = PlayItems.iterator();
            while (itr.hasNext()) {
                Playeritem o = itr.next();
                // Godmode takes over while any valid Godmode item is in PlayItems. Example: with a
                // valid Godmode item A and a normal item B, only A passes. Once A is no longer
                // valid, only non-Godmode items pass.
                if (o.ValidToPlay() && o.Godmode) {
                    godactive = true;
                    break;
                }
            }
            boolean a = (godactive && item.Godmode) || (!godactive && !item.Godmode);
            Eventlog.Logerror(4,  TAG, "ValidToPlay()", "itemid:"+item.ItemID+" item valid:true"+" godactive:" + godactive+" item godmode:"+item.Godmode);
            return a;
        }
        else {
            Eventlog.Logerror(4, TAG,  "ValidToPlay()", "itemid:"+item.ItemID+" valid:false");
            return false;
        }
    }

    public void RevBackOne()
    {
        // Moves the cursor back one with wraparound so the following next() picks the same
        // position again; with 4 items, a cursor at 0 becomes 3 and next() then returns index 0.
        NextSelectedIndex--;
        if(NextSelectedIndex<0) NextSelectedIndex=PlayItems.size()-1;
    }
    /**
     * The priority queue head is taken and removed first. Otherwise the cursor advances with
     * wraparound, and unplayable positions are skipped by calling next() again. The playcount
     * check stops this when nothing is playable; WSIOT items are left out of the count.
     */
    private void next()
    {
        Eventlog.Logerror(null, TAG, "next");
        try {
            int playcount=0;
            for (Iterator<Playeritem> itr = PlayItems.iterator(); itr.hasNext(); ) {
                Playeritem o = itr.next();
                Eventlog.Logerror(4,  TAG, "playitems: " + o.ItemID+" pid:"+o.ParentitemID);
                // Loop 0 dynamic fillers and play order 2 items of source 0 are not picked at their
                // own position, so they are not counted.
                if (ValidToPlay(o) && o.TypeID != Itemtype.WSIOT && !(o.Dynamic && o.Filler && o.LoopNumber == 0)
                        && !(o.Playorder == 2 && o.Playordersource == 0)) playcount++;
            }
            // Queued GPS items play even when no listed item is playable.
            if(playcount>0 || PriorityItems.size()>0) {
                if (PriorityItems.size() > 0) {
                    Eventlog.Logerror(null, TAG, "select prior found itemid:" + PriorityItems.get(0).ItemID);
                    nextitem = PriorityItems.get(0).Clone();
                    PriorityItems.remove(0);
                } else {
                    NextSelectedIndex++;
                    if (NextSelectedIndex >= PlayItems.size()) NextSelectedIndex = 0;
                    Eventlog.Logerror(4,  TAG, "SWP Next() NextSelectedIndex:" + NextSelectedIndex);
                    Playeritem tmpitems = PlayItems.get(NextSelectedIndex);
                    // A dynamic filler slot with loop number above 0 takes the next loop 0 filler
                    // of the same playlist. At most three positions from fillerindex are checked;
                    // with 6 items and fillerindex 5, those are 5, 0 and 1, and if none match the
                    // slot item itself is used.
                    if (tmpitems.Dynamic && tmpitems.Filler && tmpitems.LoopNumber > 0) {
                        int searchindex = 0;
                        while (searchindex < 3) {
                            searchindex++;
                            if(PlayItems.get(fillerindex).Filler && PlayItems.get(fillerindex).PlaylistID==tmpitems.PlaylistID && PlayItems.get(fillerindex).LoopNumber==0){
                                tmpitems = PlayItems.get(fillerindex);
                                fillerindex++;
                                if(fillerindex>=PlayItems.size()) fillerindex=0;
                                break;
                            } else {
                                fillerindex++;
                                if (fillerindex >= PlayItems.size()) fillerindex = 0;
                            }
                        }
                    } else if (tmpitems.Dynamic && tmpitems.Filler && tmpitems.LoopNumber == 0) {
                        tmpitems = null;
                    } else if (tmpitems.Playorder == 2 && tmpitems.Playordersource == 1) {
                        int searchindex = 0;
                        while (searchindex < PlayItems.size()) {
                            searchindex++;
                            Playordercampaign poc = checkPlayorder(tmpitems);
                            if (PlayItems.get(poc.Currentindex).Playorder == 2 && PlayItems.get(poc.Currentindex).CampaignID == tmpitems.CampaignID) {
                                tmpitems = PlayItems.get(poc.Currentindex);
                                poc.Currentindex++;
                                if (poc.Currentindex >= PlayItems.size())
                                    poc.Currentindex = 0;
                                break;
                            } else {
                                poc.Currentindex++;
                                if (poc.Currentindex >= PlayItems.size())
                                    poc.Currentindex = 0;
                            }
                        }
                    } else if (tmpitems.Playorder == 2 && tmpitems.Playordersource == 0) {
                        tmpitems = null;
                    }
                    // A rejected or replaced-by-null position calls next() again, which advances
                    // the cursor one more step.
                    if (tmpitems != null && ValidToPlay(tmpitems))
                        nextitem = tmpitems.Clone();
                    else {
                        nextitem = null;
                        next();
                    }
                }
            } else nextitem = null;
        }
        catch(Exception ex) {
            Eventlog.Logerror(this.toString(),  TAG, "next() " + ex.getMessage());
            try {
                // After an exception it waits 500 ms and retries from the current cursor.
                Thread.sleep(500);
            }catch(InterruptedException ecc) {
                Eventlog.Logerror(0, TAG, " thread sleep size:" + ((PlayItems!=null)?PlayItems.size():"null"), ex.getMessage());
            }
            next();
        }
        if(nextitem!=null) Eventlog.Logerror(null, TAG, "NEXT NEXTITEM: " + nextitem.ItemID);
        else Eventlog.Logerror(null, TAG,"NEXT NEXTITEM: NULL");
    }

    private void prev()
    {
        Eventlog.Logerror(null, TAG, "prev");
        try {
            int playcount=0;
            for (Iterator<Playeritem> itr = PlayItems.iterator(); itr.hasNext(); ) {
                Playeritem o = itr.next();
                Eventlog.Logerror(4, TAG, "playitems: " + o.ItemID + " pid:" + o.ParentitemID);
                // Unlike next(), every valid item is counted here, fillers and campaign items
                // included.
                if (ValidToPlay(o)) playcount++;
            }
            if (playcount > 0 || (PriorityItems.size() > 0)) {
                if (PriorityItems.size() > 0) {
                    Eventlog.Logerror(null, TAG, "select prior found itemid:" + PriorityItems.get(0).ItemID);
                    nextitem = PriorityItems.get(0).Clone();
                    PriorityItems.remove(0);
                } else {
                    // Two steps back from the current item, with wraparound each time. Example:
                    // with 5 items, cursor 3 gives index 1, and cursor 0 gives 4 and then 3.
                    NextSelectedIndex--;
                    if (NextSelectedIndex < 0) NextSelectedIndex = PlayItems.size() - 1;
                    NextSelectedIndex--;
                    if (NextSelectedIndex < 0) NextSelectedIndex = PlayItems.size() - 1;
                    Eventlog.Logerror(4,  TAG, "SWP Prev() NextSelectedIndex:" + NextSelectedIndex);
                    Playeritem tmpitems = PlayItems.get(NextSelectedIndex);
                    if (ValidToPlay(tmpitems))
                        nextitem = tmpitems.Clone();
                    else {
                        // Undoing one step before the recursive call makes the net move one
                        // position, so invalid items are skipped one at a time.
                        NextSelectedIndex++;
                        prev();
                    }
                }
            } else nextitem = null;
        }
        catch(Exception ex)
        {
            Eventlog.Logerror(this.toString(),  TAG, "prev() " + ex.getMessage());
            try {
                Thread.sleep(500);
            }catch(InterruptedException ecc) {
                Eventlog.Logerror(0, TAG, " thread sleep " + " size:" + PlayItems.size(), ex.getMessage());
            }
            // On an exception the fallback moves forward through next(), not back.
            next();
        }
        if(nextitem!=null) Eventlog.Logerror(null, TAG,"PREV NEXTITEM: " + nextitem.ItemID);
        else Eventlog.Logerror(null, TAG,"PREV NEXTITEM: NULL");
    }
    public Playeritem get(int index)
    {
        return Items.get(index);
    }

    public synchronized void add(Playeritem I)
    {
        Items.add(I);
    }

    public synchronized void remove(int index)
    {
        try{
            Items.get(index).Close();
            Items.remove(index);
        }
        catch(Exception ex) {
            Eventlog.Logerror(0, TAG, "remove()", ex.getMessage());
        }
    }

    public Playeritem getItemByIndex(int index)
    {
        // An out-of-range start becomes 0. The search runs from index to the end, then wraps over
        // 0..index-1, and takes the first item whose own ValidToPlay passes, without the Godmode
        // filter.
        if(index>=PlayItems.size()) index=0;
        int findinx=-1;
        Log.d( TAG,"PlayItems.size():" + PlayItems.size());
        for(int i=index; i<PlayItems.size(); i++)
        {
            if(PlayItems.get(i).ValidToPlay()) {
                try {
                    nextitem = PlayItems.get(i).Clone();
                    findinx=i;
                    break;
                }
                catch(CloneNotSupportedException ex) {
                    Eventlog.Logerror(0, TAG, "getItemByIndex", ex.getMessage());
                    // A failed clone still records the index, so the cursor moves while nextitem
                    // keeps its earlier value.
                    findinx=i;
                }
            }
        }
        if(findinx==-1 && index>0)
        {
            for(int i=0; i<index; i++)
            {
                if(PlayItems.get(i).ValidToPlay()) {
                    try {
                        nextitem = PlayItems.get(i).Clone();
                        findinx=i;
                        break;
                    }
                    catch(CloneNotSupportedException ex) {
                        Eventlog.Logerror(0, TAG, "getItemByIndex", ex.getMessage());
                        findinx=i;
                    }
                }
            }
        }
        if(findinx==-1) nextitem=null;
        else NextSelectedIndex=findinx;
        return nextitem;
    }

    public void CheckCoordinate(GPScoordinate new_coordinate) {
        try {
            Iterator<Playeritem> itr = Items.iterator();
            while (itr.hasNext()) {
                Playeritem o = itr.next();
                // Every item gets the new position, even ones that are not queued.
                o.currentcoordinate = new_coordinate;
                // Only GPS-enabled items in coverage mode 0 are queued, and never twice, since
                // their checksum is compared with the queue. The item now selected is skipped too,
                // so it is not queued again while chosen.
                if(o.GPSenabled() && !isPriorityItem(o) && (nextitem==null || o.getChecksum()!=nextitem.getChecksum()) && o.getCoordinates().Mode==0) {
                    if(o.getCoordinates().CoverageExists(new_coordinate)) {
                        Eventlog.Logerror(this.toString(),  TAG, "priority add:" + o.Filename);
                        PriorityItems.add(o.Clone());
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Eventlog.Logerror(this.toString(),  TAG, "CheckCoordinate " + ex.getMessage());
        }
    }


    public boolean isPriorityItem(Playeritem pitem) {
        int findindex=-1;
        for(int i=0; i<PriorityItems.size(); i++) {
            // Items are matched by checksum, not by reference, because the queue holds clones.
            if(PriorityItems.get(i).getChecksum()==pitem.getChecksum()) {
                findindex=i;
                break;
            }
        }
        return findindex!=-1;
    }

    public void SetLastPlayed(Playeritem item)
    {
        try {
            Calendar now0 = Calendar.getInstance();
            // day0 is local midnight at the start of today.
            now0.set(Calendar.HOUR_OF_DAY, 0);
            now0.set(Calendar.MINUTE, 0);
            now0.set(Calendar.SECOND, 0);
            now0.set(Calendar.MILLISECOND, 0);
            long day0 = now0.getTimeInMillis();
            // set last played
            Calendar now = Calendar.getInstance();
            Iterator<Playeritem> itrI = Items.iterator();
            while (itrI.hasNext()) {
                Playeritem o1 = itrI.next();
                if (item.getChecksum() == o1.getChecksum()) {
                    // The daily counter restarts on the first play of a new day. Example: last
                    // played yesterday with RepeatsToday 5, so it becomes 0 and then 1.
                    if (o1.Lastplayed < day0) o1.RepeatsToday = 0;
                    o1.Lastplayed = now.getTimeInMillis();
                    o1.RepeatsToday++;
                    break;
                }
            }
        }
        catch(Exception ex) {
            Eventlog.Logerror(this.toString(),  TAG, "SetLastPlayed " + ex.getMessage());
        }
    }

    /**
     * Finds the cursor for the item's campaign, keyed by CampaignID, or adds one starting at index
     * 0. Cursors persist, so each campaign resumes where it stopped.
     */
    private Playordercampaign checkPlayorder(Playeritem item) {
        boolean newap=true;
        Playordercampaign Camp=null;
        for (Iterator<Playordercampaign> itr = playordercampaigns.iterator(); itr.hasNext(); ) {
            Camp = itr.next();
            if(Camp.CampaignID==item.CampaignID && item.Playorder==2) {
                newap=false;
                break;
            }
        }
        if(newap) {
            Camp = new Playordercampaign(item.CampaignID);
            Camp.Currentindex=0;
            playordercampaigns.add(Camp);
        }
        return Camp;
    }

    /**
     * One cursor into PlayItems for each campaign; setPlayItems resets it to 0 when the list
     * shrinks below it.
     */
    private class Playordercampaign {
        public int CampaignID;
        public int Currentindex=0;
        public Playordercampaign(int campaignid) {CampaignID=campaignid;}
    }



}
