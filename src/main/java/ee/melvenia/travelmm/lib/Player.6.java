package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.os.AsyncTask;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class Player {
	public static interface ItemReadyListener extends EventListener {
		public void ItemReady(ItemReadyEvent evt);
		public void ItemNotReady(ItemReadyEvent evt);
		public void Playlistupdated();
    }
	
	/**
	 * Carries the item, its slot and whether playback is moving backwards.
	 */
	public static class ItemReadyEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private Playeritem item = null;
		private int slot;
		private boolean backwards;

    	public ItemReadyEvent(Object source, Playeritem item, int slot, boolean backwards) {
    		super(source);
    		this.item = item;
    		this.slot = slot;
    		this.backwards = backwards;
    	}
    	public Playeritem getItem(){ return item; }  
    	public int getSlot(){ return slot; }  
    	public boolean getBackwards(){ return backwards; }  
    }

	private class DynPlayerItems {
		
		public int LoopSizeMax;
		public int LoopCount;
		public int DesiredDuration = 0;
		public volatile ArrayList<DynPlayerItem> Items = new ArrayList<DynPlayerItem>();
		public int PlaylistID;
		
		
		private int fillerindex = -1;
		/**
		 * Also reloads DesiredDuration from the database; the adapter is opened and closed per
		 * call.
		 */
		public void setPlaylistID(int playlistId){
			PlaylistID = playlistId;
			ItemDbAdapter itemDbAdapter = new ItemDbAdapter(Player.this.context);
			itemDbAdapter.open();
			DesiredDuration = itemDbAdapter.getDesiredDuration(playlistId, 0, 0);
			itemDbAdapter.close();
		}

		//looping konto hospon itemrepeat ka sama
		public void makeDynamicPlaylist(){
			Eventlog.Logerror( null, "Player", "dyn makeDynamicPlaylist");
			
			Eventlog.Logerror( null, "Player", "dyn Items size:"+Items.size());
			LoopCount = 1;
			int loopDurations = 0;
			int weighttotal = 0;
			
			//m??rame ringide koguk??sused (v.a. must) ning loopcount
			for (DynPlayerItem item : new ArrayList<DynPlayerItem>(Items)){
				if (item.Weight == 0 && item.LoopNumber > 0){
					loopDurations += item.Duration; 
					if (item.Repeats > LoopCount)
						LoopCount = item.Repeats;
				}
				weighttotal += item.Weight;
		
				//dublitseme faili repeat)-1 kordi
				for (int a = 2; a <= item.Repeats; a++) {
					if (item.Weight == 0){
						if (item.LoopNumber > 0)
							loopDurations += item.Duration;
						// Copy number a goes into loop a with LoopPos 0; positions are assigned
						// after sorting.
						Items.add( new DynPlayerItem(item.ItemID, item.Repeats, item.Duration, a, 0, item.Weight));
					}
				}
			}


			//m??rame kaalul lisamise kogusid lisame ringidele
			for (DynPlayerItem item : new ArrayList<DynPlayerItem>(Items)){
				if (item.Weight > 0){
					
					//leiame, mitu esinemist see peaks olema
					int count = (int)(((float)loopDurations * 100f / (100f-(float)weighttotal) * (float)item.Weight/100f)) / item.Duration / LoopCount;
					
					boolean hasweighted = false;
					for (int b = 1; b <= LoopCount; b++) {
						int looppos = 0;
						for (int c = 1; c <= count; c++) {
							looppos ++;
							Items.add( new DynPlayerItem(item.ItemID, item.Repeats, item.Duration, b, looppos, item.Weight));
							hasweighted = true;
						}
					}
					// The original weighted entry is dropped only when copies were made; with
					// count 0 it stays as it was.
					if (hasweighted)
						Items.remove(item);
				}
			}

			//reastame arvutuslikud loopsize, korratud loopposid ei tohi olla
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopNumberComparatorAsc(), new RepeatComparatorDesc()));
			
			int position = 0;
			int prevlooppos = -1;
			for (DynPlayerItem item : Items){
				if (item.LoopNumber > 0 && item.Weight == 0){
					if (item.LoopNumber == prevlooppos)
						position ++;
					else
						position = 1;
					item.LoopPos = position;
					
					prevlooppos = item.LoopNumber;
				}
			}
			
			//peale looppositioonide m????ramist siis taas +- saab tekkida ka looppos > looploopsize
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopNumberComparatorAsc(), new LoopPosComparatorAsc()));
			for (DynPlayerItem item : Items){
				// Mirror loop: with LoopSizeMax 5, loop 2 maps to 4. Only items in loops before
				// their mirror, past LoopSizeMax, are moved and appended to the mirror's end.
				int loop = LoopSizeMax - (item.LoopNumber) + 1;
				
				if (item.LoopNumber > 0 && loop > item.LoopNumber){
					if (item.LoopPos > LoopSizeMax){
						int newLooppos = getLoopPosMax(loop)+1;
						item.LoopNumber = loop;
						item.LoopPos = newLooppos;
					}
				}
			}
			
			
			//kaotame arvutuslikud loopsize, paneme uued loopsizeks loopposid. loopcount
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopPosComparatorAsc(), new LoopNumberComparatorAsc()));
			// LoopCount is recomputed as the highest loop number after the moves.
			LoopCount = 1;			
			for (DynPlayerItem item : new ArrayList<DynPlayerItem>(Items)){
				if (item.LoopNumber > LoopCount){
					LoopCount = item.LoopNumber;
				}
			}
			
			// Example: LoopCount 5 gives 2; only loops 1..2 are candidates for spreading.
			int poolloope = (int)Math.floor((float)LoopCount / 2);
			
			Eventlog.Logerror( null, "Player", "dyn loopcount:"+LoopCount + " poolloope:"+poolloope);

			int prevrepeats = -1;
			prevlooppos = -1;
			for (DynPlayerItem item : Items){
				if (item.LoopNumber > 0){					
					// The list is sorted by position then loop, so this matches consecutive items
					// at the same position in neighbouring loops.
					boolean doit = item.LoopNumber <= poolloope & prevlooppos == item.LoopPos;
					
					if (doit){
						// Never 0: the item itself matches. Example: LoopCount 6 and c 2 give fq
						// 3.0, moving the item 3 loops later.
						int c = getRepeatCountinLoopPos(item.Repeats, item.LoopPos);
						float fq = (float)LoopCount / (float)c;
						
						
						
						Eventlog.Logerror( null, "Player", "dyn CHECK TO MOVE itemid:"+item.ItemID+" r:"+item.Repeats+ " LOOP:"+item.LoopNumber+" POS:"+item.LoopPos+" fq:"+fq);
						if (prevrepeats == item.Repeats  && fq >= 1.5 ){
							int moveaway = (int)fq;
							if (item.LoopNumber + moveaway <= LoopCount){
								Eventlog.Logerror( null, "Player", "dyn MOVE TO itemid:"+item.ItemID+" r:"+item.Repeats+ " LOOP:"+item.LoopNumber+" POS:"+item.LoopPos+" fq:"+fq+" moveaway:"+moveaway);
								moveto(item, moveaway);
							}
						}
						
						Eventlog.Logerror( null, "Player", "dyn itemid:"+item.ItemID+" r:"+item.Repeats+ " LOOP:"+item.LoopNumber+" POS:"+item.LoopPos);
					}
				}
				
				
				// Updated for every item, filler items included.
				prevlooppos = item.LoopPos;
				prevrepeats = item.Repeats;
			}
			
			
			//lisame fillerid
			addFiller();
			
			//sorteerime
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopNumberComparatorAsc(), new LoopPosComparatorAsc()));
			
		}
		
		
		private void addFiller(){
			try {
				//lisame jupid. iga loop peab olema v???rtusega loopsize
				if (LoopCount > 0){
					int loopsize = DesiredDuration / LoopCount;
					
					DynPlayerItem fillerItem = nextFillerItem();
					if (fillerItem != null){
						for (int i=1; i <= LoopCount; i++){
							int iterations = 0;
							// Condition is the total over all numbered loops. The 1000 cap per
							// loop stops zero-duration fillers from looping forever.
							while (getLoopDuration(-1) <= DesiredDuration && iterations < 1000){
								// Filler copies get Repeats 0 and the next free position in loop
								// i.
								Items.add( new DynPlayerItem(fillerItem.ItemID, 0, fillerItem.Duration, i, getLoopPosMax(i)+1, fillerItem.Weight));
								fillerItem = nextFillerItem();
								iterations++;
							}
						}
					}
				}
			}catch(Exception e){ Eventlog.Logerror(0, "Player", "addFiller", e.getMessage()); }

			
		}
		private int getLoopDuration(int looppos){
			int duration = 0;
			for (DynPlayerItem item : Items){
				// -1 sums every item in a numbered loop; fillers in loop 0 are left out.
				if (item.LoopNumber == looppos || (looppos == -1 && item.LoopNumber > 0)){
					duration += item.Duration;
				}
			}
			return duration;
		}
		/**
		 * Round-robin over items with LoopNumber 0, continuing from where the last call stopped.
		 * Returns null when there are none; the count check keeps the while loop from spinning
		 * forever.
		 */
		private DynPlayerItem nextFillerItem(){
			DynPlayerItem ret = null;
			int fillercount = getFillerCount();
			
			if (fillercount > 0){
				while (ret == null){
					fillerindex ++;
					if (fillerindex >= Items.size())
						fillerindex = 0;
		
					if (Items.get(fillerindex).LoopNumber == 0)
						ret = Items.get(fillerindex);
				}
			}
			return ret;
		}
		private int getFillerCount(){
			int fillercount = 0;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopNumber == 0)
					fillercount++;
			}
			return fillercount;
		}
		private int getLoopPosMax(int loopNumber){
			int ret = 0;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopNumber == loopNumber && moveItem.LoopPos > ret)
					ret = moveItem.LoopPos;
			}
			return ret;
		}
		private int getRepeatCountinLoopPos(int repeat, int loopPos){
			int ret = 0;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopPos == loopPos && moveItem.Repeats == repeat)
					ret ++;
			}
			return ret;
		}
		/**
		 * Swaps loop numbers with the first item at the same position in the target loop, so each
		 * loop keeps its item count; with no such item the target just shifts.
		 */
		private void moveto(DynPlayerItem targetitem, int dist){			
			DynPlayerItem swapitem = null;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopPos == targetitem.LoopPos){
					if (moveItem.LoopNumber == targetitem.LoopNumber + dist){
						swapitem = moveItem;
						break;
					}
				}
			}
			if (swapitem != null){
				int tmp = swapitem.LoopNumber;
				swapitem.LoopNumber = targetitem.LoopNumber;
				targetitem.LoopNumber = tmp;
			}
			else
				targetitem.LoopNumber += dist;
		}
		
		public class DynPlayerItemChainedComparator implements Comparator<DynPlayerItem> {
		    private List<Comparator<DynPlayerItem>> listComparators;

		    @SafeVarargs
			public DynPlayerItemChainedComparator(Comparator<DynPlayerItem>... comparators) {
		        this.listComparators = Arrays.asList(comparators);
		    }

			@Override
			public int compare(DynPlayerItem item1, DynPlayerItem item2) {

	                for (Comparator<DynPlayerItem> comparator : listComparators) {
	                    int result = comparator.compare(item1, item2);
	                    if (result != 0)
	                        return result;
	                }
	                return 0;

			}
		}		
		private class LoopNumberComparatorAsc implements Comparator<DynPlayerItem> {
		    @Override
		    public int compare(DynPlayerItem item1, DynPlayerItem item2) {
		        int a1 = item1.LoopNumber;
		        int a2 = item2.LoopNumber;
		        // Subtraction is used; fine for the small loop numbers here.
		        return a1 - a2;
		    }
		}		
		private class LoopPosComparatorAsc implements Comparator<DynPlayerItem> {
		    @Override
		    public int compare(DynPlayerItem item1, DynPlayerItem item2) {
		        int a1 = item1.LoopPos;
		        int a2 = item2.LoopPos;
		        return a1 - a2;
		    }
		}
		private class RepeatComparatorDesc implements Comparator<DynPlayerItem> {
		    @Override
		    public int compare(DynPlayerItem item1, DynPlayerItem item2) {
		        int a1 = item1.Repeats;
		        int a2 = item2.Repeats;
		        return a2 - a1;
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

		public DynPlayerItem(int itemid, int repeat, int duration, int loop, int looppos, int weight){
			this.ItemID = itemid;
			this.Repeats = repeat;
			this.Duration = duration;
			this.LoopNumber = loop;
			this.LoopPos = looppos;
			this.Weight = weight;
		}
	}
	private final Playeritems playerItems = new Playeritems();
	private Context context;
	private Playeritem item = null;

	
	private class setLastPlayedTask extends AsyncTask<Void, Void, Void> {
		Playeritem item;
		public setLastPlayedTask(Playeritem item){
			this.item = item;
		}

		/**
		 * Runs off the UI thread; marks only the first item with a matching checksum.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			for (int i=0; i < playerItems.Items.size(); i++){
				Playeritem tempItem = playerItems.Items.get(i);
				
				if (tempItem.getChecksum() == item.getChecksum()){
					playerItems.SetLastPlayed(tempItem);
					break;
				}
			}
			return null;
		}		
		@Override
		protected void onPostExecute(Void result){
		}
	}
}
