package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilsnet;
import java.util.ArrayList;

public class Player {

    private class Walldevices {
        public ArrayList<Walldevice> Devices;
        public String MasterIPv4;
        public int MySlot;

        public Walldevices(ArrayList<Walldevice> devices){
            this.Devices=devices;
            Context settingsContext = context;
            SharedPreferences settingsPreferences = settingsContext.getSharedPreferences("ee.melvenia.travelmm", android.content.Context.MODE_PRIVATE);
            String CustomerKey = settingsPreferences.getString("customerkey", "");

            // If no device matches the customer key, MySlot stays 0. If several match, the last
            // one wins.
            for (Walldevice device : devices){
                if (device.DeviceUID.equals(CustomerKey)){
                    this.MySlot=device.Slot;
                }
            }
        }
    }

    private static class Walldevice {
        public int Slot;
        public String DeviceUID;
        public String IPv4;

        public Walldevice(int slot, String deviceuid){
            this.Slot=slot;
            this.DeviceUID=deviceuid;
        }

        /**
         * Expects "slot,uid". On a parse failure the error is only logged, leaving Slot 0 and
         * DeviceUID null.
         */
        public Walldevice(String walldevicestr){
            String[] ws = walldevicestr.split(",");
            try {
                this.Slot = Integer.parseInt(ws[0]);
                this.DeviceUID = ws[1];
            }catch (Exception ex){
                Eventlog.Logerror(null,"Player","Walldevice" + ex.getMessage());
            }
        }
    }

    private static class DynPlayerItem {
        public int ItemID;
        public int Repeats;
        public int Duration;
        public int LoopNumber;
        public int LoopPos;
        public int Weight;

        public DynPlayerItem(int itemid, int repeats, int duration, int loopnumber, int looppos, int weight){
            this.ItemID=itemid;
            this.Repeats=repeats;
            this.Duration=duration;
            this.LoopNumber=loopnumber;
            this.LoopPos=looppos;
            this.Weight=weight;
        }
    }

    private final Playeritems playerItems = new Playeritems();

    private Playeritem item = null;
    /**
     * Volatile because the command listener writes these fields and the worker threads read them.
     */
    public volatile long Nextshowtime = 0;

    private Directcommand command;
    private Thread mtmthread;
    private Thread startthread;
    private long Mastertimedelta=0;
    private long deltamin=-1;

    public volatile boolean Wallsync=false;
    public volatile boolean Wallenabled=false;
    public volatile boolean Wallmaster=false;
    public volatile int NextparentitemID =0;
    private boolean CLOSING = false;

    private Long[] mastertimes = new Long[10];
    private int mastertimescount = 0;

    private float playpercent = 0;

