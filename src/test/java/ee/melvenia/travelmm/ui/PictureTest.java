package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;

/** The remote menu's picture: shown full screen from the downloads, closed after its length. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	@Test
	public void showsThePictureAndClosesAfterItsLength() throws Exception {
		TestSupport.options().edit().putBoolean("cachemode", true).commit();
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pic.jpg");
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		Intent in = new Intent(RuntimeEnvironment.getApplication(), Picture.class)
				.putExtra("filename", "pic.jpg").putExtra("itemid", 5).putExtra("lenght", 2);
		Picture a = Robolectric.buildActivity(Picture.class, in).setup().get();
		ImageView view = (ImageView) a.findViewById(R.id.picture_view);
		TestSupport.waitFor(() -> view.getDrawable() != null);

		assertEquals(320, view.getDrawable().getIntrinsicWidth());
		assertEquals(View.GONE, a.findViewById(R.id.lblLoading).getVisibility());
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertFalse(a.isFinishing());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertTrue(a.isFinishing());
	}
}
