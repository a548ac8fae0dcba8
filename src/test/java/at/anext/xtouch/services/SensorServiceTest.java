/*
 * Drives SensorService end to end: each test logs in through Panel to the page screen, writes the
 * controller's host and ports into the default shared preferences, starts the service and sends it
 * command datagrams from local UDP sockets. A test passes once the page screen shows each
 * command's effect. The first test also reads the service's private send queue by reflection to
 * see what sensor readings produce. The second checks that a host change and a restart are
 * followed.
 */
package at.anext.xtouch.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import at.anext.xtouch.Panel;
import at.anext.xtouch.R;
import at.anext.xtouch.activities.SimpleTabPageActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job 47: controller commands reach the open page screen; sensor readings go to the controller. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own controller on a free
	 * port and freshly cleared singletons.
	 */
	private Panel panel = new Panel();

	@After
	public void close() {
		// Closes the page screen, stops the controller and clears the singletons again, so the
		// next test starts from nothing.
		panel.close();
	}

	/** Sends a command datagram as the controller does until the page screen shows its effect. */
	private void command(DatagramSocket controller, int inPort, String type, String value, Callable<Boolean> done) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		// The datagram is four writeUTF strings, each a two-byte length and then the text. The
		// device id must match the ANDROID_ID the tests set.
		out.writeUTF("XTOUCHDEVICEVALUE");
		out.writeUTF("panel47");
		out.writeUTF(type);
		out.writeUTF(value);
		byte[] data = baos.toByteArray();
		// 50 rounds of 100 ms give about 5 s. The datagram is resent every fifth round, every 0.5
		// s, since the service binds its port on its own thread and early sends can be lost.
		for (int i = 0; i < 50; i++) {
			if (i % 5 == 0) {
				controller.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), inPort));
			}
			Thread.sleep(100);
			// Lets posted main-thread work run before the effect is checked.
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
		}
		fail("no effect of " + type);
	}

	@Test
	public void carriesOutCommandsAndQueuesReadings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "panel47");
		int inPort, outPort;
		// Binding to port 0 and closing at once yields two ports that were free a moment ago.
		try (DatagramSocket a = new DatagramSocket(0); DatagramSocket b = new DatagramSocket(0)) {
			inPort = a.getLocalPort();
			outPort = b.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", "127.0.0.1")
				.putString("inport", "" + inPort).putString("outport", "" + outPort).commit();
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_TEMPERATURE);
		sensors.addSensor(light);
		sensors.addSensor(temperature);
		SimpleTabPageActivity page = panel.loginToPage();
		TextView brightness = (TextView) page.findViewById(R.id.brightness);

		ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
		try (DatagramSocket controller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			command(controller, inPort, "brightness", "40", () -> "40".equals(brightness.getText().toString()));
			// A command value of 40 gives a window brightness of 40 / 100 = 0.4.
			assertEquals(0.4f, page.getWindow().getAttributes().screenBrightness, 0.001f);
			command(controller, inPort, "logout", "0", () -> page.isFinishing());

			// the sender binds the controller's port itself, so no listener here can receive its datagrams:
			// hold the send queue (the send thread waits on it) and read what the readings put there
			Field field = SensorService.class.getDeclaredField("sendQueue");
			field.setAccessible(true);
			List<?> queue = (List<?>) field.get(service.get());
			// While the test holds the queue's monitor, the send thread cannot take entries, so
			// both readings stay in place for the check.
			synchronized (queue) {
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 250f }).build());
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(temperature, new float[] { 30.45f }).build());
				// Entries alternate a reading's name and its value as text.
				assertEquals(Arrays.asList("INTENSITY", "250.0", "TEMPERATURE", "297.6"), queue);
			}
		} finally {
			// Runs even when an assertion fails, so the service's port is let go.
			service.destroy();
		}
	}

	@Test
	public void followsHostChangeAndListensAgainWhenStartedAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "panel47");
		int inPort;
		try (DatagramSocket a = new DatagramSocket(0)) {
			inPort = a.getLocalPort();
		}
		SimpleTabPageActivity page = panel.loginToPage();
		// the service starts with the controller at 127.0.0.2 (set after login, which saves the account's host)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("host", "127.0.0.2").putString("inport", "" + inPort).commit();
		TextView brightness = (TextView) page.findViewById(R.id.brightness);

		ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
		// The two senders differ only in their source address, so which one gets through shows
		// which host the service follows.
		try (DatagramSocket oldHost = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
				DatagramSocket newHost = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			command(oldHost, inPort, "brightness", "40", () -> "40".equals(brightness.getText().toString()));
			// the controller moves to another host: the service takes its commands from there
			prefs.edit().putString("host", "127.0.0.1").commit();
			command(newHost, inPort, "brightness", "60", () -> "60".equals(brightness.getText().toString()));

			// stopped, the service frees its port, and started again it listens again
			service.destroy();
			// The restarted service can bind only after the old socket is gone, which takes up to
			// about 2 s here.
			ScanServiceTest.awaitFree(inPort);
			service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
			// The value 80 has not been shown before, so its effect proves the new instance
			// listens.
			command(newHost, inPort, "brightness", "80", () -> "80".equals(brightness.getText().toString()));
		} finally {
			service.destroy();
		}
	}
}
