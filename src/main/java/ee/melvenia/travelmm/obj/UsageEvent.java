package ee.melvenia.travelmm.obj;

import ee.melvenia.travelmm.lib.Playeritem;

/**
 * One usage record of an item in a slot, kept in AppState's usage log. Status tells the kind (see
 * Usage.createEnd): mode below 1000 is the day's total, mode+1000 a running play, mode+10000 an
 * unsent record, mode+100000 an interrupted play that may resume. Start is the local midnight of
 * the day; End is when the play began (running records) or 0. Duration is in milliseconds.
 * In the usage table Counter is stored in the speed column and Duration in the course column.
 */
public class UsageEvent implements Cloneable {

	private int dbid = 0;
	private int itemid;
	private int itemchildid;
	private long start;
	private long end;
	private int counter;
	private int status;
	private int duration;
	private Playeritem item = null;

	/**
	 * A running or interrupted play, which keeps a copy of its item.
	 */
	public UsageEvent(int itemid, int itemchildid, long start, long end, int counter, int status, int duration, Playeritem item) {
		this(itemid, itemchildid, start, end, counter, status, duration);
		this.item = item;
	}

	public UsageEvent(int itemid, int itemchildid, long start, long end, int counter, int status, int duration) {
		this.itemid = itemid;
		this.itemchildid = itemchildid;
		this.start = start;
		this.end = end;
		this.counter = counter;
		this.status = status;
		this.duration = duration;
	}

	/**
	 * A record read back from the usage table, with its row id as DbID.
	 */
	public UsageEvent(int dbid, int itemid, int itemchildid, long start, long end, int counter, int status, int duration) {
		this(itemid, itemchildid, start, end, counter, status, duration);
		this.dbid = dbid;
	}

	public int DbID() {
		return dbid;
	}

	public int ItemID() {
		return itemid;
	}

	public int ItemchildID() {
		return itemchildid;
	}

	public long Start() {
		return start;
	}

	public long End() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public int Counter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public void increaseCounter() {
		counter++;
	}

	public int Status() {
		return status;
	}

	public int Duration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void addDuration(int duration) {
		this.duration += duration;
	}

	public Playeritem Item() {
		return item;
	}

	/**
	 * Drops the item copy so that a record leaving the log does not hold it.
	 */
	public void Itemclear() {
		item = null;
	}

	/**
	 * Shallow copy: the clone shares the Playeritem.
	 */
	public UsageEvent Clone() throws CloneNotSupportedException {
		return (UsageEvent) super.clone();
	}
}
