package at.anext.xtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXI;
import at.anext.xtouch.activities.AdvancedPrefernces;
import at.anext.xtouch.activities.LoginPreferences;
import at.anext.xtouch.activities.SimpleTabPageActivity;
import controller.StandInController;

/**
 * Test support: the stand-in controller on a free loopback port, an account saved through the
 * account editor, login from LoginPreferences and the page screen it opens.
 */
public class Panel {

	public final StandInController controller;
	public final int port;
	public ActivityController<LoginPreferences> loginController;
	public LoginPreferences login;
	public ActivityController<SimpleTabPageActivity> pageController;
	public SimpleTabPageActivity page;

	/** Starts a fresh stand-in controller and clears the client's singletons. */
	public Panel() {
		reset();
		controller = new StandInController(Panel.class.getResourceAsStream("/controller.xml"));
		port = controller.start(0);
	}

	/** NXI and NXCache are process-wide singletons: each test starts from a clean state. */
	public static void reset() {
		try {
			for (Class<?> c : new Class<?>[] { NXI.class, NXCache.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		LoginPreferences.nextPossibleAutologin = -1;
	}

	/** Saves an account through the account editor (onBack), as a person would. */
	public static void saveAccount(String name, String host, String port, String user, String password) {
		AdvancedPrefernces editor = Robolectric.buildActivity(AdvancedPrefernces.class).setup().get();
		((EditTextPreference) editor.findPreference("name")).setText(name);
		((EditTextPreference) editor.findPreference("host")).setText(host);
		((EditTextPreference) editor.findPreference("port")).setText(port);
		((EditTextPreference) editor.findPreference("username")).setText(user);
		((EditTextPreference) editor.findPreference("password")).setText(password);
		editor.onBack(null);
	}

	/** Saves the controller's account with the given password, opens the login screen, checks it. */
	public LoginPreferences openLogin(String password) {
		saveAccount("Home", "127.0.0.1", String.valueOf(port), "panel", password);
		loginController = Robolectric.buildActivity(LoginPreferences.class).setup();
		login = loginController.get();
		ShadowLooper.idleMainLooper();
		PreferenceCategory accounts = (PreferenceCategory) login.findPreference("accounts");
		((CheckBoxPreference) accounts.getPreference(0)).setChecked(true);
		return login;
	}

	/** Logs in with the right password and opens the page screen; waits for the first update. */
	public SimpleTabPageActivity loginToPage() {
		openLogin("1234");
		login.findViewById(R.id.pressToLogin).performClick();
		Intent intent = await(() -> startedPage(login));
		pageController = Robolectric.buildActivity(SimpleTabPageActivity.class, intent).setup();
		page = pageController.get();
		// the page screen registers its objects 2 s after it starts; the first update follows
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		await(() -> page.created ? Boolean.TRUE : null);
		return page;
	}

	/** The page screen intent that the login screen started, or null. */
	public static Intent startedPage(Activity login) {
		Intent intent;
		while ((intent = shadowOf(login).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(SimpleTabPageActivity.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** The view of a tile on the current page, by object uid. */
	public View tile(String uid) {
		String pageUid = page.tabHost.getCurrentTabTag();
		return page.getActivityBridge().getViewFor(pageUid, uid);
	}

	/** The controller's record of a write of event to uid; fails when none comes within 5 s. */
	public StandInController.Write written(String uid, String event) {
		StandInController.Write write = controller.awaitWrite(uid, event, 5000);
		assertNotNull(uid + " " + event, write);
		return write;
	}

	/** Polls (idling the main looper) until the value is not null; fails after 10 s. */
	public static <T> T await(Callable<T> value) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				T t = value.call();
				if (t != null) {
					return t;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		fail("timed out");
		return null;
	}

	/** Closes the page screen and stops the controller. */
	public void close() {
		try {
			if (pageController != null && !page.isFinishing()) {
				pageController.pause().stop().destroy();
			}
		} catch (Exception ignore) {
		}
		controller.stop();
		reset();
	}

	/** Taps the tab of a page on the current tab bar (by its name), as a person would. */
	public void tapTab(String pageUid) {
		String name = NXCache.get().getPage(pageUid).getName();
		android.widget.TabWidget tabs = page.tabHost.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View tab = tabs.getChildTabViewAt(i);
			if (name.equals(((android.widget.TextView) tab.findViewById(R.id.title)).getText().toString())) {
				long t = android.os.SystemClock.uptimeMillis();
				tab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
				tab.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
				ShadowLooper.idleMainLooper();
				assertEquals(pageUid, page.tabHost.getCurrentTabTag());
				return;
			}
		}
		fail("no tab " + name);
	}
}
