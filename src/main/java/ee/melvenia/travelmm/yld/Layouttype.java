/*
 * Six screen layout kinds, each with an int code from 0 to 5 returned by get().
 */
package ee.melvenia.travelmm.yld;

public enum Layouttype {

	PORTRAIT(0),
	LANDSCAPE(1),
	PORTRAITSMALL(2),
	LANDSCAPESMALL(3),
	PORTRAITNARROW(4),
	LANDSCAPEWIDE(5);

	private int value;
	
	Layouttype (int i) {
		value = i;
	}
	
	public int get() {
		return value;
	}
}
