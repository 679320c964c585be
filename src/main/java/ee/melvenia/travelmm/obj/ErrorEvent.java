package ee.melvenia.travelmm.obj;

import java.util.Calendar;

/**
 * One event log entry. AppState keeps these in memory, Eventlog stores them through
 * EventlogDbAdapter and EventlogSync uploads them. An entry made in the program has DbID 0 until
 * it is stored or read back from the database; Status 0 means not sent.
 */
public class ErrorEvent implements Cloneable {

	private int dbid = 0;
	private long timestamp;
	private int typeid;
	private String tag;
	private String message;
	private String description;
	private int eventid;
	private int itemid = 0;
	private int itemchildid = 0;
	private int status = 0;

	/**
	 * A new entry, stamped with the current time in epoch milliseconds.
	 */
	public ErrorEvent(int typeid, String tag, String message, String description, int eventid) {
		this.timestamp = Calendar.getInstance().getTimeInMillis();
		this.typeid = typeid;
		this.tag = tag;
		this.message = message;
		this.description = description;
		this.eventid = eventid;
	}

	/**
	 * A new entry about one item; itemchildid goes to the parentitemid column and element.
	 */
	public ErrorEvent(int typeid, String tag, String message, String description, int eventid, int itemid, int itemchildid) {
		this(typeid, tag, message, description, eventid);
		this.itemid = itemid;
		this.itemchildid = itemchildid;
	}

	/**
	 * An entry read back from the eventlog table (_id, timestamp, typeid, tag, message,
	 * description, eventid, itemid, parentitemid). Only rows with status 0 are read, so Status
	 * stays 0.
	 */
	public ErrorEvent(int dbid, long timestamp, int typeid, String tag, String message, String description, int eventid, int itemid, int itemchildid) {
		this.dbid = dbid;
		this.timestamp = timestamp;
		this.typeid = typeid;
		this.tag = tag;
		this.message = message;
		this.description = description;
		this.eventid = eventid;
		this.itemid = itemid;
		this.itemchildid = itemchildid;
	}

	public int DbID() {
		return dbid;
	}

	public long Timestamp() {
		return timestamp;
	}

	public int TypeID() {
		return typeid;
	}

	public String Tag() {
		return tag;
	}

	public String Message() {
		return message;
	}

	public String Description() {
		return description;
	}

	public int EventID() {
		return eventid;
	}

	public int ItemID() {
		return itemid;
	}

	public int ItemchildID() {
		return itemchildid;
	}

	public int Status() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDbID(int dbid) {
		this.dbid = dbid;
	}

	/**
	 * All fields are values or immutable strings, so the shallow copy is independent.
	 */
	public ErrorEvent Clone() throws CloneNotSupportedException {
		return (ErrorEvent) super.clone();
	}
}
