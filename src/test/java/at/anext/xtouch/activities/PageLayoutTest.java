/*
 * Checks the page screen as laid out at 1024x600 landscape with native graphics, so views have
 * real sizes and pixels. One test compares window positions of the tab content, the drawer handle
 * and the drawer content. The other draws the heat2 tile's increment button into a bitmap and
 * counts near-white pixels. It then taps the button's centre through the decor view and expects a
 * TARGETVALUE write.
 */
package at.anext.xtouch.activities;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import at.anext.xtouch.Panel;
import at.anext.xtouch.R;

/** The page screen as a 1024x600 panel shows it: the message drawer over the page, words on image buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PageLayoutTest {

	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	/**
	 * Bottom edge in window coordinates: the y of the top-left corner plus the height.
	 */
	private static int bottom(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[1] + v.getHeight();
	}

	@Test
	public void closedDrawerLiesOverThePage() {
		SimpleTabPageActivity page = panel.loginToPage();
		View root = page.getWindow().getDecorView();
		View handle = page.findViewById(R.id.drawerHandle);
		// The tab content reaches down at least to the top of the closed handle, so the drawer
		// lies over the page instead of taking space from it.
		assertTrue(bottom(page.tabHost.getTabContentView()) >= bottom(root) - handle.getHeight());

		SlidingDrawer drawer = page.findViewById(R.id.slidingDrawer);
		drawer.open();
		ShadowLooper.idleMainLooper();
		View content = page.findViewById(R.id.contentScroll);
		assertTrue(drawer.isOpened() && content.isShown());
		// The top of the open content lies above the bottom of the tab content, so it covers part
		// of the page.
		assertTrue(bottom(content) - content.getHeight() < bottom(page.tabHost.getTabContentView()));
	}

	@Test
	public void imageButtonsShowTheirWordAndTakeTheTap() {
		panel.loginToPage();
		panel.tapTab("p_living");
		View plus = panel.tile("heat2").findViewById(R.id.increment);
		Bitmap shown = Bitmap.createBitmap(plus.getWidth(), plus.getHeight(), Bitmap.Config.ARGB_8888);
		plus.draw(new Canvas(shown));
		int white = 0;
		for (int x = 0; x < shown.getWidth(); x++) {
			for (int y = 0; y < shown.getHeight(); y++) {
				int p = shown.getPixel(x, y);
				// A pixel counts as white when all three channels exceed 0xe0 (224).
				white += Color.red(p) > 0xe0 && Color.green(p) > 0xe0 && Color.blue(p) > 0xe0 ? 1 : 0;
			}
		}
		// More than five white pixels is taken as proof that the glyph is drawn.
		assertTrue("the word + is drawn", white > 5);

		// a finger on the word, through the whole screen (the closed drawer lies over the lower page)
		int[] at = new int[2];
		plus.getLocationInWindow(at);
		// The centre of the button in window coordinates, which is the space the decor view's
		// touch events use.
		float x = at[0] + plus.getWidth() / 2f, y = at[1] + plus.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = panel.page.getWindow().getDecorView();
		// The events go to the decor view, not to the button, so the drawer above the page gets
		// the touch first.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		// One tap must write TARGETVALUE 22.5 for heat2.
		assertEquals("22.5", panel.written("heat2", "TARGETVALUE").params.get("value"));
	}
}
