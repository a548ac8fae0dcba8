/*
 * Exercises login, autologin, logout and a lost connection against the controller that Panel runs
 * on a local port. Each test gets a fresh Panel, which close() releases afterwards. The helpers
 * either click the login button and wait for the toast it leads to, or use loginToPage to reach
 * the page screen. Assertions check the screen (toasts, result codes, finishing) and the request
 * paths the controller recorded, such as register, logout and unregister.
 */
package at.anext.xtouch.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import at.anext.nxi.NXI;
import at.anext.xtouch.Panel;
import at.anext.xtouch.R;

/** Jobs 5-8: login, autologin, logout, lost connection. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * A new Panel for each test; close() releases it after the test.
	 */
	private Panel panel = new Panel();

	@After
	public void close() {
		panel.close();
	}

	private String toastAfterLogin(LoginPreferences login) {
		login.findViewById(R.id.pressToLogin).performClick();
		// The toast is awaited rather than read at once, because the login answer comes later.
		return Panel.await(() -> ShadowToast.getTextOfLatestToast());
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void loginOpensRootPage() {
		SimpleTabPageActivity page = panel.loginToPage();
		assertEquals("root", page.getIntent().getStringExtra("uid"));
		assertEquals("Home", ((TextView) page.findViewById(R.id.pageName)).getText().toString());
		assertTrue(panel.controller.requests().stream().anyMatch(r -> r.contains("/register/")));
	}

	@Test
	public void loginFailuresShowToasts() {
		// The argument is the password, so "wrong" must give PasswordMismatch.
		LoginPreferences login = panel.openLogin("wrong");
		assertEquals(text(R.string.PasswordMismatch), toastAfterLogin(login));

		// a user without a page: the login succeeds, reading the page fails
		ShadowToast.reset();
		Panel.saveAccount("Home", "127.0.0.1", String.valueOf(panel.port), "nopage", "0000");
		// A fresh activity is built because the open one listed its accounts before this one was
		// saved.
		login = Robolectric.buildActivity(LoginPreferences.class).setup().get();
		((CheckBoxPreference) ((PreferenceCategory) login.findPreference("accounts")).getPreference(0)).setChecked(true);
		assertEquals(text(R.string.NoViewAssigned), toastAfterLogin(login));

		ShadowToast.reset();
		// With the controller stopped, logging in with the same account must report
		// HostUnreachable.
		panel.controller.stop();
		assertEquals(text(R.string.HostUnreachable), toastAfterLogin(login));

		ShadowToast.reset();
		// Emptying "users" leaves no account, so the click fails at once and the toast is read
		// without waiting.
		PreferenceManager.getDefaultSharedPreferences(login).edit().putString("users", "").commit();
		login = Robolectric.buildActivity(LoginPreferences.class).setup().get();
		login.findViewById(R.id.pressToLogin).performClick();
		assertEquals(text(R.string.noAccountSelected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autologinLogsInByItself() {
		LoginPreferences login = panel.openLogin("1234");
		// Autologin is switched on after the screen is open; three seconds of looper time let a
		// delayed login run, and the test then waits for a started page.
		PreferenceManager.getDefaultSharedPreferences(login).edit().putBoolean("autologin", true).commit();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Panel.await(() -> Panel.startedPage(login));
	}

	@Test
	public void logoLogsOutAtController() {
		SimpleTabPageActivity page = panel.loginToPage();
		page.onLogo(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirm click queued, so the page is finishing with RESULT_OK.
		ShadowLooper.idleMainLooper();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// back on the login screen, which logs out on resume
		panel.loginController.pause().resume();
		// The logout request is awaited; by then the unregister request must also have been
		// recorded.
		Panel.await(() -> panel.controller.requests().stream().anyMatch(r -> r.contains("/logout/")) ? true : null);
		assertTrue(panel.controller.requests().stream().anyMatch(r -> r.contains("/unregister/")));
		// The NXI session must be gone as well.
		assertFalse(NXI.get().isLoggedIn());
	}

	@Test
	public void lostControllerClosesPageScreen() {
		SimpleTabPageActivity page = panel.loginToPage();
		// Stopping the controller, with no user action, must finish the page screen.
		panel.controller.stop();
		Panel.await(() -> page.isFinishing() ? true : null);
	}
}
