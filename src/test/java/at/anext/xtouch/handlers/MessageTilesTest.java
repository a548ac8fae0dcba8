/*
 * Tests the message pot's drawer rows, row dialogs and popups, and the message node tile, against
 * the panel's controller. message plays the controller by setting msgpot1's MESSAGE status with
 * id, flag, state, severity, durability and timestamp parameters. write polls all controller
 * writes for one whose parameter has a given value. The first test follows the pot from fetching
 * its stored messages, through the drawer rows and their dialogs, to the popup activity that new
 * messages start; popup picks that activity's intent from the started intents and builds it with
 * Robolectric. The other tests feed the pot's handler two updates directly, and walk the message
 * node's text and list through tab taps.
 */
package at.anext.xtouch.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import at.anext.nxi.NXObject;
import at.anext.nxi.NXValue;
import at.anext.xtouch.Panel;
import at.anext.xtouch.R;
import at.anext.xtouch.activities.MessagePopupActivity;
import at.anext.xtouch.activities.SimpleTabPageActivity;
import controller.StandInController;

/** Jobs 34-35: message pot (drawer rows, row dialog, popup) and message node tiles. */
@RunWith(RobolectricTestRunner.class)
public class MessageTilesTest {

	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	/** A write to uid with event whose parameter has the value (waits for it). */
	private StandInController.Write write(String uid, String event, String param, String value) {
		// Searches every write, not only the latest, so a matching write made earlier still
		// counts; null keeps Panel.await polling.
		return Panel.await(() -> panel.controller.writes().stream()
				.filter(w -> w.uid.equals(uid) && w.event.equals(event) && value.equals(w.params.get(param))).findFirst().orElse(null));
	}

	/** Plays the controller: the message pot's MESSAGE status becomes the given message. */
	private void message(int id, String text, int state, int severity, String flag, int durability) {
		// Every parameter is passed as a string, and the timestamp is the current time in
		// milliseconds.
		panel.controller.setStatus("msgpot1", "MESSAGE", "value", text, "id", "" + id, "flag", flag, "state", "" + state,
				"severity", "" + severity, "durability", "" + durability, "timestamp", "" + System.currentTimeMillis());
	}

	private int icon(ImageView image) {
		// The resource id that the image's drawable was created from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private void tapTab(SimpleTabPageActivity page, int index) {
		View tab = page.tabHost.getTabWidget().getChildTabViewAt(index);
		// A touch-up event is dispatched before the click, and the looper is idled afterwards so
		// the tab switch's queued work runs.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		tab.performClick();
		ShadowLooper.idleMainLooper();
	}

