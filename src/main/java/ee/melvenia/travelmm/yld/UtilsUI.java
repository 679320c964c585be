package ee.melvenia.travelmm.yld;

import android.graphics.drawable.GradientDrawable;

public class UtilsUI {

	/**
	 * Turns the drawable into a rectangle outline with rounded corners and no fill, and returns
	 * it, so it can be set as a view background.
	 */
	public static GradientDrawable createBorder(GradientDrawable drawable, int strokewidth, float cornerradius, int color) {
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(strokewidth, color);
		drawable.setCornerRadius(cornerradius);
		return drawable;
	}
}
