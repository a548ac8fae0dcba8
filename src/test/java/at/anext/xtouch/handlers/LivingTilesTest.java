/*
 * Drives the tiles of the Living page through a Panel that logs in and opens p_living before each
 * test, and closes it after each test. Each test reads a tile's starting state and simulates taps,
 * clicks or long clicks. It then checks the write that reached the panel's controller, sets
 * controller statuses, and polls with Panel.await until the views show them. The static helpers
 * tap a seek bar at a fraction of its width, find the latest dialog that holds a view, read a text
 * view, and sample a pixel of a button's bitmap.
 */
package at.anext.xtouch.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.xtouch.Panel;
import at.anext.xtouch.R;

/** Jobs 28-32: tiles of the page "Living" (p_living). */
@RunWith(RobolectricTestRunner.class)
public class LivingTilesTest {

	private Panel panel = new Panel();

	@Before
	public void showLiving() {
		// Login has to come before the tab tap, so every test here starts with the Living page
		// showing.
		panel.loginToPage();
		panel.tapTab("p_living");
	}

	@After
	public void close() {
		panel.close();
	}

	/** A finger taps the bar at the given fraction of its width. */
	static void tapBar(SeekBar bar, float at) {
		// x is the bar's width times the fraction, measured from its left edge with no allowance
		// for padding, so 0.7 on a 100-pixel bar taps at x = 70; y is the vertical middle.
		float x = bar.getWidth() * at, y = bar.getHeight() / 2f;
		// A down event and an up event at the same point, 50 ms apart, make one tap.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the main looper's pending tasks, so work the bar posts finishes before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	/** The dialog shown last, once it holds the view. */
	static Dialog popup(int viewId) {
		// Answers null until the latest dialog exists and already contains the view, so
		// Panel.await keeps polling and does not return a dialog that is still being filled.
		return Panel.await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null ? ShadowDialog.getLatestDialog() : null);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}


	@Test
	public void hsv2rgb() {
		View tile = panel.tile("hsv1");
		SeekBar hue = tile.findViewById(R.id.progress);
		// 30 is the hue the tile shows before any tap.
		assertEquals(30, hue.getProgress());
		tapBar(hue, 0.7f);
		// Only a lower bound is checked, because padding shifts the exact progress; the written H
		// value is then compared with whatever progress resulted.
		assertTrue(hue.getProgress() > 50);
		assertEquals(String.valueOf(hue.getProgress()), panel.written("hsv1", "H").params.get("value"));

		// The long click opens the colour popup, which is awaited through its lightness bar.
		tile.performLongClick();
		Dialog popup = popup(R.id.lightnessProgress);
		SeekBar lightness = popup.findViewById(R.id.lightnessProgress);
		SeekBar saturation = popup.findViewById(R.id.saturationProgress);
		ToggleButton onOff = popup.findViewById(R.id.toggleButton);
		ToggleButton spectrum = popup.findViewById(R.id.toggleButton1);
		// The popup starts at lightness 80, with the light on and the spectrum off.
		assertEquals(80, lightness.getProgress());
		assertTrue(onOff.isChecked());
		assertFalse(spectrum.isChecked());
		tapBar(lightness, 0.3f);
		assertEquals(String.valueOf(lightness.getProgress()), panel.written("hsv1", "V").params.get("value"));
		tapBar(saturation, 0.5f);
		assertEquals(String.valueOf(saturation.getProgress()), panel.written("hsv1", "S").params.get("value"));
		// Clicking spectrum writes START_ON, and clicking on/off afterwards writes OFF.
		spectrum.performClick();
		panel.written("hsv1", "START_ON");
		onOff.performClick();
		panel.written("hsv1", "OFF");

		// H 10 and V 0 must move the hue bar to 10 and the lightness bar to 0, and must uncheck
		// on/off, so a lightness of 0 reads as off.
		panel.controller.setStatus("hsv1", "H", "value", "10");
		panel.controller.setStatus("hsv1", "V", "value", "0");
		Panel.await(() -> hue.getProgress() == 10 && !onOff.isChecked() && lightness.getProgress() == 0 ? true : null);
	}

	@Test
	public void hsv2rgbPopupBeforeStatusesAreKnown() {
		// Puts an object with no statuses in the cache, so the popup's toggle must work without
		// any H, S or V known.
		NXCache.get().update(new NXObject("hsv1")); // no status of the light has come yet
		panel.tile("hsv1").performLongClick();
		((ToggleButton) popup(R.id.toggleButton).findViewById(R.id.toggleButton)).performClick();
		panel.written("hsv1", "ON");
	}

