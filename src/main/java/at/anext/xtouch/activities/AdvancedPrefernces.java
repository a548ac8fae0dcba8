/*
 * Preference screen for editing a single account: server name, host, port, credentials and SIP
 * settings. When the start intent carries a non-empty "prefs" extra holding account JSON, the
 * fields are filled from it. onBack serializes the current field values into JSON and stores them
 * in the semicolon-separated "users" string of the default SharedPreferences, replacing any entry
 * with the same name. It then starts LoginPreferences, which builds its account list from that
 * string.
 */
package at.anext.xtouch.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;

import at.anext.xtouch.R;
import at.anext.xtouch.XLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedPrefernces extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.advanced_preferences);
        setContentView(R.layout.advanced_settings);
        
        // Extras are null when the screen is opened without any, as LoginPreferences.onCreate does
        // on first launch.
        String prefs = null;
		if (getIntent().getExtras() != null) {
			prefs = getIntent().getExtras().getString("prefs");
		}
        
		// LoginPreferences.onSettings sends "" when no account is checked, so that case skips
		// pre-filling. All nine keys must be present. A missing key throws JSONException, and any
		// field set before it keeps its new value while later fields keep their stored values.
		if (prefs != null && prefs.length() > 0) {
			try {
				JSONObject object = new JSONObject(prefs);
				((EditTextPreference)findPreference("name")).setText(object.getString("name"));
				((EditTextPreference)findPreference("host")).setText(object.getString("host"));
				((EditTextPreference)findPreference("port")).setText(object.getString("port"));
				((EditTextPreference)findPreference("username")).setText(object.getString("username"));
				((EditTextPreference)findPreference("password")).setText(object.getString("password"));
				((CheckBoxPreference)findPreference("sip_onoff")).setChecked(object.getBoolean("sip_onoff"));
				((EditTextPreference)findPreference("sipHost")).setText(object.getString("sipHost"));
				((EditTextPreference)findPreference("sipUser")).setText(object.getString("sipUser"));
				((EditTextPreference)findPreference("sipPass")).setText(object.getString("sipPass"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		((EditTextPreference)findPreference("inport")).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		((EditTextPreference)findPreference("outport")).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		((EditTextPreference)findPreference("port")).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Displays the device's ANDROID_ID as the summary of the "id" entry.
		Preference preference = findPreference("id");
		preference.setSummary(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)); 
    }

    /**
     * Order matters: buildAccountString first rewrites and commits "users" without same-name
     * entries, and only then is "users" read again here. Example: users "A;B;" while the current
     * name is A; buildAccountString stores "B;" and returns A's JSON, giving "B;{A's JSON};".
     */
    public void onBack(View view) {
    	Intent intent = new Intent(this, LoginPreferences.class);
    	// This extra makes LoginPreferences see non-null extras, so it sets isCreate to false.
    	intent.putExtra("advanced", true);
    	
    	// add users list to preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	String user = buildAccountString(sharedPreferences) + ";";
    	String users = sharedPreferences.getString("users", "") + user;
    	editor.putString("users", users);
    	editor.commit();
    	startActivity(intent);
    }
    
    @Override
    protected void onResume() {
        XLog.info("RESUME");
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Has a side effect: it commits a pruned "users" list before building the JSON for the current
     * field values. If an entry fails to parse, the JSONException ends the loop before the
     * rewrite, leaves "users" unchanged, and the returned object stays empty.
     */
    private String buildAccountString(SharedPreferences sharedPreferences) {
    	JSONObject object = new JSONObject();
    	try {
    		// delete users with same name
    		String[] users = sharedPreferences.getString("users", "").split(";");
    		String newPref = "";
    		for (String user : users) {
    			// Skips empty segments and "{}", which is the text an empty JSONObject serializes
    			// to.
    			if (!user.equals("") && !user.equals("{}")) {
    				JSONObject userObject = new JSONObject(user);
    				// Accounts are matched by name only, so a same-name entry is dropped even when
    				// host or credentials differ.
    				if (!sharedPreferences.getString("name", "").equals(userObject.getString("name"))) {
    					newPref += user + ";";
    				}
    			}
    		}
    		XLog.info("New Users List updated");
    		SharedPreferences.Editor editor = sharedPreferences.edit();
        	editor.putString("users", newPref);
        	editor.commit();
        	
			object.put("name", sharedPreferences.getString("name", ""));
			object.put("host", sharedPreferences.getString("host", ""));
			// Defaults: port "8000" when unset, SIP enabled when unset.
			object.put("port", sharedPreferences.getString("port", "8000"));
			object.put("username", sharedPreferences.getString("username", ""));
			object.put("password", sharedPreferences.getString("password", ""));
			object.put("sip_onoff", sharedPreferences.getBoolean("sip_onoff", true));
			object.put("sipHost", sharedPreferences.getString("sipHost", ""));
			object.put("sipUser", sharedPreferences.getString("sipUser", ""));
			object.put("sipPass", sharedPreferences.getString("sipPass", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// Returns "" when this exact JSON text already occurs in the list, so onBack appends only
    	// a ";".
    	if (!sharedPreferences.getString("users", "").contains(object.toString())) {
    		return object.toString();
    	} else {
    		return "";
    	}
    }
}
