/*
 * Tests the sequence and impulse sequence tiles on the ground floor and the page tile on the upper
 * floor, with the House tab opened after login before each test. Each test taps a sub-page tab,
 * clicks the tile's buttons, waits for the written event, then sets a status and polls until the
 * tile follows.
 */
package at.anext.xtouch.handlers;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.anext.xtouch.Panel;
import at.anext.xtouch.R;

/** Jobs 26, 27 and 33: the sequences on "Ground floor" (p_ground), the page tile on "Upper floor" (p_upper). */
@RunWith(RobolectricTestRunner.class)
public class SequenceAndPageTilesTest {

	private Panel panel = new Panel();

	@Before
	public void showHouse() {
		panel.loginToPage();
		panel.tapTab("p_house");
	}

	@After
	public void close() {
		panel.close();
	}


	@Test
	public void sequence() {
		panel.tapTab("p_ground");
		View tile = panel.tile("seq1");
		ToggleButton start = tile.findViewById(R.id.start);
		ProgressBar bar = tile.findViewById(R.id.progress);
		assertTrue(start.isChecked()); // position 40: running
		assertEquals("Stop", start.getText().toString());
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The checked toggle reads Stop, so the first click writes STOP and the next writes START.
		start.performClick();
		panel.written("seq1", "STOP");
		start.performClick();
		panel.written("seq1", "START");

		panel.controller.setStatus("seq1", "position", "value", "100");
		// Position 100 ends the run: the toggle unchecks and the bar becomes invisible.
		Panel.await(() -> !start.isChecked() && bar.getVisibility() == View.INVISIBLE ? true : null);
	}

	@Test
	public void impulseSequence() {
		panel.tapTab("p_ground");
		View tile = panel.tile("impulse1");
		ProgressBar bar = tile.findViewById(R.id.impulseprogress);
		assertEquals(50, bar.getProgress());
		// next writes TRIGGER and back writes STEP_BACK.
		tile.findViewById(R.id.next).performClick();
		panel.written("impulse1", "TRIGGER");
		tile.findViewById(R.id.back).performClick();
		panel.written("impulse1", "STEP_BACK");

		panel.controller.setStatus("impulse1", "position", "value", "75");
		Panel.await(() -> bar.getProgress() == 75 ? true : null);
	}

	@Test
	public void pageTile() {
		panel.tapTab("p_upper");
		View action = panel.tile("p_media").findViewById(R.id.action);
		action.performClick();
		panel.written("p_media", "DISPLAY");

		// The click itself only writes DISPLAY; the tab switches once DISPLAY true comes back as a
		// status.
		panel.controller.setStatus("p_media", "DISPLAY", "value", "true");
		Panel.await(() -> "p_media".equals(panel.page.tabHost.getCurrentTabTag()) ? true : null);
		// player1 lives on the media page, so finding it shows that page was built.
		assertNotNull(panel.tile("player1"));
	}
}