	private MessagePopupActivity popup(SimpleTabPageActivity page) {
		Intent intent = Panel.await(() -> {
			// Drains the started intents one by one and skips any that are not for
			// MessagePopupActivity.
			for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null;) {
				if (i.getComponent().getClassName().equals(MessagePopupActivity.class.getName())) {
					return i;
				}
			}
			return null;
		});
		// Robolectric only records started activities, so the popup is built here from the
		// captured intent and set up through its lifecycle.
		return Robolectric.buildActivity(MessagePopupActivity.class, intent).setup().get();
	}

	@Test
	public void messagePotPullsMessagesIntoDrawerAndPopups() {
		SimpleTabPageActivity page = panel.loginToPage();
		LinearLayout content = page.findViewById(R.id.contentLayout);
		// the stored messages: 1 (initial status, warning), then 2 (info); after 2 there is none
		write("msgpot1", "GETFOLLOWING", "borderid", "1");
		message(2, "Parcel delivered", 0, 10, "", 0);
		write("msgpot1", "GETFOLLOWING", "borderid", "2");
		// The two rows, messages 1 and 2, are shown in that order.
		Panel.await(() -> content.getChildCount() == 2 ? true : null);
		assertEquals("Window open in the kitchen", ((TextView) content.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.msg_warn, icon(content.getChildAt(0).findViewById(R.id.image)));
		assertEquals(R.drawable.msg_info, icon(content.getChildAt(1).findViewById(R.id.image)));
		// The white handle icon shows while the drawer holds rows; once both rows go, it returns
		// to msg_thumb.
		assertEquals(R.drawable.msg_thumb_white, icon(page.findViewById(R.id.drawerHandle)));

		// a row's dialog: Delete on 2, Acknowledge on 1 (its state offers it)
		content.getChildAt(1).findViewById(R.id.text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Parcel delivered", shadowOf(dialog).getMessage().toString());
		// The positive button deletes, and the write carries the user name panel.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("panel", write("msgpot1", "DELETE", "id", "2").params.get("username"));
		content.getChildAt(0).findViewById(R.id.text).performClick();
		// The neutral button acknowledges message 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("panel", write("msgpot1", "ACKNOWLEDGE", "id", "1").params.get("username"));
		// Both rows are gone as soon as the writes exist, with no status from the controller in
		// between.
		assertEquals(0, content.getChildCount());
		assertEquals(R.drawable.msg_thumb, icon(page.findViewById(R.id.drawerHandle)));

		// a new message opens the popup: acknowledge
		message(3, "Smoke alarm", 1, 40, "created", 0);
		MessagePopupActivity popup = popup(page);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("Smoke alarm", ((TextView) shown.findViewById(R.id.text)).getText().toString());
		shown.findViewById(R.id.acknowledge).performClick();
		write("msgpot1", "ACKNOWLEDGE", "id", "3");
		// Acknowledging finishes the popup activity.
		assertTrue(popup.isFinishing());

		// delete
		message(4, "Water leak", 0, 40, "created", 0);
		popup = popup(page);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.acknowledge).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		write("msgpot1", "DELETE", "id", "4");
		assertTrue(popup.isFinishing());

		// close, and closing by itself after durability seconds
		message(5, "Garage open", 0, 20, "created", 3);
		popup = popup(page);
		ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
		assertTrue(popup.isFinishing());
		message(6, "Garage still open", 0, 20, "created", 3);
		popup = popup(page);
		// After 2 of the 3 seconds the popup is still open, and one more second finishes it.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(popup.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(popup.isFinishing());
	}

	/** The pot's MESSAGE status of message 7 with the flag. */
	private static NXObject pot(String flag) {
		// Builds the MESSAGE status by hand from key and value pairs, each one wrapped in an
		// NXValue.
		HashMap<String, NXValue> params = new HashMap<>();
		String[] pairs = { "value", "Door open", "id", "7", "flag", flag, "state", "0" };
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], new NXValue());
			params.get(pairs[i]).value = pairs[i + 1];
		}
		NXObject obj = new NXObject("msgpot1");
		obj.updateStatus("MESSAGE", 1, params);
		return obj;
	}

	@Test
	public void messageDeletedBeforeItsRowIsShownStaysAway() {
		SimpleTabPageActivity page = panel.loginToPage();
		LinearLayout content = page.findViewById(R.id.contentLayout);
		Panel.await(() -> content.getChildCount() == 1 ? true : null); // message 1
		// two updates queued one after the other: message 7, then message 7 deleted
		AbstractHandler handler = page.getActivityBridge().getHandlerFor("msgpot1");
		// Both updates reach the handler before the looper runs, so message 7's row and its
		// deletion are queued together; afterwards only message 1's row is left.
		handler.update(pot(""), page.tabHost);
		handler.update(pot("deleted"), page.tabHost);
		ShadowLooper.idleMainLooper();
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void messageNodeShowsLatestTextAndListsAll() {
		SimpleTabPageActivity page = panel.loginToPage();
		// The tabs are tapped by index: House first, then Upper floor, which holds the node tile.
		tapTab(page, 4); // House
		tapTab(page, 2); // Upper floor
		View tile = Panel.await(() -> panel.tile("msgnode1"));
		TextView text = tile.findViewById(R.id.text);
		// Heating serviced is the node's text before the test sets any status.
		Panel.await(() -> text.getText().toString().equals("Heating serviced") ? true : null);

		panel.controller.setStatus("msgnode1", "TEXT", "value", "Filter change due", "id", "2", "severity", "40",
				"timestamp", "" + System.currentTimeMillis());
		Panel.await(() -> text.getText().toString().equals("Filter change due") ? true : null);
		// Severity 40 gives the warning icon as the background, and the timestamp fills the time
		// view.
		assertEquals(R.drawable.msg_warn, shadowOf(tile.findViewById(R.id.image).getBackground()).getCreatedFromResId());
		assertTrue(((TextView) tile.findViewById(R.id.time)).getText().length() > 0);

		// The long click opens a dialog that lists the node's messages.
		tile.performLongClick();
		ShadowLooper.idleMainLooper();
		ListAdapter list = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.messageList)).getAdapter();
		assertTrue(items(list).contains("Heating serviced") && items(list).contains("Filter change due"));

		// flag 2 removes message 1
		panel.controller.setStatus("msgnode1", "TEXT", "value", "Heating serviced", "id", "1", "flag", "2");
		// Each poll reopens the list dialog, so its adapter reflects the node's current messages.
		Panel.await(() -> { // the node keeps showing its last text; the list loses the removed one
			tile.performLongClick();
			ShadowLooper.idleMainLooper();
			ListAdapter l = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.messageList)).getAdapter();
			return items(l).contains("Heating serviced") ? null : true;
		});
		// Removing message 1 leaves the tile on the last text it showed.
		assertEquals("Filter change due", text.getText().toString());
	}

	private static java.util.List<Object> items(ListAdapter adapter) {
		// Collects the adapter's items, which contains then compares with the texts by equals.
		java.util.List<Object> list = new java.util.ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			list.add(adapter.getItem(i));
		}
		return list;
	}
}
