/*
 * Checks the media page's video tile and player tile against the panel's controller and its file
 * server on 127.0.0.1. Each test logs in and opens p_media itself. The player test reads the track
 * texts, progress, volume and play state, then clicks each control and waits for the matching
 * write with awaitWrite; it also works the source and track popups through clickRow and clickItem.
 * The third test runs its own slow HTTP server, to check that a reused list row keeps its own
 * cover when a late load for the row's earlier track finishes.
 */
package at.anext.xtouch.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import at.anext.nxi.NXCache;
import at.anext.xtouch.Panel;
import at.anext.xtouch.R;
import at.anext.xtouch.utils.ImageCache;
import controller.StandInController;

/** Jobs 37-38: the media and player tiles on the media page. */
@RunWith(RobolectricTestRunner.class)
public class MediaPageTest {

	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	@Test
	public void mediaPlaysUrlWithBasicAuth() {
		panel.loginToPage();
		panel.tapTab("p_media");
		VideoView video = (VideoView) panel.tile("media1").findViewById(R.id.videoView1);
		// The video's URI and headers sit in private VideoView fields, so they are read by
		// reflection.
		Uri uri = ReflectionHelpers.getField(video, "mUri");
		Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
		assertEquals("http://127.0.0.1:" + panel.port + "/files/clip.mp4", uri.toString());
		assertEquals("Basic dmlld2VyOnNlY3JldA==", headers.get("Authorization"));
		// START means playback was requested on the video.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void playerShowsTrackAndWrites() {
		panel.loginToPage();
		panel.tapTab("p_media");
		View tile = panel.tile("player1");
		String cover = "http://127.0.0.1:" + panel.port + "/files/cover.png";
		ImageView picture = tile.findViewById(R.id.picture);
		// Waits until the cover is cached and is the very drawable on the picture view, compared
		// by identity.
		Panel.await(() -> ImageCache.getInstance().loadFromCache(cover) == picture.getDrawable() ? true : null);
		assertEquals("First song", text(tile, R.id.toptext));
		assertEquals("First album", text(tile, R.id.middletext));
		assertEquals("Playlist A", text(tile, R.id.bottomtext));
		// The bar shows the track's progress; the left text is the elapsed time and the right text
		// is the time left, with a leading minus.
		assertEquals(37, ((ProgressBar) tile.findViewById(R.id.progress)).getProgress());
		assertEquals("1:30", text(tile, R.id.textLeft));
		assertEquals("-2:30", text(tile, R.id.textRight));
		SeekBar volume = tile.findViewById(R.id.volume);
		assertEquals(50, volume.getProgress());
		ToggleButton playPause = tile.findViewById(R.id.playPause);
		// Checked means playing, so the first click writes Pause.
		assertTrue(playPause.isChecked());

		playPause.performClick();
		assertNotNull(panel.controller.awaitWrite("player1", "Pause", 5000));
		tile.findViewById(R.id.backward).performClick();
		assertNotNull(panel.controller.awaitWrite("player1", "Previous", 5000));
		tile.findViewById(R.id.forward).performClick();
		assertNotNull(panel.controller.awaitWrite("player1", "Next", 5000));
		tile.findViewById(R.id.mute).performClick();
		assertNotNull(panel.controller.awaitWrite("player1", "MuteOn", 5000));
		// drag the volume bar to 80 and let go: (80 / 10)^2
		SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
		// The listener is driven by hand, and the SetVolume write is expected once
		// onStopTrackingTouch runs, not on the progress change before it.
		drag.onStartTrackingTouch(volume);
		volume.setProgress(80);
		drag.onStopTrackingTouch(volume);
		assertEquals("64", panel.controller.awaitWrite("player1", "SetVolume", 5000).params.get("value"));

		// source popup: sources above 0, then link the kitchen
		tile.findViewById(R.id.selectplaylist).performClick();
		// The popup appears through the looper, so the looper is idled before the latest dialog is
		// taken.
		ShadowLooper.idleMainLooper();
		Dialog popup = ShadowDialog.getLatestDialog();
		// The Playlist B row writes source 2, and clickRow also checks that the popup closed.
		assertEquals("2", clickRow(popup, "Playlist B", "SelectSource"));
		tile.findViewById(R.id.selectplaylist).performClick();
		ShadowLooper.idleMainLooper();
		// The link button is looked up in the dialog taken before, so the reopened popup must be
		// that same dialog for this visibility check to mean anything.
		ImageButton link = popup.findViewById(R.id.linkButton);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		// The device list is a plain AlertDialog list, which clickItem matches through
		// android.R.id.text1.
		clickItem(devices.getListView(), "Kitchen");
		devices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Connect writes the chosen device ids as a bracketed list.
		assertEquals("[2]", panel.controller.awaitWrite("player1", "Connect", 5000).params.get("value"));

		// track popup: the play list of source 1
		tile.findViewById(R.id.selecttrack).performClick();
		ShadowLooper.idleMainLooper();
		// The Second song row writes track id 2.
		assertEquals("2", clickRow(ShadowDialog.getLatestDialog(), "Second song", "SelectTrack"));
	}

