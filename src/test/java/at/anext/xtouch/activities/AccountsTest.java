/*
 * Drives the account list screen (LoginPreferences) and its editor (AdvancedPrefernces) through
 * Robolectric. Each test saves accounts with Panel.saveAccount, builds the login activity with
 * login(), which also drains the main looper, and then reads the "accounts" category or the
 * intents and dialogs the screen produced. The accounts live in default shared preferences under
 * the key "users", which the delete test reads directly.
 */
package at.anext.xtouch.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import at.anext.xtouch.Panel;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1-4: the account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private LoginPreferences login() {
		LoginPreferences login = Robolectric.buildActivity(LoginPreferences.class).setup().get();
		// Runs the tasks queued during setup, so the account list and any started activity are in
		// place before the test looks at them.
		ShadowLooper.idleMainLooper();
		return login;
	}

	private PreferenceCategory accounts(LoginPreferences login) {
		return (PreferenceCategory) login.findPreference("accounts");
	}

	@Test
	public void firstStartOpensAccountEditor() {
		LoginPreferences login = login();
		// With no saved account, the first activity started is the editor.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(AdvancedPrefernces.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void savedAccountIsListedAndOpensPrefilled() {
		Panel.saveAccount("Home", "controller.local", "8000", "panel", "1234");
		LoginPreferences login = login();
		assertEquals(1, accounts(login).getPreferenceCount());
		CheckBoxPreference account = (CheckBoxPreference) accounts(login).getPreference(0);
		assertEquals("Home", account.getTitle());
		// The summary joins host and user name with " / "; port and password are not shown.
		assertEquals("controller.local / panel", account.getSummary());

		// The account is checked first because the test expects onSettings to open the editor for
		// the checked account, prefilled from it.
		account.setChecked(true);
		login.onSettings(null);
		Intent settings = shadowOf(login).getNextStartedActivity();
		AdvancedPrefernces editor = Robolectric.buildActivity(AdvancedPrefernces.class, settings).setup().get();
		assertEquals("controller.local", ((EditTextPreference) editor.findPreference("host")).getText());
		assertEquals("panel", ((EditTextPreference) editor.findPreference("username")).getText());
	}

	@Test
	public void checkingOneAccountUnchecksTheOthers() {
		Panel.saveAccount("Home", "h1", "8000", "u1", "p1");
		Panel.saveAccount("Office", "h2", "8000", "u2", "p2");
		LoginPreferences login = login();
		ListView list = login.getListView();
		// rows: the category, then its accounts
		list.performItemClick(null, 1, 0);
		// Position 1 is Home and position 2 is Office; clicking Office after Home must leave only
		// Office checked.
		list.performItemClick(null, 2, 0);
		assertFalse(((CheckBoxPreference) accounts(login).getPreference(0)).isChecked());
		assertTrue(((CheckBoxPreference) accounts(login).getPreference(1)).isChecked());
	}

	@Test
	public void longPressAndConfirmDeletesAccount() {
		Panel.saveAccount("Home", "h1", "8000", "u1", "p1");
		Panel.saveAccount("Office", "h2", "8000", "u2", "p2");
		LoginPreferences login = login();
		ListView list = login.getListView();
		// Position 1 is the first account row, Home, because row 0 is the category.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the confirm click run before the list and the preferences are
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, accounts(login).getPreferenceCount());
		assertEquals("Office", accounts(login).getPreference(0).getTitle());
		// Both the list and the stored "users" string must lose Home and keep Office.
		assertFalse(prefs().getString("users", "").contains("Home"));
		assertTrue(prefs().getString("users", "").contains("Office"));
	}
}
