/*
 * Runs the client's public NXI calls against a StandInController that Panel starts on a loopback
 * port, and stops it after each test. The call helper turns each asynchronous response handler
 * into a blocking wait, so every step of the main test starts only after the previous reply
 * arrived. The steps follow a client's usual order: info, login with pages and types, reads, a
 * write, update registration, then unregister and logout. Two smaller tests cover self-removing
 * post-update runnables and a refused login.
 */
package at.anext.nxi;

import static org.junit.Assert.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.anext.xtouch.Panel;
import controller.StandInController;

/** Job 49: the client library's public calls against the stand-in controller. */
@RunWith(RobolectricTestRunner.class)
public class NXITest {

	private Panel panel = new Panel();
	/**
	 * Field initializers run in order, so Panel's constructor has already cleared the NXI and
	 * NXCache instance fields when NXI.get() runs.
	 */
	private NXI nxi = NXI.get();

	@After
	public void close() {
		panel.close();
	}

	/** Runs one call and waits for its handler; the reply must be OK. */
	private <T> T call(Consumer<NXResponseHandler<T>> request) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<T>();
		request.accept((response, object) -> {
			if (response.isOK()) {
				result.complete(object);
			} else {
				result.completeExceptionally(new AssertionError("status " + response.getStatus()));
			}
		});
		// A non-OK status completes exceptionally, so get throws an ExecutionException wrapping
		// the AssertionError and the test fails. No reply within 10 s throws a TimeoutException.
		return result.get(10, TimeUnit.SECONDS);
	}

	private void configure(String password) {
		NXConfig config = new NXConfig();
		config.setHost("127.0.0.1");
		// The controller was started on port 0, so panel.port is the port it actually bound.
		config.setPort(panel.port);
		config.setUsername("panel");
		config.setPassword(password);
		nxi.setConfig(config);
	}

	@Test
	public void publicCallsAgainstController() throws Exception {
		configure("1234");
		NXInfo info = this.<NXInfo>call(h -> nxi.doInfo(h));
		assertEquals("Linux", info.getOS());

		NXLogin login = this.<NXLogin>call(h -> nxi.doLoginReadPageAndTypes(h));
		assertEquals("en", login.getLanguage());
		assertTrue(nxi.isLoggedIn());
		assertEquals("root", nxi.getRootPage().getUid());
		NXType type = this.<NXType>call(h -> nxi.doReadType("v8tech.actuators.lights.Light", h));
		assertEquals("v8tech.actuators.lights.Light", type.getIdentifier());
		NXType[] types = this.<NXType[]>call(h -> nxi.doReadTypes(new String[] { "v8tech.actuators.lights.Light", "v8tech.sensors.digital" }, h));
		assertEquals(2, types.length);

		NXObject light = this.<NXObject>call(h -> nxi.doReadObject("light1", h));
		assertEquals("light1", light.getUid());
		assertNotNull(light.getStatus("POWER"));
		NXObject[] objects = this.<NXObject[]>call(h -> nxi.doReadObject(new String[] { "dim1", "temp1" }, h));
		assertEquals("dim1", objects[0].getUid());
		assertNotNull(objects[1].getStatus("TEMPERATURE_OUT"));

		this.<NXObject>call(h -> nxi.doWriteObject("light1", "SWITCH", "true", h));
		// Checks that the write reached the controller with its value, not only that the client
		// got an OK reply.
		StandInController.Write write = panel.controller.awaitWrite("light1", "SWITCH", 5000);
		assertEquals("true", write.params.get("value"));

		CompletableFuture<NXObject> updated = new CompletableFuture<NXObject>();
		nxi.register(new NXUpdateListener() {
			public boolean accept(NXObject object) {
				// Only the update carrying POWER false completes the future; other updates of
				// light1 are passed over.
				return object.getUid().equals("light1") && "false".equals(object.getStatus("POWER").getValue().toString());
			}

			public void update(NXObject object) {
				updated.complete(object);
			}
		});
		nxi.doRegister("light1");
		// Pauses so the registration is in place before the status changes; otherwise the change
		// could come before the client listens.
		Thread.sleep(500);
		panel.controller.setStatus("light1", "POWER", "value", "false");
		assertEquals("light1", updated.get(10, TimeUnit.SECONDS).getUid());

		this.<Void>call(h -> nxi.doUnregister(h));
		this.<Void>call(h -> nxi.doLogout(h));
		assertFalse(nxi.isLoggedIn());
		// Logout must reach the controller as a request, not only clear the local login state.
		assertTrue(panel.controller.requests().stream().anyMatch(r -> r.contains("/logout/")));
	}

	/** Post-update runnables that unregister themselves while updates are handed out all run. */
	@Test
	public void postUpdateRunnableUnregistersDuringNotification() {
		int[] runs = new int[1];
		for (int i = 0; i < 2; i++) {
			nxi.register(new Runnable() {
				public void run() {
					runs[0]++;
					nxi.unregister(this);
				}
			});
		}
		// Each runnable unregisters itself while being notified; a count of 2 shows that the
		// second one still runs.
		nxi.notifyListeners();
		assertEquals(2, runs[0]);
	}

	@Test
	public void wrongPasswordFailsLogin() throws Exception {
		configure("wrong");
		CompletableFuture<Integer> status = new CompletableFuture<Integer>();
		nxi.doLogin((response, login) -> status.complete(response.getStatus()));
		// A hash built from the wrong password must be answered with the authorization fail code,
		// and no session is kept.
		assertEquals(NXC.FAILCODE_AUTHORIZATION, (int) status.get(10, TimeUnit.SECONDS));
		assertFalse(nxi.isLoggedIn());
	}
}