	@Test
	public void reusedTrackRowKeepsItsOwnCover() throws Exception {
		panel.loginToPage();
		panel.tapTab("p_media");
		String cover = "http://127.0.0.1:" + panel.port + "/files/cover.png";
		// The regular cover must be cached before the late one is set up.
		Panel.await(() -> ImageCache.getInstance().loadFromCache(cover));
		// a cover that comes late: its server answers when the test lets it
		byte[] png = new URL("http://127.0.0.1:" + panel.port + "/files/off.png").openStream().readAllBytes();
		CountDownLatch answer = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back for the late URL.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", x -> {
			try {
				// Each request is held until the latch is counted down, or for at most 10 seconds.
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		slow.start();
		String late = "http://127.0.0.1:" + slow.getAddress().getPort() + "/late.png";
		// Track 1 gets the late cover and track 2 gets the cover that is already cached.
		panel.controller.setStatus("player1", "PlayList", "value", "[{\"id\":1,\"title\":\"A\",\"artist\":\"\",\"album\":\"\",\"img\":\""
				+ late + "\"},{\"id\":2,\"title\":\"B\",\"artist\":\"\",\"album\":\"\",\"img\":\"" + cover + "\"}]");
		Panel.await(() -> NXCache.get().getObject("player1").getStatus("PlayList").stringValue().contains(late) ? true : null);
		panel.tile("player1").findViewById(R.id.selecttrack).performClick();
		ListView list = Panel.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listview));
		View row = Panel.await(() -> list.getChildAt(0)); // track A, its cover loading
		// Binding the row to position 1 makes it show track B while A's cover is still loading.
		list.getAdapter().getView(1, row, list); // the row is reused for track B
		// Only now does the slow server answer A's request.
		answer.countDown();
		Panel.await(() -> ImageCache.getInstance().loadFromCache(late));
		Thread.sleep(200); // the load's callback follows its cache entry
		ShadowLooper.idleMainLooper();
		// stop(0) shuts the server down without waiting for open exchanges.
		slow.stop(0);
		// The row must still show B's cover, the same cached drawable, not A's late one.
		assertSame(ImageCache.getInstance().loadFromCache(cover), ((ImageView) row.findViewById(R.id.icon)).getDrawable());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the row of the popup's list that shows the text; returns the written value. */
	private String clickRow(Dialog popup, String text, String event) {
		// The popup must be showing before the click and closed once the write has arrived.
		assertTrue(popup.isShowing());
		clickItem((ListView) popup.findViewById(R.id.listview), text);
		StandInController.Write w = panel.controller.awaitWrite("player1", event, 5000);
		assertFalse(popup.isShowing());
		return w.params.get("value");
	}

	private static void clickItem(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built with getView and no view to reuse, so rows that are not laid out
			// on screen are found too.
			View row = list.getAdapter().getView(i, null, list);
			TextView t = row.findViewById(R.id.toptext);
			// Rows with toptext are read from it; plain list rows fall back to android.R.id.text1.
			t = t != null ? t : (TextView) row.findViewById(android.R.id.text1);
			if (text.equals(t.getText().toString())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached only when no row shows the text.
		fail("no row " + text);
	}
}
