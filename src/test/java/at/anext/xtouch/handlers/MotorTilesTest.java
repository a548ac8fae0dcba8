/*
 * Exercises the motor tiles of the shading page: the blinds tile's up and down buttons and blade
 * popup, the up button and position bar of the other motor kinds, and the window tile, whose
 * buttons are swapped and whose bar shows the position inverted. Each test logs in and opens
 * p_shading, clicks, waits for the controller write, and sets statuses until the bars and buttons
 * follow.
 */
package at.anext.xtouch.handlers;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import at.anext.xtouch.Panel;
import at.anext.xtouch.R;

/** Jobs 24-25: the motor tiles of the shading page move, stop, step blades and show position and direction. */
@RunWith(RobolectricTestRunner.class)
public class MotorTilesTest {

	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	private void showShading() {
		panel.loginToPage();
		panel.tapTab("p_shading");
	}

	private View tile(String uid) {
		// Polls because a tile can be built after the tab tap returns.
		return Panel.await(() -> panel.tile(uid));
	}

	private static int bar(View tile, int id) {
		return ((ProgressBar) tile.findViewById(id)).getProgress();
	}


	@Test
	public void motorsMoveStopStepBladesAndShowPosition() {
		showShading();
		View blinds = tile("blinds1");
		ToggleButton up = blinds.findViewById(R.id.up);
		ToggleButton down = blinds.findViewById(R.id.down);
		// The blinds bar starts at 30.
		Panel.await(() -> bar(blinds, R.id.progress) == 30 ? true : null);
		up.performClick();
		panel.written("blinds1", "UP");
		// A second click on up, while up is running, writes STOP instead of UP.
		up.performClick();
		panel.written("blinds1", "STOP");
		down.performClick();
		panel.written("blinds1", "DOWN");
		panel.controller.setStatus("blinds1", "STATUS_UP", "value", "true");
		panel.controller.setStatus("blinds1", "POS", "value", "3");
		// POS 3 puts the bar at 7, and STATUS_UP checks up while leaving down unchecked.
		Panel.await(() -> up.isChecked() && !down.isChecked() && bar(blinds, R.id.progress) == 7 ? true : null);

		blinds.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.up).performClick();
		// Each blade step writes a step size of 1.
		assertEquals("1", panel.controller.awaitWrite("blinds1", "BLADESTEPUP", 5000).params.get("value"));
		popup.findViewById(R.id.down).performClick();
		assertEquals("1", panel.controller.awaitWrite("blinds1", "BLADESTEPDOWN", 5000).params.get("value"));

		// The other motor kinds all write UP and show POS 45 as 45 on the bar.
		for (String uid : new String[] { "roller1", "sunblind1", "screen1", "curtain1" }) {
			View tile = tile(uid);
			tile.findViewById(R.id.up).performClick();
			panel.written(uid, "UP");
			panel.controller.setStatus(uid, "POS", "value", "45");
			Panel.await(() -> bar(tile, R.id.progress) == 45 ? true : null);
		}
		// The curtain has a second bar, which shows the same 45.
		assertEquals(45, bar(tile("curtain1"), R.id.progress2));
	}

	@Test
	public void windowShowsInvertedPositionOnSwappedButtons() {
		showShading();
		View window = tile("window1");
		// On the window, the down button opens and writes UP, and the up button closes and writes
		// DOWN.
		ToggleButton open = window.findViewById(R.id.down);
		ToggleButton close = window.findViewById(R.id.up);
		Panel.await(() -> bar(window, R.id.progress) == 80 ? true : null);
		open.performClick();
		panel.written("window1", "UP");
		close.performClick();
		panel.written("window1", "DOWN");
		// POS 80 while the bar shows 80 must turn the bar to 20
		panel.controller.setStatus("window1", "POS", "value", "80");
		panel.controller.setStatus("window1", "STATUS_DOWN", "value", "true");
		// STATUS_DOWN checks the close button and leaves open unchecked.
		Panel.await(() -> bar(window, R.id.progress) == 20 && !open.isChecked() && close.isChecked() ? true : null);
	}
}
