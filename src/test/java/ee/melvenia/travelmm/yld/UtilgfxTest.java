package ee.melvenia.travelmm.yld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Text sizing of the clocks, weather and poster screens, and the sampled picture decoding every picture screen uses. */
@RunWith(RobolectricTestRunner.class)
public class UtilgfxTest {

	private static boolean fits(String text, float size, int width, int height) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTypeface(Typeface.DEFAULT);
		p.setTextSize(size);
		Paint.FontMetrics fm = p.getFontMetrics();
		return p.measureText(text) <= width && (height <= 0 || fm.descent - fm.ascent <= height);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Paint measures no text
	public void textSizeIsTheLargestThatFitsTheBox() {
		String text = "12:45 Tallinn";
		int[][] boxes = {{400, 300}, {1000, 40}, {300, 0}}; // width bound, height bound, width only
		for (int[] b : boxes) {
			float size = Utilgfx.getTextSize(text, b[0], b[1], Typeface.DEFAULT);
			assertTrue(b[0] + "x" + b[1] + " size " + size, size > 1 && fits(text, size, b[0], b[1]));
			assertTrue(b[0] + "x" + b[1] + " size " + size + " is not the largest", !fits(text, size + 1.5f, b[0], b[1]));
		}
	}

	@Test
	public void pictureIsDecodedSampledDownToTheSizeShown() throws Exception {
		Bitmap big = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		big.compress(Bitmap.CompressFormat.PNG, 100, png);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(png.toByteArray());
		}
		// the largest power of two that keeps the picture at least as large as asked
		assertEquals(400, Utilgfx.decodeSampledBitmapFromFile(f.getPath(), 400, 300).getWidth());
		assertEquals(800, Utilgfx.decodeSampledBitmapFromFile(f.getPath(), 500, 300).getWidth());
		assertEquals(800, Utilgfx.decodeSampledBitmapFromFile(f.getPath(), 700).getWidth()); // width only
		assertEquals(1600, Utilgfx.decodeSampledBitmapFromFile(f.getPath(), 0, 0).getWidth());
		assertEquals(150, Utilgfx.decodeSampledBitmapFromBytes(png.toByteArray(), 100, 150).getHeight());
	}
}
