/*
 * Checks the switch and sensor tiles on the living page. Each test opens the page through the tile
 * helper, checks the starting state, writes by clicking, and waits until the views follow
 * controller statuses. written returns a write's value parameter, and shows polls until a text
 * view holds exactly the expected string.
 */
package at.anext.xtouch.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import at.anext.xtouch.Panel;
import at.anext.xtouch.R;

/** Jobs 17-23: the switch and sensor tiles of the living page write to the controller and show its statuses. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAndSensorTilesTest {

	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	/** Logs in, taps the living page's tab and returns the tile. */
	private View tile(String uid) {
		panel.loginToPage();
		panel.tapTab("p_living");
		// Polls because the tile can be built after the tab tap returns.
		return Panel.await(() -> panel.tile(uid));
	}

	private String written(String uid, String event) {
		return panel.written(uid, event).params.get("value");
	}

	private static void shows(TextView text, String expected) {
		Panel.await(() -> expected.equals(text.getText().toString()) ? true : null);
	}

	@Test
	public void lightSwitchesAndShowsPower() {
		ToggleButton toggle = tile("light1").findViewById(R.id.toggleButton);
		Panel.await(() -> toggle.isChecked() ? true : null);
		toggle.performClick();
		// The light starts on, so the click writes false.
		assertEquals("false", written("light1", "SWITCH"));
		panel.controller.setStatus("light1", "POWER", "value", "true");
		Panel.await(() -> toggle.isChecked() ? true : null);
	}

	@Test
	public void dimLightSwitchesDimsAndShowsPowerAndValue() {
		View tile = tile("dim1");
		ToggleButton toggle = tile.findViewById(R.id.toggleButton);
		SeekBar dimmer = tile.findViewById(R.id.dimmer);
		Panel.await(() -> toggle.isChecked() && dimmer.getProgress() == 60 ? true : null);
		toggle.performClick();
		assertEquals("false", written("dim1", "SWITCH"));
		// a tap at a quarter of the slider's track
		float x = dimmer.getPaddingLeft() + (dimmer.getWidth() - dimmer.getPaddingLeft() - dimmer.getPaddingRight()) / 4f;
		// The events carry the current uptime, with the up 50 ms after the down.
		long now = SystemClock.uptimeMillis();
		dimmer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		dimmer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals("25", written("dim1", "DIM"));
		panel.controller.setStatus("dim1", "POWER", "value", "true");
		panel.controller.setStatus("dim1", "VALUE", "value", "80");
		// The 80 from VALUE replaces the tapped 25 on the bar.
		Panel.await(() -> toggle.isChecked() && dimmer.getProgress() == 80 ? true : null);
	}

	@Test
	public void outletSwitchesAndShowsPower() {
		ToggleButton toggle = tile("outlet1").findViewById(R.id.toggleButton);
		assertFalse(toggle.isChecked());
		// the alarm's handler comes from the outlet's prototype too; its page is not shown
		assertFalse(panel.page.getActivityBridge().getHandlerFor("alarm1").isActive());
		toggle.performClick();
		assertEquals("true", written("outlet1", "SWITCH"));
		panel.controller.setStatus("outlet1", "POWER", "value", "false");
		// The lambda inverts the check, so polling goes on while the toggle is still checked.
		Panel.await(() -> toggle.isChecked() ? null : true);
	}

	@Test
	public void digitalSensorShowsStateLed() {
		ImageView led = tile("dsensor1").findViewById(R.id.toggleView);
		Panel.await(() -> shadowOf(led.getBackground()).getCreatedFromResId() == R.drawable.sensor_led_on ? true : null);
		panel.controller.setStatus("dsensor1", "STATE", "value", "false");
		Panel.await(() -> shadowOf(led.getBackground()).getCreatedFromResId() == R.drawable.sensor_led_off ? true : null);
	}

	@Test
	public void analogueSensorShowsValueWithUnit() {
		TextView text = tile("asensor1").findViewById(R.id.text);
		// Values are shown with one decimal and the unit, so 420 reads as 420.0 lx.
		shows(text, "350.0 lx");
		panel.controller.setStatus("asensor1", "VALUE", "value", "420");
		shows(text, "420.0 lx");
	}

	@Test
	public void tempSensorShowsTemperatureWithUnit() {
		TextView text = tile("temp1").findViewById(R.id.text);
		shows(text, "-2.5 °C");
		panel.controller.setStatus("temp1", "TEMPERATURE_OUT", "value", "3.5");
		shows(text, "3.5 °C");
	}

	@Test
	public void analogueActuatorSetsTypedValueAndShowsValue() {
		TextView text = tile("analog1").findViewById(R.id.text);
		shows(text, "40.0 %");
		text.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("55");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("55", written("analog1", "SET"));
		panel.controller.setStatus("analog1", "VALUE", "value", "70");
		shows(text, "70.0 %");
	}
}
