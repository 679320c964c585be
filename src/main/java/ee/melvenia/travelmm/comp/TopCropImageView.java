package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

import ee.melvenia.travelmm.lib.Eventlog;

/**
 * An {@link ImageView} that scales its drawable to fill the view while keeping the aspect ratio.
 * The image is anchored at the top-left corner and whatever overflows is cropped.
 */
public class TopCropImageView extends ImageView {
	private static final String TAG = "TopCropImageView";
	   
	public TopCropImageView( Context context ) {
		super(context);
	
		// MATRIX scale type is required for setImageMatrix to take effect; with other scale types
		// the view computes its own matrix.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout (changed, left, top, right, bottom);
		recomputeImgMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		try{
			// getWidth() still reports the previous frame at this point; onLayout recomputes with
			// the new size. A missing drawable throws and is only logged.
			recomputeImgMatrix();
		}catch(Exception e){
			Eventlog.Logerror(null,TAG,"setFrame "+e.getMessage());
		}
		return super.setFrame(l, t, r, b);
	}

	private void recomputeImgMatrix() {
		try{
			final Matrix m = getImageMatrix();
	
			int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
	
			int mwidth = getDrawable().getIntrinsicWidth();
			int mheight = getDrawable().getIntrinsicHeight();
			float scale;
	
			// Compares aspect ratios by cross-multiplying, with no division. E.g. a 400x200 image
			// in a 100x100 view gives 40000 > 20000, so scale = 100/200 = 0.5, making it 200x100
			// with the right half cropped.
			if ((mwidth * vheight) > (mheight * vwidth)) {
				/* Image is relatively wider: fit the height, crop the width */
				scale = (float) vheight / (float) mheight;
	                    } else {
				/* Image is relatively taller: fit the width, crop the height */
				scale = (float) vwidth / (float) mwidth;
			}
	
			// setScale replaces the whole matrix with no translation, which keeps the image
			// anchored at the top-left.
			m.setScale(scale, scale);
			setImageMatrix(m);
		}catch(Exception e){
			Eventlog.Logerror(null,TAG,"recomputeImgMatrix "+e.getMessage());
		}
	}

}
