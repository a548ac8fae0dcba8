/*
 * Login screen that lists saved accounts from the "users" preference string as checkable entries
 * and lets only one stay checked. Logging in, by button or by autologin, parses the checked
 * entry's key as account JSON, configures NXI, and on success opens SimpleTabPageActivity with the
 * root page uid and locale. A Repeater on mHandler checks autologin every two seconds, gated by
 * the static nextPossibleAutologin timestamp. Every resume logs out and rebuilds the list. A long
 * press on an account asks for confirmation and then removes it from both the stored string and
 * the screen.
 */
package at.anext.xtouch.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import at.anext.nxi.NXC;
import at.anext.nxi.NXCache;
import at.anext.nxi.NXConfig;
import at.anext.nxi.NXI;
import at.anext.nxi.NXLog;
import at.anext.nxi.NXLogin;
import at.anext.nxi.NXResponse;
import at.anext.nxi.NXResponseHandler;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.services.ScanService;
import at.anext.xtouch.services.SensorService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPreferences extends PreferenceActivity {

    /**
     * Request codes for the child activities; onActivityResult treats both alike.
     */
    private static final int LOGIN = 1;
    private static final int ADV_PREFS = 2;
    /**
     * Created while the activity is constructed on the main thread, so everything posted here runs
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Repeater mUpdateTask = new Repeater();
    private SharedPreferences advancedPreferences;
    private boolean isCreate = false;
    private SharedPreferences preferences;
    private Button unlocker;
    /**
     * Read by Repeater to stop autologin attempts after onDestroy.
     */
    private volatile boolean onDestroyCalled;
    /**
     * Wall-clock milliseconds before which autologin is held off. It is static, so all instances
     * share it, and -1 allows autologin at once.
     */
    public volatile static long nextPossibleAutologin = -1;
    /**
     * Minimum gap between autologin attempts: 30 s.
     */
    private static final long AUTOLOGIN_DELAY = 30000;
    /**
     * Set by the list's long-click listener and read by the delete dialog's OK handler.
     */
    private AccountPreference clickedPreference;
    
    /**
     * The hash code in the log lines tells activity instances apart.
     */
    public LoginPreferences() {
        XLog.info(this.hashCode() + " LoginPreferences()");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        XLog.info(this.hashCode() + " LoginPreferences - onCreate");
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Same default SharedPreferences object as preferences, under a second name.
        advancedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty preferences mean first run: the account editor opens and autologin is postponed by
        // 300000 ms, which is 5 minutes.
        if (advancedPreferences.getAll().size() == 0) {
        	Intent intent = new Intent(this, AdvancedPrefernces.class);
        	nextPossibleAutologin = System.currentTimeMillis() + 300000;
			startActivityForResult(intent, ADV_PREFS);
        }
        

        unlocker = (Button) findViewById(R.id.pressToLogin);
        unlocker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("x.touch", "onClick (login)");
				startNXI();
			}
		});
        
        // Starts the Repeater loop at once; it then reposts itself every two seconds.
        mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis());

        findPreference("id");

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String version = pInfo.versionName;
            findPreference("version").setSummary(version);
        } catch (final PackageManager.NameNotFoundException e) {
            XLog.warn("Error in reading version " + e.toString());
        }
        
        ListView listView = getListView();  // Returns ListView associated with this activity
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    Object obj = parent.getAdapter().getItem(position);
                    boolean res = false;
                    // The item is kept in clickedPreference because the delete dialog's OK handler
                    // reads that field. The cast assumes every long-clickable item in this list is
                    // an AccountPreference.
                    if (obj != null && obj instanceof View.OnLongClickListener) {
                    	View.OnLongClickListener listener =
                    		(View.OnLongClickListener) obj;
                    	clickedPreference = (AccountPreference)obj;
                    	res = listener.onLongClick(view);
                    }
                    return res;
                }
            });
        
        // if bundle does not contain advanced values, this is first launch
        if (getIntent().getExtras() == null) {
        	isCreate = true;
        } else {
        	isCreate = false;
    	}
        	

        // Both services are started again on every onCreate.
        Intent service = new Intent(this, SensorService.class);
        startService(service);
        
        Intent scanService = new Intent(this, ScanService.class);
        startService(scanService);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XLog.info(this.hashCode() + " LoginPreferences: onPause");
    }

    @Override
    protected void onDestroy() {
        XLog.info(this.hashCode() + " LoginPreferences: onDestroy");
        onDestroyCalled = true;
        // Removing all callbacks ends the Repeater loop and cancels any pending delayed startNXI.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	XLog.info(this.hashCode() + " LoginPreferences - onResume");

        super.onResume();
        
        // Logging out on every resume means returning from SimpleTabPageActivity ends the server
        // session.
        logout();
        
    	// Each list entry uses the full account JSON text as its key. startNXI parses that key,
    	// and delete matches "users" segments against it, so the key must stay identical to the
    	// stored text.
    	String[] users = advancedPreferences.getString("users", "").split(";");
       	PreferenceCategory targetCategory = (PreferenceCategory)findPreference("accounts");
       	targetCategory.removeAll();
		for (int i=0; i<users.length; i++) {
			String user = users[i];
			if (!user.equals("")) {
				try {
					JSONObject object = new JSONObject(user);
					XLog.info("Showing preference " + object.getString("name"));
					AccountPreference checkBoxPreference = new AccountPreference(this);
					checkBoxPreference.setKey(users[i]);
					checkBoxPreference.setTitle(object.getString("name"));
					checkBoxPreference.setSummary(object.getString("host") + " / " + object.getString("username"));
					checkBoxPreference.setOnPreferenceChangeListener(preferenceChangeListener);
					targetCategory.addPreference(checkBoxPreference);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    }

    /**
     * If several accounts are checked, the last one wins. When none is checked, "" is sent, and
     * AdvancedPrefernces then shows its stored field values without pre-filling.
     */
    public void onSettings(View view) {
    	// add values of selected account, so advanced preferences will be filled with these values
    	PreferenceCategory targetCategory =	(PreferenceCategory)findPreference("accounts");
    	AccountPreference choosedAccount = null;
    	if (targetCategory != null) {
        	for (int i=0; i<targetCategory.getPreferenceCount(); i++) {
        		AccountPreference cbp = (AccountPreference)targetCategory.getPreference(i);
        		if (cbp.isChecked()) {
        			choosedAccount = cbp;
        		}
        	}
    	}

    	Intent intent = new Intent(this, AdvancedPrefernces.class);
		intent.putExtra("prefs", choosedAccount != null ? choosedAccount.getKey() : "");
		startActivityForResult(intent, ADV_PREFS);
    }
    
    /**
     * Runs only while logged in. The logout call waits until unregister reports back through its
     * async handler. Exceptions are only logged.
     */
    private void logout() {
        if (NXI.get().isLoggedIn()) {
            try {
                NXI.get().doUnregister(new NXResponseHandler<Void>() {

                    @Override
                    public void handleAsync(final NXResponse response, final Void object) {
                        // and let's go home
                        NXI.get().doLogout(null);

                    }
                });
            }
            catch (final Exception exc) {
                XLog.warn(exc);
            }
        }
    }
    /**
     * Every dialog id gets the same non-cancelable progress dialog; this class only calls
     * showDialog(0).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.PleaseWaitWhileLoggingIn));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any return from a child activity, whatever its request or result code, holds autologin
    	// off for 60 s.
    	nextPossibleAutologin = System.currentTimeMillis() + 60000;
    }
    
    /**
     * Makes the accounts act like radio buttons. Checking one unchecks every entry with a
     * different title. Titles are account names, which AdvancedPrefernces keeps unique. Returning
     * true accepts the change in both branches.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			Boolean value = (Boolean)newValue;
			if (value) {
		    	PreferenceCategory targetCategory =
		    		(PreferenceCategory)findPreference("accounts");
		    	for (int i=0; i<targetCategory.getPreferenceCount(); i++) {
		    		AccountPreference cbp = (AccountPreference)targetCategory.getPreference(i);
		    		if (!cbp.getTitle().equals(preference.getTitle())) {
		    			cbp.setChecked(false);
		    		}
		    	}
			} else {
				return true;
			}
			return true;
		}
    };
    
    /**
     * Clears the cached data before each attempt. A non-numeric port makes parseInt throw, which
     * the broad catch handles by logging and closing the progress dialog without connecting.
     */
    private void startNXI() {
        
        NXCache.get().clear();
        AccountPreference preference = getLoginPref();
    	if (preference == null) {
        	Toast.makeText(this, R.string.noAccountSelected, Toast.LENGTH_LONG).show();
    	} else {
    		
            showDialog(0);
            
        	String host = null;
        	int port = -1;
        	String username = null;
        	String password = null;
        	try {
				JSONObject object = new JSONObject(preference.getKey());
				host = object.getString("host");
				port = Integer.parseInt(object.getString("port"));
				username = object.getString("username");
				password = object.getString("password");
			} catch (Exception e) {
				XLog.error("Wrong login data detected", e);
				dismissDialog(0);
				return;
			}
        	final NXConfig config = new NXConfig();
        	config.setHost(host);
        	config.setPort(port);
        	config.setUsername(username);
        	config.setPassword(password);
        	NXI.get().setConfig(config);
        	
            // Routes the NXI library's log output through XLog.
            NXI.setLog(new NXLog() {
    
                @Override
                public void warn(final Exception exc) {
                    XLog.warn(exc);
                }
    
                @Override
                public void info(final String text) {
                    XLog.info(text);
                }
    
                @Override
                public void error(final String text, final Throwable exc) {
                    XLog.error(text, exc);
                }
    
                @Override
                public void warn(final String text, final Exception exc) {
                    XLog.warn(text, exc);
                }
    
                @Override
                public void debug(final String text) {
                    XLog.debug(text);
                }
            });
    
            
            // The progress dialog is dismissed before the result is checked, so it closes on
            // success and failure alike.
            NXI.get().doLoginReadPage( new NXResponseHandler<NXLogin>() {
                @Override
                public void handleAsync(final NXResponse response, final NXLogin login) {
                    
                    dismissDialog(0);
                    if (response.isOK()) {
                        Intent activityIntent = new Intent(LoginPreferences.this,
                        		SimpleTabPageActivity.class);
                        activityIntent.putExtra("uid", NXCache.get().getRootPage().getUid());
                        activityIntent.putExtra("lang", login.getLanguage());
                        activityIntent.putExtra("country", login.getCountry());
                        startActivityForResult(activityIntent, LOGIN);
                    }
                    else {
                        // Posting to the button's view makes the toast show on the UI thread.
                        unlocker.post( new Runnable() {
                            @Override
                            public void run() {
                                int text;
                                // map the login status code to a user message
                                switch (response.getStatus()) {
                                    case NXResponse.CONNECTION_TIMEOUT:
                                        text = R.string.NoAnswerFromServer;
                                        break;
                                    // Both fail codes show the same message.
                                    case NXC.FAILCODE_NO_VIEW_ASSIGNED:
                                    case NXC.FAILCODE_FORMAT:
                                        text = R.string.NoViewAssigned;
                                        break;
                                    case NXC.FAILCODE_AUTHORIZATION:
                                        text = R.string.PasswordMismatch;
                                        break;
                                    default:
                                        text = R.string.HostUnreachable;
                                        break;
                                }
                                Toast.makeText(LoginPreferences.this, text, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
    	}
    }

    /**
     * Returns the last checked account, or null when none is checked.
     */
    private AccountPreference getLoginPref() {
    	AccountPreference res = null;
		PreferenceCategory targetCategory =
    		(PreferenceCategory)findPreference("accounts");
		for (int i=0; i<targetCategory.getPreferenceCount(); i++) {
			AccountPreference cbp = (AccountPreference)targetCategory.getPreference(i);
			if (cbp.isChecked()) {
				res = cbp;
			}
		}
		return res;
    }
    
    /**
     * Attempts autologin only when it is enabled, no session exists, and the hold-off time has
     * passed. nextPossibleAutologin is moved forward before posting, so the next Repeater ticks
     * cannot queue a second attempt. Example: at time t it becomes t+30000, and ticks at t+2000
     * through t+28000 do nothing. startNXI then runs 500 ms later.
     */
    private void performAutoLogin() {
        boolean autologin = preferences.getBoolean("autologin", false);
        boolean notLoggedIn = !NXI.get().isLoggedIn();
        boolean autoLoginPossible = nextPossibleAutologin <= System.currentTimeMillis();
        if (autologin && notLoggedIn && autoLoginPossible) {
            Log.i("x.touch", "Performing Autologin");
            nextPossibleAutologin = System.currentTimeMillis() + AUTOLOGIN_DELAY;
            Runnable run = new Runnable() {
				
				@Override
				public void run() {
					startNXI();
				}
			};
			mHandler.postDelayed(run, 500);
        }
    }
    
    /**
     * Reposts itself every 2000 ms, even after onDestroyCalled is set. Only
     * removeCallbacksAndMessages in onDestroy ends the loop.
     */
    class Repeater implements Runnable {
        @Override
        public void run() {
            if (!onDestroyCalled) {
                performAutoLogin();
            }
            mHandler.postAtTime(Repeater.this,
                    SystemClock.uptimeMillis() + 2000);
        }
    };
    

    /**
     * An inner, non-static class, so the delete dialog can reach the activity's fields.
     */
    public class AccountPreference extends CheckBoxPreference implements View.OnLongClickListener {

		public AccountPreference(Context context) {
			super(context);
		}

		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(LoginPreferences.this);
			dialog.setMessage(R.string.deleteAccount);
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			           	// first remove from preferences
			        	String[] users = advancedPreferences.getString("users", "").split(";");
			        	String newPref = "";
			        	XLog.info("TO DELETE: " + clickedPreference.getTitle());
			        	for (String user : users) {
			        		if (!clickedPreference.getKey().equals(user)) {
			        			newPref += user + ";";
			        		}
			        	}
			        	XLog.info("New pref stored");
			        	SharedPreferences.Editor editor = advancedPreferences.edit();
			        	editor.putString("users", newPref);
			        	editor.commit();
			        	// now remove from layout
			        	PreferenceCategory targetCategory = (PreferenceCategory)findPreference("accounts");
			        	// This removes clickedPreference, the item recorded by the list's
			        	// long-click listener, not necessarily this instance.
			        	targetCategory.removePreference(clickedPreference);
			           }
			       }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {}
			       }).create().show();
			
			// Returning true consumes the long press.
			return true;
		}

    }
}
