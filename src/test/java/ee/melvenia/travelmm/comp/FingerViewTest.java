package ee.melvenia.travelmm.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;

import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.lib.PlayeritemClock;
import ee.melvenia.travelmm.ui.Player_worldclock;
import ee.melvenia.travelmm.yld.Itemtype;

/** The world clock's second theme sets each analog clock on a pointer shape with the city below. */
@RunWith(RobolectricTestRunner.class)
public class FingerViewTest {

	private Player_worldclock clocks;

	@After
	public void tearDown() {
		clocks.Close(); // its clock timer ends
	}

	@Test
	public void worldClockShowsThePointerShapeWithTheCity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlayeritemClock item = new PlayeritemClock("", "", "", 41, 0, 0, 0, Itemtype.CLOCK, 30, 0, null, null, 0,
				false, "", activity);
		item.setAnalog(true, 0);
		item.setTheme(2, 0);
		item.loadClock(new ArrayList<>(Arrays.asList("1,Tallinn,Europe/Tallinn,dd.MM.yyyy,HH:mm",
				"2,London,Europe/London,dd.MM.yyyy,HH:mm")), 0);
		clocks = new Player_worldclock(activity, item, 800, 480);
		clocks.Prepare();
		clocks.screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		clocks.screen.layout(0, 0, 800, 480);

		FingerView finger = (FingerView) TestSupport.find(clocks.screen, v -> v instanceof FingerView);
		assertNotNull("no pointer shape on the clock screen", finger);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 480, Bitmap.Config.ARGB_8888));
		finger.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		// disc and neck, then the caption band with the city, below the clock
		assertEquals(Color.BLACK, drawn.getDrawnPathPaint(0).getColor());
		assertEquals(Color.BLACK, drawn.getDrawnRoundRect(0).paint.getColor());
		boolean city = false;
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			city |= "Tallinn".equals(drawn.getDrawnTextEvent(i).text);
		assertTrue("no city caption", city);
	}
}