    private ArrayList<DynPlayerItems> CheckDynamicPlaylist(){
        Eventlog.Logerror(null,"Player","CheckDynamicPlaylist");
        ArrayList<DynPlayerItems> dynplayerItems=new ArrayList<>();
        ArrayList<Integer> playlistids=new ArrayList<>();

        int oldplaylistID=-1;

        for (int i=0;i<playerItems.Items.size();i++){

            // A playlist ID is recorded only where it differs from the previous item's, so this
            // assumes items of one playlist are adjacent. A dynamic playlist split by another one
            // is listed twice.
            if (playerItems.Items.get(i).Dynamic && playerItems.Items.get(i).PlaylistID!=oldplaylistID){
                //lisame selle dynamic PL kohta tehtud nimekirja indeksi
                playlistids.add(playerItems.Items.get(i).PlaylistID);
            }
            oldplaylistID=playerItems.Items.get(i).PlaylistID;
        }

        Eventlog.Logerror(null,"Player","dyn pl count:" + playlistids.size());

        for(int id:playlistids){
            DynPlayerItems dynplaylist=new DynPlayerItems();

            int LoopSizeMax=0;
            int RepeatsPerLoopMax=0;
            boolean CampaignWaitLoopBreak=false;
            int SequentCampaignID=0;

            for(Playeritem item:playerItems.Items){
                if (id== item.PlaylistID){

                    // Only unweighted items set the per-loop maximum.
                    if (item.RepeatsPerLoop>RepeatsPerLoopMax && item.Weight==0){
                        RepeatsPerLoopMax=item.RepeatsPerLoop;
                    }

                    // filler items start in loop 0, others in loop 1
                    int loopnumbe = item.Filler ? 0 : 1;

                    DynPlayerItem dynitem=new DynPlayerItem(item.ItemID,item.RepeatsPerLoop,item.Lenght,loopnumbe,0, item.Weight);

                    //playorder sequental
                    if (item.Playorder==2 && CampaignWaitLoopBreak && item.CampaignID>0 && item.CampaignID==SequentCampaignID){
                        //kui see on sama kampaania tekst, pole ühele minutele kaetavuse kindlustamiseks seda lisada
                        dynitem.LoopNumber=0;
                    }
                    else if (item.CampaignID>0){//kampaania peale oleme
                        // Any later item with a different campaign ID becomes the new sequential
                        // campaign.
                        SequentCampaignID=item.CampaignID;
                        LoopSizeMax+=item.RepeatsPerLoop;
                        CampaignWaitLoopBreak=true;
                    }
                    else if (item.Weight==0){
                        LoopSizeMax+=item.RepeatsPerLoop;
                    }

                    dynplaylist.Items.add(dynitem);
                }
            }

            // Rounds the loop count up. Example: repeats 3+2+4=9 with a largest weight-0 repeat of
            // 4 gives 3 loops. With RepeatsPerLoopMax 0 the float division gives NaN or Infinity,
            // which the int cast turns into 0 or Integer.MAX_VALUE.
            LoopSizeMax=(int) Math.ceil((float) LoopSizeMax/RepeatsPerLoopMax);
            Eventlog.Logerror(null,"Player","LoopSizeMax:" + LoopSizeMax);

            dynplaylist.LoopSizeMax=LoopSizeMax;
            dynplaylist.setPlaylistID(id);
            //koostame ühes looptsyklis mängiva läbi
            dynplaylist.makeDynamicPlaylist();

            //logime:
            Eventlog.Logerror(null,"Player","dyn ----------");
            for (DynPlayerItem di:dynplaylist.Items){
                Eventlog.Logerror(null,"Player","dyn itemid:" + di.ItemID +
                        " r:" + di.Repeats + " LOOP:" + di.LoopNumber + " POS:" + di.LoopPos);
            }

            dynplayerItems.add(dynplaylist);
        }

        return dynplayerItems;
    }

    private Context context;
    private AppState ap;
    private int myslot;

    private long AverageMastertime(long newtime){

        long totaltime = 0;

        Eventlog.Logerror(4,"Player","WSP newtime:" + newtime);

        // Rolling window of the last 10 offsets. Once it is full, entries shift right, the newest
        // goes to index 0 and the oldest at index 9 falls out.
        if (this.mastertimescount<10){
            this.mastertimes[this.mastertimescount]=newtime;
            this.mastertimescount++;
        }
        else {
            System.arraycopy(this.mastertimes, 0, this.mastertimes, 1, this.mastertimes.length - 1);
            this.mastertimes[0] = newtime;
        }

        //keskmistame
        for (int i=0;i<this.mastertimescount;i++){
            totaltime=totaltime+this.mastertimes[i];
        }

        // The count is at least 1 here because it is incremented before this point.
        totaltime=totaltime/this.mastertimescount;

        Eventlog.Logerror(4,"Player","WSP count:" + this.mastertimescount + " average:" + totaltime);

        return totaltime;
    }

    private void checkstartWallConnection(){
        final SharedPreferences settings = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);

        this.ap.wallslot=settings.getInt("wallslot",0);

