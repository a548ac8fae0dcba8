package at.anext.xtouch.services;

import static org.junit.Assert.*;

import android.provider.Settings;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 46: the panel answers the controller's scan on UDP 1401. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

	/** Sends the controller's scan until an answer comes; the service binds its port on its own thread. */
	private String find(DatagramSocket controller) throws Exception {
		byte[] find = "FINDXTOUCH".getBytes();
		byte[] buf = new byte[256];
		DatagramPacket answer = new DatagramPacket(buf, buf.length);
		for (int i = 0; i < 20; i++) {
			controller.send(new DatagramPacket(find, find.length, InetAddress.getByName("127.0.0.1"), 1401));
			try {
				controller.receive(answer);
				return new String(answer.getData(), 0, answer.getLength());
			} catch (SocketTimeoutException e) {
			}
		}
		return null;
	}

	/** Waits (2 s at most) until a stopped service has let its port go: a closed socket lets go once its receive wakes. */
	static void awaitFree(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				new DatagramSocket(port).close();
				return;
			} catch (BindException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void answersFindWithDeviceId() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "panel46");
		ServiceController<ScanService> service = Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
		try (DatagramSocket controller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			controller.setSoTimeout(500);
			assertEquals("XTOUCH_panel46", find(controller));

			// stopped, the service frees its port, and started again it answers again
			service.destroy();
			awaitFree(1401);
			service = Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
			assertEquals("XTOUCH_panel46", find(controller));
		} finally {
			service.destroy();
		}
	}
}
