package at.anext.xtouch.sip;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import at.anext.xtouch.Panel;
import at.anext.xtouch.R;
import at.anext.xtouch.activities.SimpleTabPageActivity;

/** Jobs 41, 42, 44, 45: the intercom with SIP switched on in the account. */
@RunWith(RobolectricTestRunner.class)
public class SipTest {

	private final Panel panel = new Panel();
	private SimpleTabPageActivity page;

	@Before
	public void sipOn() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("sip_onoff", true).commit();
		// the panel's ringtone
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Settings.System.DEFAULT_RINGTONE_URI.toString()), new MediaInfo(3000, 0));
	}

	@After
	public void close() {
		panel.close();
	}

	private SipPart sip() {
		return (SipPart) page.getSipGateway();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A tap on a view: down, then up. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Shows the intercom page by tapping its tab. */
	private void openIntercom() {
		tap(page.tabHost.getTabWidget().getChildTabViewAt(6));
		assertEquals("p_intercom", page.tabHost.getCurrentTabTag());
	}

	/** Rings as the SIP service does: the profile's incoming-call intent with the caller filled in. */
	private SipAudioCall ring(String caller) throws Exception {
		SipManager manager = sip().manager;
		PendingIntent incoming = manager.getIncomingCallIntent(sip().getUriString());
		incoming.send(page, 0, new Intent().putExtra(SipManager.EXTRA_CALLER, caller));
		return Panel.await(() -> manager.getLastCall() != null && shown(R.id.sipbar) ? manager.getLastCall() : null);
	}

	/** Slides the unlock bar of a tile from start to end. */
	private static void slide(View tile) {
		View bar = tile.findViewById(R.id.unlock);
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
	}

	@Test
	public void registrationShownInDrawer() {
		page = panel.loginToPage();
		LinearLayout drawer = (LinearLayout) page.findViewById(R.id.contentLayout);
		Button row = (Button) Panel.await(() -> drawer.getChildCount() > 0 ? drawer.getChildAt(0) : null).findViewById(R.id.text);
		assertEquals("Ready", row.getText().toString());
	}

	@Test
	public void phoneBookCallsAndHangsUp() {
		page = panel.loginToPage();
		openIntercom();
		panel.tile("sip1").performClick();
		ShadowLooper.idleMainLooper();
		Dialog book = ShadowDialog.getLatestDialog();
		ListView list = (ListView) book.findViewById(R.id.sipUserList);
		assertEquals(2, list.getAdapter().getCount());
		View kitchen = list.getAdapter().getView(1, null, list);
		assertEquals(" Kitchen", ((TextView) kitchen.findViewById(R.id.toptextdata)).getText().toString());
		list.performItemClick(kitchen, 1, 1);
		ShadowLooper.idleMainLooper();
		SipAudioCall call = sip().manager.getLastCall();
		assertEquals("sip:kitchen@127.0.0.1", call.getPeerProfile().getUriString());
		assertTrue(call.isAudioStarted());
		assertTrue(shown(R.id.endcall));
		assertEquals("kitchen …", text(R.id.callTextView));
		page.findViewById(R.id.endcall).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(call.isEnded());
		assertFalse(shown(R.id.sipbar));
	}

	/** The phone book of the SIP node tile. */
	private ListView phoneBook() {
		openIntercom();
		panel.tile("sip1").performClick();
		ShadowLooper.idleMainLooper();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sipUserList);
	}

	/** No SIP host or user saved, and the SIP service refuses the call: the screen may go dark again. */
	@Test
	public void phoneBookCallRefusedReleasesWakeLock() {
		page = panel.loginToPage();
		Settings.System.putInt(page.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
		PreferenceManager.getDefaultSharedPreferences(page).edit().remove("sipHost").remove("sipUser").commit();
		SipGateway gateway = page.getSipGateway();
		String[] callee = new String[1];
		ReflectionHelpers.setField(page, "sipGateway", Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { SipGateway.class }, (proxy, m, args) -> {
					if (m.getName().equals("makeAudioCall")) { // as when not registered
						callee[0] = (String) args[1];
						throw new SipException("not registered");
					}
					return m.invoke(gateway, args);
				}));
		ListView list = phoneBook();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("kitchen@127.0.0.1", callee[0]);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** A users update while the phone book is open shows in its list. */
	@Test
	public void openPhoneBookShowsUsersUpdate() {
		page = panel.loginToPage();
		ListView list = phoneBook();
		assertEquals(2, list.getCount());
		panel.controller.setStatus("sip1", "users", "value", "[{\"_name\":\"Front door\",\"_number\":\"101\",\"_username\":\"door\"}]");
		Panel.await(() -> list.getCount() == 1 ? true : null);
	}

	@Test
	public void unlockOpensAndHangsUp() throws Exception {
		page = panel.loginToPage();
		openIntercom();
		for (String uid : new String[] { "door1", "repeater1" }) {
			SipAudioCall call = ring("sip:100@127.0.0.1");
			page.findViewById(R.id.answer).performClick();
			slide(panel.tile(uid));
			assertNotNull(panel.controller.awaitWrite(uid, "IN", 5000));
			assertFalse(call.isEnded());
			Panel.await(() -> call.isEnded() ? true : null);
		}
	}

	@Test
	public void incomingCallRingsAnswersAndEnds() throws Exception {
		DatagramSocket controller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int from;
		try (DatagramSocket s = new DatagramSocket(0)) {
			from = s.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("outport", "" + controller.getLocalPort()).putString("inport", "" + (from - 2)).commit();
		page = panel.loginToPage();
		SipAudioCall call = ring("sip:100@127.0.0.1");
		assertTrue(shown(R.id.answer) && shown(R.id.reject));
		assertEquals("100 is calling", text(R.id.callTextView));
		controller.setSoTimeout(5000);
		DatagramPacket notice = new DatagramPacket(new byte[512], 512);
		controller.receive(notice);
		controller.close();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(notice.getData(), 0, notice.getLength()));
		assertTrue(in.readUTF().startsWith("XTOUCHSENSORVALUE_"));
		assertEquals("incomingSipCall", in.readUTF());
		assertEquals("100", in.readUTF());

		page.findViewById(R.id.answer).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(call.isAnswered() && call.isAudioStarted());
		assertTrue(shown(R.id.endcall) && !shown(R.id.answer));
		page.findViewById(R.id.endcall).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(call.isEnded());
		assertFalse(shown(R.id.sipbar));

		SipAudioCall second = ring("sip:101@127.0.0.1");
		page.findViewById(R.id.reject).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(second.isEnded() && !second.isAnswered());
		assertFalse(shown(R.id.sipbar));
	}

	/** Registration callbacks that arrive after destroy are dropped, not a crash. */
	@Test
	public void registrationAfterDestroyIsDropped() {
		page = panel.loginToPage();
		LinearLayout drawer = (LinearLayout) page.findViewById(R.id.contentLayout);
		int rows = drawer.getChildCount();
		SipPart part = new SipPart(page);
		part.destroy();
		ShadowLooper.idleMainLooper();
		assertEquals(rows, drawer.getChildCount());
	}

	/** A quick double tap on answer answers once and keeps the call. */
	@Test
	public void answerTappedTwice() throws Exception {
		page = panel.loginToPage();
		SipAudioCall call = ring("sip:100@127.0.0.1");
		page.findViewById(R.id.answer).performClick();
		page.findViewById(R.id.answer).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(call.isAnswered() && !call.isEnded());
		assertTrue(shown(R.id.endcall));
	}

	/** A call that cannot be taken lets the screen go dark again. */
	@Test
	public void failedTakeReleasesWakeLock() throws Exception {
		page = panel.loginToPage();
		sip().manager.getIncomingCallIntent(sip().getUriString()).send(page, 0, new Intent());
		PowerManager.WakeLock lock = Panel.await(ShadowPowerManager::getLatestWakeLock);
		assertFalse(lock.isHeld());
	}
}