        // Wall sync runs only when a wall slot is configured and this player is slot 1.
        if (this.ap.wallslot>0 && this.myslot==1){
            Eventlog.Logerror(4,"Player","WSP wall enabled start directcommand");
            Wallenabled=true;

            command = new Directcommand(context);

            final String wallmaster;
            wallmaster = settings.getString("wallmaster", null);

            String myipv4 = Utilsnet.getIPAddress(true);

            Eventlog.Logerror(3,"Player","WSP ip:" + myipv4 + " wallmaster ip:" +wallmaster,"");

            // The master role goes to the device whose own IPv4 equals the stored wallmaster
            // address. Every other device connects to it as a client.
            if (myipv4.equals(wallmaster)){

                Wallmaster = true;
                Eventlog.Logerror(4,"Player","Wallmaster=true");

                command.setCommandListener(new Directcommand.CommandListener() {
                    @Override
                    public void onCommand(Directcommand.CommandEvent event) {
                        // On the master, receiving any command marks the wall as synced.
                        if (!Wallsync) Wallsync=true;

                        switch (event.getCommand()){
                            case "PLAYLIST":
                                // the playlist is received but not processed
                                break;

                        }
                    }
                });

                command.Listen();
            }
            else {

                command.setDataEventListener(new Directcommand.BigscreenEventListener() {
                    @Override
                    public void BigscreenConnected() {
                        //BigscreenConnected
                        Nextshowtime = 0;
                        Eventlog.Logerror(4, "Player", "BigscreenConnected");

                        command.setCommandListener(new Directcommand.CommandListener() {
                            @Override
                            public void onCommand(Directcommand.CommandEvent event) {
                                switch (event.getCommand()) {
                                    case "ITM":
                                        //master pani meile andmed
                                        int masterprepitem = Integer.parseInt(event.getParameter());
                                        if (masterprepitem > 0)
                                            NextparentitemID = masterprepitem;
                                        else
                                            Eventlog.Logerror(null, "Player", "ITM masterprepitem:" + masterprepitem);

                                        long masternextshowtime = Long.parseLong(event.getParameter2());

                                        if (masternextshowtime > 0) {
                                            // Adding the delta turns the master's show time into
                                            // this device's elapsedRealtime scale.
                                            Nextshowtime = masternextshowtime + Mastertimedelta;
                                            Eventlog.Logerror(null, "Player", "ITM receive Nextshowtime: " + Nextshowtime);

                                            // A show time more than 1 s in the past is dropped, so
                                            // the start thread keeps asking.
                                            if (Nextshowtime + 1000 < SystemClock.elapsedRealtime()) {
                                                Eventlog.Logerror(null, "Player", "ITM Nextshowtime+1s<SystemClock.elapsedRealtime() Nextshowtime reset 0");
                                                Nextshowtime = 0;
                                            }
                                        } else {
                                            Eventlog.Logerror(null, "Player", "ITM masterNextshowtime<=0 Nextshowtime reset 0");
                                            Nextshowtime = 0;
                                        }

                                        break;

                                    case "PNG":
                                        //kui käsk PING
                                        long lts = Long.parseLong(event.getParameter());
                                        long t6 = SystemClock.elapsedRealtime() - lts;
                                        Eventlog.Logerror(null, "Player", "Deltatime:" + t6 / 2);
                                        break;

                                    case "MTM":

                                        long t1 = Long.parseLong(event.getParameter());

                                        long t21 = Long.parseLong(event.getParameter2());
                                        long t31 = Long.parseLong(event.getParameter3());

                                        long t4 = SystemClock.elapsedRealtime();


                                        long d1 = t4 - t1;    //pingi pikkus
                                        long usedTime = d1 /2;  //see on kasutlik
                                        long serverwaittime = t31 - t21;
                                        long d =d1 - serverwaittime;    //tegelik ping pikkus

                                        // This is the local clock minus the master clock, averaged
                                        // over both legs. Example: t1=1000, t2=5010, t3=5012,
                                        // t4=1022 gives -((4010)+(-3990... see next)) with
                                        // t2-t1=4010 and t3-t4=3990, so -(8000)/2 = -4000, and
                                        // master time 5000 maps to local 1000.
                                        long mastertimedelta = (-(t21 - t1 + t31 - t4)) / 2;

                                        long mastertimedelta2 = t1 - t21 - usedTime;

                                        // A sample is rejected when its half round trip is at
                                        // least the last accepted one and at least 20 ms, unless
                                        // its offset moved more than 1 s from the current delta
                                        // while the half round trip is under 1 s. An accepted
                                        // sample replaces deltamin, so deltamin can also grow.
                                        if (usedTime >= deltamin && usedTime >= 20 && (Math.abs(mastertimedelta-Mastertimedelta)<=1000 || usedTime>=1000)) {
                                            //läheb suuremaks, jätame vahele
                                            Eventlog.Logerror(null, "Player", "D:" + usedTime + " D2:" + d
                                                    + " T1:" + t1  + " T2:" + t21 + " T3:" + t31 + " T4:" + t4 + " MTD:" + mastertimedelta + " MTD2:" + mastertimedelta2);
                                            ap.wallMonitorData.setCurrentLatency((int) usedTime);

                                        } else {
                                            deltamin = usedTime;
                                            Mastertimedelta = AverageMastertime(mastertimedelta);

                                            Eventlog.Logerror(null, "Player", "new Delta SELECTED D:" + usedTime + " D2:" + d
                                                    + " T1:" + t1 + " T2:" + t21 + " T3:" + t31 + " T4:" + t4 + " MTD:" + Mastertimedelta + " MTD2:" + mastertimedelta2);
                                            ap.wallMonitorData.setLatency((int) usedTime);
                                        }

                                        break;
                                }


                            }
                        });


                        //küsime regulaarsete ajavahemikega (5s) masterist Master Timedelta
                        mtmthread = new Thread(new Runnable() {
                            public void run() {
                                //mastertimedelta
                                while (CLOSING == false && Thread.currentThread().isInterrupted() == false) {
                                    try {
                                        long currt = SystemClock.elapsedRealtime();
                                        command.SendCommand("MTM", String.valueOf(currt), 0);

                                        //pane uni 5s
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                    }

                                }
                            }
                        }, "WS-mtm-thread");
                        mtmthread.start();


                        //kui ITM on vastuseks null ehk 0, siis küsime STM
                        startthread = new Thread(new Runnable() {
                            public void run() {

                                // Keeps requesting ITM and STM until a show time in the future has
                                // arrived from the listener thread.
                                while ((Nextshowtime==0 || Nextshowtime < SystemClock.elapsedRealtime()) && CLOSING == false && Thread.currentThread().isInterrupted() == false) {
                                    //küsime masterist ITM, med data (got ITM)
                                    //kui vastus 0, siis küsime STM
                                    //ootame kuni Nextshowtime>SystemClock.elapsedRealtime()
                                    command.SendCommand("ITM", null, 0);
                                    command.SendCommand("STM", null, 0);

                                    // Waits only while no answer has come. A stale non-zero time
                                    // loops again immediately.
                                    if (Nextshowtime == 0) {
                                        Eventlog.Logerror(4, "Player", "Nextshowtime ==0 after STM wait 1s");
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Eventlog.Logerror(null, "Player", "start thread nextshowtime:" + Nextshowtime + " (" + ((float) (SystemClock.elapsedRealtime() - Nextshowtime) / (float) 1000) + "s)");
                                }

                                Eventlog.Logerror(null, "Player", "leave start thread nextshowtime:" + Nextshowtime + " (" + ((float)(SystemClock.elapsedRealtime()-Nextshowtime)/(float)1000) + "s)");

                                // Reached once a future show time is known or closing was
                                // requested.
                                Wallsync = true;
                            }
                        }, "WS-wall-start");
                        startthread.start();


                        SendPlaylist();
                    }

                    @Override
                    public void onConnectionRetry(Directcommand.SessionEvent event) {

                        final SharedPreferences settings = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
                        final String wallmaster;
                        wallmaster = settings.getString("wallmaster", null);

                        Eventlog.Logerror(4, "Player", "Directcommand setServerIP(" + wallmaster + ")");

                        // Each retry re-reads the master address, so a changed setting applies on
                        // the next retry.
                        command.setServerIP(event.getSessionID(), wallmaster);
                    }

                    @Override
                    public void BigscreensLoaded(Directcommand.BigscreenEvent event) {

                    }

                    @Override
                    public void BigscreenDisconnected() {

                    }
                });

                command.Connect(wallmaster, true);
            }
        }
    }