	@Test
	public void roomTemp() {
		View tile = panel.tile("heat2");
		// The target temperature is shown with one decimal and its unit.
		assertEquals("22.0 °C", text(tile, R.id.text));
		tile.findViewById(R.id.increment).performClick();
		// One increment adds 0.5: 22.0 becomes 22.5.
		assertEquals("22.5", panel.written("heat2", "TARGETVALUE").params.get("value"));
		tile.findViewById(R.id.decrement).performClick();
		// The decrement also starts from the shown 22.0, not from the written 22.5, so it writes
		// 21.5; any write holding that value is accepted.
		Panel.await(() -> panel.controller.writes().stream().anyMatch(w -> "21.5".equals(w.params.get("value"))) ? true : null);

		tile.performLongClick();
		Dialog popup = popup(R.id.currentTemperature);
		// The popup shows the measured temperature, 21.2, next to the target.
		assertEquals("21.2 °C", text(popup.getWindow().getDecorView(), R.id.currentTemperature));
		assertEquals("22.0 °C", text(popup.getWindow().getDecorView(), R.id.targetTemperature));

		panel.controller.setStatus("heat2", "TARGETVALUE", "value", "23.0");
		Panel.await(() -> text(tile, R.id.text).equals("23.0 °C") ? true : null);
	}

	@Test
	public void codeLock() {
		ImageButton open = panel.tile("codelock1").findViewById(R.id.open);
		// Before any STATE 1, the open button keeps the custom_button drawable as its background.
		assertEquals(R.drawable.custom_button, shadowOf(open.getBackground()).getCreatedFromResId());
		open.performClick();
		// The click shows an AlertDialog whose custom view is an EditText for the code.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("4711");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper so the positive button's work finishes before the CODE write is read.
		ShadowLooper.idleMainLooper();
		assertEquals("4711", panel.written("codelock1", "CODE").params.get("value"));

		panel.controller.setStatus("codelock1", "STATE", "value", "1");
		// STATE 1 replaces the background with a plain colour drawable of #669900.
		Panel.await(() -> open.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) open.getBackground()).getColor() == Color.parseColor("#669900") ? true : null);
	}

	@Test
	public void launchAndroidApp() {
		View start = panel.tile("launch1").findViewById(R.id.startapp);
		start.performClick();
		// With no PACKAGE or CLASS status set by the test, the tile launches the system settings
		// activity.
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
				shadowOf(panel.page).getNextStartedActivity().getComponent());

		panel.controller.setStatus("launch1", "PACKAGE", "value", "org.example.notes");
		panel.controller.setStatus("launch1", "CLASS", "value", "org.example.notes.Main");
		// Waits until the cache holds the new CLASS, or the next click could still start settings.
		Panel.await(() -> NXCache.get().getObject("launch1").getStatus("CLASS").stringValue().endsWith("Main") ? true : null);
		start.performClick();
		Intent started = shadowOf(panel.page).getNextStartedActivity();
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), started.getComponent());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
	}

	static int colour(ImageButton button) {
		// Samples pixel (1, 1) of the button's bitmap, which is enough to tell the two icons
		// apart.
		return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void virtualSwitch() {
		ImageButton button = panel.tile("vswitch1").findViewById(R.id.imageButton);
		button.performClick();
		panel.written("vswitch1", "TOGGLE");

		for (String on : new String[] { "true", "false" }) {
			int colour = on.equals("true") ? 0xff3cb43c : 0xff787878; // files/on.png, files/off.png
			// The states are awaited in turn, first true and then false.
			Panel.await(() -> {
				if (colour(button) == colour) {
					return true;
				}
				// the icons load in the background: the status is set again until they are shown
				panel.controller.setStatus("vswitch1", "OUT_INDICATION", "value", on);
				// The 200 ms pause between polls spaces out the repeated status sets.
				Thread.sleep(200);
				return null;
			});
		}
	}

	@Test
	public void virtualSwitchWithoutCustomIconsShowsBuiltInOffIcon() {
		NXObjDef def = NXCache.get().getObjDef("vswitch1");
		// Clearing both icon URLs makes the handler fall back to its built-in drawables.
		def.url1 = def.url2 = null;
		View view = LayoutInflater.from(panel.page).inflate(R.layout.virtualswitch, null);
		// The handler sets up a fresh view inflated from the virtualswitch layout, not the one on
		// the page.
		panel.page.getActivityBridge().getHandlerFor("vswitch1").setup(def, view, view, LayoutInflater.from(panel.page));
		ShadowLooper.idleMainLooper(); // OUT_INDICATION is false
		// io_off is expected because the switch's status is off.
		assertEquals(R.drawable.io_off, shadowOf(((ImageButton) view.findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
	}
}
