/*
 * Describes one opening window as seven day flags plus start and end times stored as milliseconds
 * since midnight.
 */
package ee.melvenia.travelmm.lib;

public class Workinghour {

	public boolean mon;
	public boolean tue;
	public boolean wed;
	public boolean thu;
	public boolean fri;
	public boolean sat;
	public boolean sun;
	
	private int sh=0;
	private int sm=0;
	
	private int eh=0;
	private int em=0;
	
	private long start=0;
	private long end=0;
	
	public long Start(){
		return start;
	}

	public long End(){
		return end;
	}
	
	/**
	 * All days start enabled. For example, 8:30 gives 8*3600000 + 30*60000 = 30,600,000 ms. The
	 * end may be below the start for windows that run past midnight.
	 */
	public Workinghour(int sh,int sm,int eh,int em){
		mon = tue = wed = thu = fri = sat = sun = true;
		
		start = sh*60L*60L*1000L+sm*60*1000;
		end = eh*60L*60L*1000L+em*60*1000;
		
	}
	
	/**
	 * Example output: "true|true|true|true|true|false|false|30600000|61200000".
	 */
	public String toString(){
		return mon+"|"+tue+"|"+wed+"|"+thu+"|"+fri+"|"+sat+"|"+sun+"|"+start+"|"+end;
	}
}
