/*
 * Tests the page screen (SimpleTabPageActivity) after Panel.loginToPage: sub-page tabs and the
 * back control, the password dialog, web pages, backgrounds, the header clock and temperature,
 * pushed statuses, dragging in edit mode, tab width and the SIP switch. Tabs are found by the
 * title text in their indicator, and taps are real touch events followed by draining the main
 * looper. Changes pushed by the controller are awaited through Panel.await. Preference-driven
 * tests write default shared preferences before loginToPage, or pause and resume the page
 * controller so the screen rereads them.
 */
package at.anext.xtouch.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.xtouch.Panel;
import at.anext.xtouch.R;
import at.anext.xtouch.drag.DragLayout;
import at.anext.xtouch.sip.SipPart;
import at.anext.xtouch.utils.ImageCache;
import at.anext.xtouch.utils.NonScalingBackgroundDrawable;

/** Jobs 9-16: the page screen's tabs, password, web page, background, header, updates, edit mode, tab size. */
@RunWith(RobolectricTestRunner.class)
public class PageScreenTest {

	private Panel panel = new Panel();
	/**
	 * Set by each test from loginToPage; the helpers below read it.
	 */
	private SimpleTabPageActivity page;
	/**
	 * The preferences the screen reads; tests write them before login, or before a pause and
	 * resume.
	 */
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		panel.close();
	}

	/** The tab indicator showing the given page name, or null. */
	private View tab(String name) {
		TabWidget tabs = page.tabHost.getTabWidget();
		// Returns the first indicator whose title matches, so a later tab with the same title is
		// never returned.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView title = tabs.getChildTabViewAt(i).findViewById(R.id.title);
			if (name.equals(title.getText().toString())) {
				return tabs.getChildTabViewAt(i);
			}
		}
		return null;
	}

	/** A finger down and up on the view; the click it causes is still queued. */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events hit the local point (5,5) with the same down time; the up comes 50 ms later,
		// well under the long-press delay, so it counts as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static void tap(View v) {
		touch(v);
		// Drains the looper so the queued click and its effects have run.
		ShadowLooper.idleMainLooper();
	}

	private String header() {
		return ((TextView) page.findViewById(R.id.pageName)).getText().toString();
	}

	/** The page panel inside the current tab's scroll view. */
	private ViewGroup pagePanel() {
		// The current tab's view is the scroll view, and its first child is the page panel.
		return (ViewGroup) ((ViewGroup) page.tabHost.getCurrentView()).getChildAt(0);
	}

	@Test
	public void subPagesOpenAsTabsAndBackReturns() {
		page = panel.loginToPage();
		View house = tab("House");
		ImageView icon = house.findViewById(R.id.icon);
		// Sub-page tabs carry the grid icon.
		assertEquals(R.drawable.tabicon_grid, shadowOf(icon.getDrawable()).getCreatedFromResId());
		tap(house);
		assertEquals("p_house", page.tabHost.getCurrentTabTag());
		assertEquals("House", header());
		assertNotNull(tab("Ground floor"));
		assertNotNull(tab("Upper floor"));
		// Living is a root tab, so it is not shown while House's sub-pages are.
		assertNull(tab("Living"));

		// textView1 is the back control; it is hidden again once the screen is back at the root.
		page.findViewById(R.id.textView1).performClick();
		assertEquals("root", page.tabHost.getCurrentTabTag());
		assertEquals("Home", header());
		assertNotNull(tab("House"));
		assertEquals(View.GONE, page.findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void passwordPageAsksForPassword() {
		page = panel.loginToPage();
		tap(tab("Security"));
		// The content stays hidden until the password is accepted.
		assertEquals(View.INVISIBLE, page.tabHost.getTabContentView().getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();

		input.setText("1234");
		// Enter in the field submits just as the button does; after a wrong password the dialog is
		// still usable and the content stays hidden.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(page.getString(R.string.PasswordIncorrect), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, page.tabHost.getTabContentView().getVisibility());

		input.setText("4711");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("p_secure", page.tabHost.getCurrentTabTag());
		assertEquals(View.VISIBLE, page.tabHost.getTabContentView().getVisibility());
		// After the right password the secured tile alarm1 exists.
		assertNotNull(panel.tile("alarm1"));
	}

	@Test
	public void webPageLoadsItsUrl() {
		page = panel.loginToPage();
		tap(tab("Web"));
		assertEquals("p_web", page.tabHost.getCurrentTabTag());
		WebView web = (WebView) ((ViewGroup) page.tabHost.getCurrentView()).getChildAt(0);
		// The page's URL is served by the controller under /files/ on the test's port.
		assertEquals("http://127.0.0.1:" + panel.port + "/files/web.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pageBackgroundColourAndImage() {
		page = panel.loginToPage();
		touch(tab("House"));
		// the click only: the image arrives in a later task
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("p_house", page.tabHost.getCurrentTabTag());
		ViewGroup house = pagePanel();
		// The colour is set at once; the image replaces it later.
		assertEquals(0xff334455, ((ColorDrawable) house.getBackground()).getColor());

		// Waits until the background has become the non-scaling image drawable.
		Panel.await(() -> house.getBackground() instanceof NonScalingBackgroundDrawable ? true : null);
		Drawable image = ImageCache.getInstance().loadFromCache("http://127.0.0.1:" + panel.port + "/files/bg.png");
		// The cached bg.png served by the controller is 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) image).getBitmap().getWidth());
	}

	@Test
	public void headerShowsControllerTimeAndTargetTemperature() {
		page = panel.loginToPage();
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		hhmm.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Vienna")); // the controller's, from its login reply
		// Controller time is the local clock shifted by NXI.serverTimeOffset. The minute before
		// and after five seconds of looper time are both accepted, because the clock may tick over
		// in between.
		String before = hhmm.format(System.currentTimeMillis() + NXI.serverTimeOffset);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		String after = hhmm.format(System.currentTimeMillis() + NXI.serverTimeOffset);
		String clock = ((TextView) page.findViewById(R.id.clock)).getText().toString();
		assertTrue(clock, clock.equals(before) || clock.equals(after));
		// The text is trimmed because the shown value may carry spaces around it.
		assertEquals("21.5 °C", ((TextView) page.findViewById(R.id.temperature)).getText().toString().trim());
	}

	@Test
	public void statusesReachTilesAndDisplaySwitchesPage() {
		page = panel.loginToPage();
		TextView target = panel.tile("heat1").findViewById(R.id.text);
		assertEquals("21.5 °C", target.getText().toString());
		// A pushed status must reach the tile without a reload.
		panel.controller.setStatus("heat1", "TARGETVALUE", "value", "23.0");
		Panel.await(() -> target.getText().toString().equals("23.0 °C") ? true : null);

		// DISPLAY true on p_web switches the screen to that tab; the header keeps Home and the
		// back control becomes visible.
		panel.controller.setStatus("p_web", "DISPLAY", "value", "true");
		Panel.await(() -> "p_web".equals(page.tabHost.getCurrentTabTag()) ? true : null);
		assertEquals("Home", header());
		assertEquals(View.VISIBLE, page.findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void editModeDragsTileToNewPlace() {
		// Set before login so that the page screen starts in edit mode.
		prefs.edit().putBoolean("editmode", true).commit();
		// a touch panel: windows open in touch mode (the events below go to the window directly)
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		page = panel.loginToPage();
		tap(tab("Security"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("4711");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		View tile = panel.tile("alarm1");
		NXObjDef def = NXCache.get().getObjDef("alarm1");
		DragLayout.LayoutParams lp = (DragLayout.LayoutParams) tile.getLayoutParams();
		// The starting place in pixels (layout params) and in the object definition's left and
		// top, kept for comparison after the drag.
		int x0 = lp.x, y0 = lp.y, left0 = def.left, top0 = def.top;

		int[] at = new int[2];
		tile.getLocationOnScreen(at);
		View window = page.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// The events go to the decor view at screen coordinates, 10 pixels inside the tile's
		// corner.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // held: long press
		// The finger moves to +30,+20 and then to +60,+40 from where it went down.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, at[0] + 40, at[1] + 30, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_MOVE, at[0] + 70, at[1] + 50, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, at[0] + 70, at[1] + 50, 0));
		ShadowLooper.idleMainLooper();

		float density = page.getResources().getDisplayMetrics().density;
		// The finger moved 60 right and 40 down, so the tile moves by exactly those pixels.
		assertEquals(x0 + 60, lp.x);
		assertEquals(y0 + 40, lp.y);
		assertEquals(x0 + 60, tile.getLeft());
		// The definition stores the move in dp: at density 1 a 60 pixel move stays 60, and at 1.5
		// it becomes Math.round(40.0) = 40.
		assertEquals(left0 + Math.round(60 / density), def.left);
		assertEquals(top0 + Math.round(40 / density), def.top);
	}

	@Test
	public void tabSizeSetsTabWidth() {
		// tabSize is stored as a string; "2" gives each tab half the screen width.
		prefs.edit().putString("tabSize", "2").commit();
		page = panel.loginToPage();
		int width = page.getResources().getDisplayMetrics().widthPixels;
		// Integer division: a width of 480 gives 240 at size 2 and 120 at size 4.
		assertEquals(width / 2, tab("Living").getLayoutParams().width);

		prefs.edit().putString("tabSize", "4").commit();
		// Pausing and resuming make the screen reread tabSize without logging in again.
		panel.pageController.pause().resume();
		assertEquals(width / 4, tab("Living").getLayoutParams().width);
	}

	@Test
	public void sipSwitchedOffClosesRunningGateway() {
		prefs.edit().putBoolean("sip_onoff", true).commit();
		page = panel.loginToPage();
		SipPart sip = (SipPart) page.getSipGateway();
		// With SIP on, the gateway holds a call receiver.
		assertNotNull(sip.callReceiver);

		prefs.edit().putBoolean("sip_onoff", false).commit();
		// Resuming with SIP off must clear both the receiver and the profile.
		panel.pageController.pause().resume();
		assertNull(sip.callReceiver);
		assertNull(sip.sipProfile);
	}
}
