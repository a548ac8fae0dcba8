/*
 * Tests the weather and scheduler tiles of the ground floor page, which is reached by logging in
 * and tapping House and then Ground floor. The weather test reads list rows through the adapter
 * and opens the luminance popup. The scheduler test opens its popup, edits times and weekdays,
 * deletes and adds entries, and checks each change by the write the controller recorded for
 * sched1. The helpers find the popup's blocks by their title text, and the rows inside each
 * block's blockContent.
 */
package at.anext.xtouch.handlers;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import at.anext.xtouch.Panel;
import at.anext.xtouch.R;
import controller.StandInController;

/** Jobs 39-40: the weather station and scheduler tiles on the ground floor page. */
@RunWith(RobolectricTestRunner.class)
public class GroundPageTest {

	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	private View showTile(String uid) {
		panel.loginToPage();
		// The Ground floor tab only appears once House is open, so both taps are needed.
		panel.tapTab("p_house");
		panel.tapTab("p_ground");
		return panel.tile(uid);
	}

	@Test
	public void weatherRowsRainAndLuminancePopup() {
		View tile = showTile("weather1");
		ListView rows = tile.findViewById(R.id.listView);
		// Rows are built fresh from the adapter, so the checks do not depend on the list being
		// laid out.
		assertEquals("12.5 °C", text(rows, 0, R.id.text));
		assertEquals("3.2 m/s", text(rows, 1, R.id.text));
		assertEquals("65 %", text(rows, 2, R.id.text));
		View rain = tile.findViewById(R.id.rainImg);
		assertEquals(View.VISIBLE, rain.getVisibility());

		// A click on row 1 opens the luminance popup, which has four entries.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		ShadowLooper.idleMainLooper();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		ListView lum = popup.findViewById(R.id.listView);
		assertEquals(4, lum.getAdapter().getCount());
		// Label and value start with a space, the way the popup formats them.
		assertEquals(" East", text(lum, 1, R.id.lum_label));
		assertEquals(" 5000 lx", text(lum, 1, R.id.lum_value));

		panel.controller.setStatus("weather1", "PRECIPITATION", "value", "false");
		// When precipitation turns false, the rain image becomes INVISIBLE, not GONE.
		Panel.await(() -> rain.getVisibility() == View.INVISIBLE ? true : null);
	}

	@Test
	public void schedulerListsAndEditsTimes() {
		View tile = showTile("sched1");
		tile.performClick();
		ShadowLooper.idleMainLooper();
		Dialog popup = ShadowDialog.getLatestDialog();
		Map<String, ViewGroup> blocks = blocks(popup);
		// Each row shows the time and then the weekdays joined with commas, Monday first.
		assertEquals("06:30 Mo,Tu,We,Th,Fr", row(blocks.get("Heating"), 0));
		assertEquals("08:00 Sa,Su", row(blocks.get("Heating"), 1));
		assertEquals("07:00 Mo,Tu,We,Th,Fr,Sa,Su", row(blocks.get("Blinds"), 0));

		// change the time of 06:30 to 06:45
		rowView(blocks.get("Heating"), 0).findViewById(R.id.time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 45);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// The value reads seconds, minutes, hours, two wildcards, then days numbered from Sunday
		// as 1, so Monday to Friday becomes 2,3,4,5,6 and 06:45 becomes "0 45 6".
		assertEquals("0 45 6 * * 2,3,4,5,6", write("SETTIME", "1").params.get("value"));

		// clearing every weekday of the weekend time: the row keeps its days
		pickDays(blocks, 5, 6);
		// Unticking Saturday and Sunday would leave no day, so the row still shows Sa,Su.
		assertEquals("08:00 Sa,Su", row(blocks.get("Heating"), 1));

		// add Friday to the weekend time
		pickDays(blocks, 4);
		// Friday added to the weekend: 6 for Friday, followed by 7 and 1 for Saturday and Sunday.
		assertEquals("0 0 8 * * 6,7,1", write("SETTIME", "2").params.get("value"));

		rowView(blocks.get("Blinds"), 0).findViewById(R.id.deleteButton).performClick();
		// Only the write is checked: id 3 belongs to the Blinds row.
		write("DELETETIME", "3");

		// add: Monday to Friday at 12:00
		blocks.get("Blinds").findViewById(R.id.addButton).performClick();
		// A new time has no id yet, so the write is matched by its event alone.
		StandInController.Write add = write("ADDTIME", null);
		assertEquals("0 0 12 * * 2,3,4,5,6", add.params.get("value"));
		assertEquals("Blinds", add.params.get("trigger"));
	}

	/** Toggles the days (0 is Monday) of the second Heating row in its day picker and presses OK. */
	private static void pickDays(Map<String, ViewGroup> blocks, int... days) {
		// The days are picked on the second Heating row, the weekend time.
		rowView(blocks.get("Heating"), 1).findViewById(R.id.weekdays).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int day : days) {
			// Each click toggles one day's tick; the list position is the day number.
			list.performItemClick(list.getAdapter().getView(day, null, list), day, day);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(ListView list, int pos, int id) {
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The popup's blocks by trigger name. */
	private static Map<String, ViewGroup> blocks(Dialog popup) {
		ViewGroup content = popup.findViewById(R.id.content);
		Map<String, ViewGroup> blocks = new HashMap<>();
		for (int i = 0; i < content.getChildCount(); i++) {
			ViewGroup block = (ViewGroup) content.getChildAt(i);
			// Blocks are keyed by their title, so with duplicate titles only the last block is
			// kept.
			blocks.put(((TextView) block.findViewById(R.id.text)).getText().toString(), block);
		}
		return blocks;
	}

	private static View rowView(ViewGroup block, int i) {
		// The rows sit in the block's blockContent group, in the order they are shown.
		return ((ViewGroup) block.findViewById(R.id.blockContent)).getChildAt(i);
	}

	/** Time and weekdays shown in a row of a block. */
	private static String row(ViewGroup block, int i) {
		View row = rowView(block, i);
		return ((TextView) row.findViewById(R.id.time)).getText() + " " + ((TextView) row.findViewById(R.id.weekdays)).getText();
	}

	/** Waits for a write of sched1 with the event (and id, if given). */
	private StandInController.Write write(String event, String id) {
		// Returns the first matching recorded write; the lambda gives null until such a write
		// exists, which keeps Panel.await waiting.
		return Panel.await(() -> panel.controller.writes().stream()
				.filter(w -> w.uid.equals("sched1") && w.event.equals(event) && (id == null || id.equals(w.params.get("id"))))
				.findFirst().orElse(null));
	}
}