    public Playeritem getItem(int ItemID){
        int itemssize=playerItems.Items.size();
        for (int i = 0; i < itemssize; i++) {
            Eventlog.Logerror(4,"Player","Items: " + playerItems.Items.get(i).ItemID );
            if (playerItems.Items.get(i).ItemID == ItemID){
                try {
                    // Returns a clone, so callers cannot alter the stored item. Returns null when
                    // the ID is absent or cloning fails.
                    return playerItems.Items.get(i).Clone();

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }

    public Playeritem getAnyTouchItem(){
        int itemssize=playerItems.Items.size();
        Playeritem riitem = null;
        for (int i = 0; i < itemssize; i++) {
            Eventlog.Logerror(4,"Player","Items: " + playerItems.Items.get(i).ItemID );
            // Returns the first item with an any-touch trigger, or null.
            if (playerItems.Items.get(i).AnyTouchTriggerEnabled()){
                try {
                    riitem=playerItems.Items.get(i).Clone();
                    break;

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        if (riitem!=null){
            Eventlog.Logerror(4,"Player","getAnyTouchItem:" + riitem.ItemID );
        }
        else {
            Eventlog.Logerror(4,"Player","getAnyTouchItem: NULL" );
        }

        return riitem;
    }

    public void SendPlaylist(){

        StringBuilder plids= new StringBuilder();
        // Builds a comma-separated list of parent item IDs in play order.
        for (Playeritem item:playerItems.PlayItems){

            if (plids.length() > 0) plids.append(",");
            plids.append(item.ParentitemID);
            Eventlog.Logerror(null,"Player","WSP sendplaylist itemid:" + item.ItemID);
        }
        // Only a wall client sends its playlist.
        if (Wallenabled && !Wallmaster && command!=null) {
            command.SendCommand("PLAYLIST", plids.toString(), 0);
        }
    }

    public void setPlaypercent(float playpercent) {
        this.playpercent = playpercent;
    }

    public float getPlaypercent() {
        return playpercent;
    }

    /**
     * The match ignores case. Returns -1 when nothing matches.
     */
    public int getItemID(String UID){
        synchronized(playerItems){
            for (Playeritem item:playerItems.Items){
                if (item.ItemUID.equalsIgnoreCase(UID))
                    return item.ItemID;
            }
        }

        return -1;
    }

    public String getPlaylist(){
        String ret =  "[";

        SharedPreferences downloadpreferences = context.getSharedPreferences("ee.melvenia.travelmm.options", android.content.Context.MODE_PRIVATE);
        String host = downloadpreferences.getString("hostdownload","");

        int cnt=0;
        for (Playeritem item:playerItems.PlayItems){
            // Each entry holds the item UID and a thumbnail URL made of the download host,
            // "/tn2X_" and the file name.
            if (item.ValidToTriggerPlay()){

                ret = ret + "{\"id\":\"" + item.ItemUID + "\",\"thumb\":\"" + host + "/" + "tn2X_";

                if (item.TypeID==Itemtype.PLAYERVIDEO || item.TypeID==Itemtype.PLAYERPICTURE){
                    // Video and picture thumbnails use the media file name with .mp4 swapped for
                    // .jpg. Other types use a per-type PNG.
                    ret = ret + item.Filename.replace(".mp4",".jpg");
                }
                else {
                    ret = ret + "type" + item.TypeID.getValue() + ".png";
                }

                ret = ret + "\"},";

                cnt++;
            }

            // The count is checked after appending, so at most 101 entries are written.
            if (cnt > 100) break;
        }

        // drop the trailing comma
        if (ret.endsWith(",")) ret= ret.substring(0,ret.length()-1);

        ret = ret + "]";

        return ret;
    }

    public Playeritems getPlayerItems() {
        return playerItems;
    }

    public void getMasterdata(){
        long currt = SystemClock.elapsedRealtime();
        command.SendCommand("ITM", null, 0);
    }

    public void checkDirectcommandConnection(){


    }
}
