/*
 * Sends the boot-completed broadcast to the application and checks that the receiver starts
 * LoginPreferences as a new task.
 */
package at.anext.xtouch.broadcastreceivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import at.anext.xtouch.activities.LoginPreferences;

/** Job 48: after boot the panel starts its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

	@Test
	public void bootStartsLauncherActivity() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the broadcast delivery queued on the main looper.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginPreferences.class.getName(), started.getComponent().getClassName());
		// Because the activity is started from a receiver, outside any activity, the intent must
		// carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
