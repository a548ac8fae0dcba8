/*
 * Shows a building-control page tree from NXCache as tabs, builds each page's widgets through
 * per-object handlers, and keeps them current from NXI updates. onCreate clones one handler per
 * object into a Bridge, then prepareSheet turns a page and its subpages into TabHost tabs whose
 * panels createPagePanel builds lazily. onPostCreate registers update listeners and, after a short
 * delay, asks NXI to register every object and page under the root. Tab changes, the back button,
 * DISPLAY updates and password dialogs all rebuild the sheet through the same
 * clear-then-prepareSheet sequence. The clicked flag, lastPage, created and divisor are shared
 * across these callbacks.
 */
package at.anext.xtouch.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import at.anext.nxi.NXCache;
import at.anext.nxi.NXConnectionListener;
import at.anext.nxi.NXI;
import at.anext.nxi.NXObjDef;
import at.anext.nxi.NXObject;
import at.anext.nxi.NXPage;
import at.anext.nxi.NXStatus;
import at.anext.nxi.NXUpdateListener;
import at.anext.nxi.NXUtils;
import at.anext.xtouch.ID;
import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.drag.DragController;
import at.anext.xtouch.drag.DragLayer;
import at.anext.xtouch.drag.DragLayout;
import at.anext.xtouch.handlers.AbstractHandler;
import at.anext.xtouch.handlers.AnalogueActuatorHandler;
import at.anext.xtouch.handlers.AnalogueSensorHandler;
import at.anext.xtouch.handlers.BlindsHandler;
import at.anext.xtouch.handlers.CameraHandlerNew;
import at.anext.xtouch.handlers.CodeLockHandler;
import at.anext.xtouch.handlers.CurtainHandler;
import at.anext.xtouch.handlers.DigitalActuatorHandler;
import at.anext.xtouch.handlers.DigitalSensorHandler;
import at.anext.xtouch.handlers.DimLightHandler;
import at.anext.xtouch.handlers.DoorOpenerHandler;
import at.anext.xtouch.handlers.ErrorHandler;
import at.anext.xtouch.handlers.Hsv2RgbHandler;
import at.anext.xtouch.handlers.ImpulseSequenceHandler;
import at.anext.xtouch.handlers.LaunchAndroidAppHandler;
import at.anext.xtouch.handlers.LightHandler;
import at.anext.xtouch.handlers.MediaHandler;
import at.anext.xtouch.handlers.MessageNodeHandler;
import at.anext.xtouch.handlers.MessagePotHandler;
import at.anext.xtouch.handlers.PageHandler;
import at.anext.xtouch.handlers.PlayerHandler;
import at.anext.xtouch.handlers.RepeaterHandler;
import at.anext.xtouch.handlers.RollerShutterHandler;
import at.anext.xtouch.handlers.RoomTempHandler;
import at.anext.xtouch.handlers.SchedulerHandler;
import at.anext.xtouch.handlers.ScreenHandler;
import at.anext.xtouch.handlers.SequenceHandler;
import at.anext.xtouch.handlers.SunblindHandler;
import at.anext.xtouch.handlers.TempSensorHandler;
import at.anext.xtouch.handlers.VirtualSwitchHandler;
import at.anext.xtouch.handlers.WeatherstationHandler;
import at.anext.xtouch.handlers.WindowHandler;
import at.anext.xtouch.services.SensorService;
import at.anext.xtouch.sip.SipGateway;
import at.anext.xtouch.sip.SipPart;
import at.anext.xtouch.utils.ImageCache;
import at.anext.xtouch.utils.NonScalingBackgroundDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleTabPageActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Build.MODEL value of the dedicated device; only on it does the activity change the system
	 * rotation setting and apply the "powerFlag" wake lock.
	 */
	private static final String XTOUCH_MODEL = "xtouch";

	/**
	 * Carries the current tab tag from onRetainNonConfigurationInstance to the next instance's
	 * onCreate, where it restores lastPage.
	 */
	private static class Holder {
		public String currentTab;
	}

	/**
	 * Prototype handlers shared by every instance of this activity; registerHandlers clones them,
	 * so they are never bound to one object.
	 */
	private static HashSet<AbstractHandler> handlerList = new HashSet<AbstractHandler>();
	/**
	 * Maps an object type ID to its prototype handler. Because handlerList is a HashSet, if two
	 * handlers report the same type ID, the one iterated last wins.
	 */
	private static HashMap<String, AbstractHandler> handlerMap;
	static {
		
		handlerList.add(new DimLightHandler());
		handlerList.add(new LightHandler());
		handlerList.add(new SequenceHandler());
		handlerList.add(new RollerShutterHandler());
		handlerList.add(new SunblindHandler());
		handlerList.add(new ScreenHandler());
		handlerList.add(new CurtainHandler());
		handlerList.add(new Hsv2RgbHandler());
		handlerList.add(new RoomTempHandler());
		handlerList.add(new DigitalActuatorHandler());
		handlerList.add(new DigitalSensorHandler());
		handlerList.add(new AnalogueSensorHandler());
		handlerList.add(new MessagePotHandler());
		handlerList.add(new MessageNodeHandler());
		handlerList.add(new PageHandler());
		handlerList.add(new CameraHandlerNew());
		handlerList.add(new ImpulseSequenceHandler());
		handlerList.add(new SchedulerHandler());
		handlerList.add(new LaunchAndroidAppHandler());
		handlerList.add(new VirtualSwitchHandler());
		handlerList.add(new PlayerHandler());
		handlerList.add(new RepeaterHandler());
		handlerList.add(new BlindsHandler());
		handlerList.add(new TempSensorHandler());
		handlerList.add(new WindowHandler());
		handlerList.add(new CodeLockHandler());
		handlerList.add(new AnalogueActuatorHandler());
		handlerList.add(new DoorOpenerHandler());
		handlerList.add(new WeatherstationHandler());
		handlerList.add(new MediaHandler());
		// Loaded by name so a missing SIP class does not fail class loading; on failure an
		// ErrorHandler takes its place and its type IDs go into the map.
		handlerList.add(createHandlerReflective("at.anext.xtouch.handlers.SipNodeHandler"));
		handlerMap = new HashMap<String, AbstractHandler>();
		for (AbstractHandler handler : handlerList) {
			for (ID id : handler.getTypeIDs()) {
				handlerMap.put(id.id, handler);
			}
		}
	}

	public SipGateway getSipGateway() {
		return sipGateway;
	}

	/**
	 * Any Throwable from loading or instantiating, such as a missing class or constructor, yields
	 * an ErrorHandler instead, so the static block always adds a non-null handler.
	 */
	private static AbstractHandler createHandlerReflective(String className) {
		AbstractHandler handler;
		try {
			Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
			handler = (AbstractHandler) clazz.newInstance();
		} catch (Throwable e) {
			XLog.info("sip not loaded");
			handler = new ErrorHandler();
		}
		return handler;
	}

	public SimpleTabPageActivity() {
		super();
		XLog.info("x.touch", hashCode() + "-SimpleTabPageActivity()");
	}

	private SlidingDrawer slidingDrawer;
	
	/**
	 * True until postUpdateListener has run postRegister once; the delayed registration in
	 * onPostCreate sets it back to true so postRegister runs again.
	 */
	private boolean firstUpdate = true;
	private NXPage rootPage;
	private View frame;
	private Runnable postUpdateListener;
	private NXUpdateListener nxUpdateListener;
	private Bridge bridge = null;
	private SipGateway sipGateway;
	/**
	 * Page entry animations keyed by the names a page returns from getAnim(): "fade_in", "scale"
	 * and "fall_down"; other names give no animation.
	 */
	private HashMap<String, Animation> animMap = new HashMap<String, Animation>();
	/**
	 * Set once postRegister has run; DISPLAY updates and the back button only act after this.
	 */
	public boolean created = false;
	/**
	 * Set by tabTouchListener on a finger lift so onTabChanged can tell a user tap from tab
	 * changes caused by clearAllTabs, addTab or setCurrentTab.
	 */
	private AtomicBoolean clicked = new AtomicBoolean(false);
	public TabHost tabHost;
	/**
	 * Page the sheet is rebuilt from in onResume; kept in step with navigation and saved from the
	 * current tab in onPause.
	 */
	public NXPage lastPage;
	
	@Override
	protected void onDestroy() {
		XLog.info(hashCode() + "-SimpleTagPageActivity: onDestroy");
		if (tabHost == null) { // finished in onCreate: no open connection
			super.onDestroy();
			return;
		}
		// Listeners are removed before the views are torn down, so no tab change or NXI update
		// reaches a TabHost whose tabs and page views are gone.
		tabHost.setOnTabChangedListener(null);
		NXI.get().unregister(nxUpdateListener);
		NXI.get().unregister(postUpdateListener);
		if (sipGateway != null) {
			sipGateway.destroy();
			sipGateway = null;
		}

		// remove tabs and all other workers from the tabhost
		tabHost.clearDisappearingChildren();
		tabHost.clearAllTabs();

		// clear the drawing cache
		tabHost.destroyDrawingCache();
		// remove the children - this way the "page-views" are discarded
		tabHost.removeAllViews();
		// set the visibility to visible - so it is visible next time
		tabHost.setVisibility(View.VISIBLE);		
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private Handler timeHandler = new Handler();
	/**
	 * Refreshes the clock and heating target temperature every 5000 ms while resumed; onResume
	 * starts it and onPause removes it. An exception skips the repost, so refreshing stops until
	 * the next onResume.
	 */
	private Runnable timeUpdater = new Runnable() {
		public void run() {
			try {
				temperature.setText(getTemperature());
				// Adds the server offset and formats in the server zone, so the clock shows server
				// time, not device time.
				long ts = System.currentTimeMillis() + NXI.serverTimeOffset;
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sdf.setTimeZone(NXI.serverTimeZone);
				clock.setText(sdf.format(ts));
				timeHandler.postDelayed(this, 5000);
			} catch (Exception exc) {
				XLog.warn(exc);
			}
		}

		// Returns the TARGETVALUE of the first heating-logic object directly on the root page,
		// e.g. 21.5 with unit "C" gives "21.5 C   "; with no such object or status it returns "".
		private String getTemperature() {
			NXPage root = NXCache.get().getRootPage();
			if (root != null) {
				for (String uid : root.getObjects()) {
					NXObjDef def = NXCache.get().getObjDef(uid);
					if (def != null && (ID.ConituousHeatingLogic.id.equals(def.getType()) || ID.HeatingLogic.id.equals(def.getType()))) {
						NXObject obj = NXCache.get().getObject(uid);
						NXStatus targetValue = obj != null ? obj.getStatus("TARGETVALUE") : null;
						if (targetValue != null) {
							String unit = targetValue.getUnit();
							double val = targetValue.doubleValue();
							return "" + val + " " + unit + "   ";
						}
					}
				}
			}
			return "";
		}
	};
	private TextView clock;
	private TextView temperature;
	public Button touchListenerButton;
	private String deviceID;
	

	@Override
	public void onCreate(Bundle bundle) {
		XLog.info(hashCode() + "-SimpleTabPageActivity onCreate!");
		// Runs before super.onCreate so the layout is inflated with the language passed in the
		// "lang" extra.
		localizeTo(getIntent().getExtras().getString("lang"));
		// Without a ready connection the activity finishes at once; tabHost stays null, which
		// onDestroy relies on to skip teardown.
		if (!NXI.get().isReady()) {
			Toast.makeText(this, "No open connection", Toast.LENGTH_LONG).show();
			finish();
			super.onCreate(bundle);
			return;
		}
		super.onCreate(bundle);

		String uid = getIntent().getExtras().getString("uid");
		rootPage = NXCache.get().getPage(uid);
		XLog.info("Root page=" + uid + " Page=" + rootPage.getUid() + " Name=" + rootPage.getName());

		setContentView(R.layout.page);
		frame = findViewById(R.id.contentpanel);

		this.clock = (TextView) findViewById(R.id.clock);
		this.temperature = (TextView) findViewById(R.id.temperature);

		// Needs rootPage, which was set just above; the bridge must exist before any panel is
		// built or any listener looks up handlers.
		registerHandlers();

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		anim.setInterpolator(new OvershootInterpolator());
		animMap.put("fade_in", anim);

		anim = AnimationUtils.loadAnimation(this, R.anim.scale);
		anim.setInterpolator(new OvershootInterpolator());
		animMap.put("scale", anim);

		anim = AnimationUtils.loadAnimation(this, R.anim.fall_down);
		anim.setInterpolator(new OvershootInterpolator());
		animMap.put("fall_down", anim);

		lastPage = rootPage;

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by ID outside a TabActivity must be set up before tabs are added.
        tabHost.setup();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public synchronized void onTabChanged(String pageUID) {
            	try {
            		holdTabChangedCall = true;
            		NXPage page = NXCache.get().getPage(pageUID);
	            		Animation anim = animMap.get(page.getAnim());
	
	    			// User tap: the flag is consumed here so only this change rebuilds the sheet;
	    			// rebuilding fires more tab changes that then take the inactive/active branch
	    			// below.
	    			if (clicked.get()) {
	    				clicked.set(false);
	    				
						// A protected page hides the content and waits for the password dialog,
						// which calls reloadTabhost on success.
						if (page != null && page.isPasswordSet()) {
							tabHost.getTabContentView().setVisibility(View.INVISIBLE);
							 showPasswordDialog(tabHost, page);
						} else {
							tabHost.getTabContentView().setVisibility(View.VISIBLE);
							lastPage = page;
	        				tabHost.setCurrentTab(0);
	    					tabHost.clearAllTabs();
	            			// Web pages and leaf pages are shown inside their parent's sheet with
	            			// their own tab selected; a page with subpages gets its own sheet. A
	            			// leaf without a parent falls back to the root page.
	            			if (page.isWebPage()) {
		        				prepareSheet(tabHost, NXCache.get().getPage(pageUID).getParent());//TODO where to take root from
		        				tabHost.setCurrentTabByTag(pageUID);
	            			} else if (NXCache.get().getPage(pageUID).getPages().length == 0) {
	            				NXPage p = NXCache.get().getPage(pageUID).getParent();
	            				p = (p == null ? rootPage : p);
	            				prepareSheet(tabHost, p);
	            				tabHost.setCurrentTabByTag(pageUID);
	    					} else {
	    						prepareSheet(tabHost, page);
	    					}
	    					
	            			// The back button only appears once the first registration has
	            			// finished and the page is not the root.
	            			if (created && page != rootPage) {
				                TextView backBtn = (TextView) findViewById(R.id.textView1);
								backBtn.setVisibility(View.VISIBLE);
							}
	            			
	            			setOtherPagesInactive(page);
	            			setPageActive(page, anim);
						}
	    				
	    			} else {
						// Tab changes not caused by a tap only switch which page's handlers are
						// active; the sheet is left as it is.
						setOtherPagesInactive(page);
						setPageActive(page, anim);
	    			}
            	} finally {
            		holdTabChangedCall = false;	
            	}
            }


			// Activates the handler of each object on the page and, if the page has an animation,
			// runs it on each object view found in the bridge.
			private void setPageActive(NXPage page, Animation anim) {
				//Set new page active
    				for (String objUID : page.getObjects()) {
    					AbstractHandler handler = bridge.getHandlerFor(objUID);
    					if (handler != null) {
    						handler.setActive(true);
    					}
    					if (anim != null) {
							View v = bridge.getViewFor(page.getUid(), objUID);
							if (v != null) {			
								v.startAnimation(anim);
							}
    					}
    				}
			}


			// Deactivates the handlers of every page under the current root except the given one,
			// so only visible objects are active.
			private void setOtherPagesInactive(NXPage page) {
				//Set all other pages inactive
            			if (NXCache.get().getRootPage() != null) { // when resetting the connection it might be null
	    				for (String uid : NXCache.get().getRootPage().getAllPages()) {
	    					NXPage otherPage = NXCache.get().getPage(uid);
	    					if (otherPage != page) {
	    						for (String objUID : otherPage.getObjects()) {
	        						AbstractHandler handler = bridge.getHandlerFor(objUID);
	        						if (handler != null) {
	        							handler.setActive(false);
	        						}
	        					}
	    					}
	    				}
            			}
			}
        });
		
		// Restores the tab shown before a configuration change; this overrides lastPage set from
		// rootPage above.
		if (getLastNonConfigurationInstance() instanceof Holder) {
			Holder holder = (Holder)getLastNonConfigurationInstance();
			XLog.info("getLastNonConfigurationInstance: "+holder.currentTab);
			lastPage = NXCache.get().getPage(holder.currentTab);
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Tab width divisor from the "tabSize" preference, default "1"; a non-numeric value throws
		// NumberFormatException here.
		divisor = Integer.parseInt(sharedPreferences.getString("tabSize", "1"));
		// Builds the first sheet from the root page; its tab content is created lazily by the tab
		// factories.
		prepareSheet(tabHost, rootPage);

		// Losing the NXI connection ends this activity.
		NXI.get().setConnectionListener(new NXConnectionListener() {
			@Override
			public void connectionLost(int reason, Exception exc) {
				XLog.warn("connection lost", exc);
				finish();
			}
		});

		// Installs a process-wide ResponseCache backed by files in the app cache directory.
		prepareCacheDir();
		
		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		// The drawer only takes clicks while open, so a closed drawer does not swallow touches.
		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				slidingDrawer.setClickable(true);
			}
			});
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				slidingDrawer.setClickable(false);
			}
			});		
		
		touchListenerButton = (Button) findViewById(R.id.touchListenerButton);
		// Enabled only while the sensor brightness is below 100; a tap sets brightness from
		// 255f/100, keeps the screen on, shows 255 and disables itself until the next low reading.
		touchListenerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = 255f/100;
				lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(lp);
				if (touchListenerButton.isClickable()){
					TextView text = (TextView) findViewById(R.id.brightness);
					text.setText(Integer.toString(255));
					touchListenerButton.setClickable(false);
				}
			}
		});
		// Starts disabled until valueChangeReceiver reports a brightness below 100.
		touchListenerButton.setClickable(false);

		// Stored for getDeviceID; null until onCreate reaches this line.
		deviceID = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID); 
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Calls postRegister on every handler only on its first run after firstUpdate was set;
		// later runs return at once.
		postUpdateListener = new Runnable() {
			@Override
			public void run() {
				if (firstUpdate) {
					XLog.info("postRegister");
					for (AbstractHandler h : bridge.handlers()) {
						h.postRegister();
					}
					created = true;
					firstUpdate = false;
				} else {
					return;
				}
			}
		};
		NXI.get().register(postUpdateListener);
		
		// Receives every object update, since accept returns true. Objects with views are updated
		// in the current tab's panel; DISPLAY updates switch pages; viewless objects such as
		// message pots are handled below.
		nxUpdateListener = new NXUpdateListener() {
			@Override
			public void update(final NXObject object) {
				AbstractHandler handler = bridge.getHandlerFor(object.getUid());
				if (handler != null) {
					if (handler.hasView()) {
						// Only views of the page shown in the current tab are looked up; an object
						// not on that page gets no view update.
						String pageUid = tabHost.getCurrentTabTag();
						NXPage page = NXCache.get().getPage(pageUid);

						View v = bridge.getViewFor(page.getUid(), object.getUid());
						// A DISPLAY status means the server asks to show that object's page, so
						// instead of updating the view the tab host is reloaded on the UI thread.
						if (v != null && object.getStatus("DISPLAY") == null) {
							if (handler != null) {
								handler.update(object, v);
							}
						} else if (object.getStatus("DISPLAY") != null) {
							if (created) {
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											String uid = object.getUid();
											Log.i("x.touch", "Activate display " + uid);
											reloadTabhost(uid);
										} catch (Exception ex) {
											XLog.error("Could not reload tab host", ex);
										}
									}
								});
							}
						}
					} else {
						
						// Message pots open a popup with the message id, text, server-time
						// timestamp, acknowledge flag (state 1) and durability.
						if (NXCache.get().getObjDef(object.getUid()).getType().equals(ID.MessagePot.id)) {
							NXStatus state = object.getStatus("MESSAGE");
							
							// An id of zero or below means no message; the update returns without
							// calling the handler.
							if (state.getId() <= 0) return;
							Intent intent = new Intent(SimpleTabPageActivity.this, MessagePopupActivity.class);
							intent.putExtra("uid", object.getUid());
							intent.putExtra("id", state.getId());
							intent.putExtra("text", state.getValue().toString());
							SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
							format.setTimeZone(NXI.serverTimeZone);
							Date date = new Date(state.getTimestamp());
							intent.putExtra("title", format.format(date));
							intent.putExtra("toack", state.getState()==1);
							intent.putExtra("durability", state.getDurability());
							// Only states below 2 flagged "created" sound the notification tone,
							// wake the screen for the system screen-off timeout and open the
							// popup.
							if (state.getState() < 2) {
								if (state.get("flag").value.equals("created")) {
									try {
										Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
									    r.play();
									    
									    int dim = android.provider.Settings.System.getInt(
									    	    getContentResolver(), 
									    	    Settings.System.SCREEN_OFF_TIMEOUT);
									    
									    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
									    final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
									    wakeLock.acquire(dim);
									} catch (Exception ex) {
										XLog.error("Error with MessagePot - Notification", ex);
									} finally {
										// The popup is started in finally so a failure with the
										// tone or wake lock still shows the message.
										startActivity(intent);
									}
								}
							} 
						}
						
						// Reached for every viewless handler, including message pots after the
						// popup logic.
						handler.update(object, tabHost);
					}
				}
			}

			@Override
			public boolean accept(NXObject object) {
				return true;
			}
		};
		NXI.get().register(nxUpdateListener);

		
		// Delays registration by 2000 ms; onTick does nothing and only onFinish acts.
		CountDownTimer timer = new CountDownTimer(2000, 2000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// nothing here
				
			}
			
			@Override
			public void onFinish() {
				String flat = NXUtils.flat(rootPage.getAllObjectsAndPages());
				XLog.info("registering for " + flat);
				try {
					// Reset so the next postUpdateListener run calls postRegister for this
					// registration and created turns true again.
					firstUpdate = true;
					created = false;
					NXI.get().doRegister(flat);
				} catch (Exception exc) {
					XLog.warn(exc);
				}
				
			}
		};
		timer.start();
	}

	/**
	 * Flag 1 keeps screen and CPU fully awake, 2 keeps a dimmed screen, 3 only the CPU; any other
	 * value leaves no wake lock. The previous lock is released first so only one is held.
	 */
	public void createWakeLock(int flag) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		System.out.println("Set PowerFlag to " + flag);
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
		switch (flag) {
		case 1: // full awake
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "x.live");
			break;
		case 2: // dimmed
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "x.live");
			break;
		case 3: // normal
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "x.live");
			break;
		default:
			break;
		}
		
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	public void reloadTabhost(String uid) {
		XLog.info("reloadTabhost " +uid);
		// Moves to tab 0 before clearing, as onTabChanged and onResume also do before
		// clearAllTabs.
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		lastPage = NXCache.get().getPage(uid);
		// Leaf page: build its parent's sheet and select the page's tab; otherwise build the
		// page's own sheet.
		if (NXCache.get().getPage(uid).getPages().length == 0) {
			prepareSheet(tabHost, NXCache.get().getPage(uid).getParent());
			//TODO where to take root from
			XLog.info("Setting current tab to " + uid);
			tabHost.setCurrentTabByTag(uid);
			if (created && NXCache.get().getPage(uid) != rootPage) {
                TextView backBtn = (TextView) findViewById(R.id.textView1);
				backBtn.setVisibility(View.VISIBLE);
			}
		} else {
			prepareSheet(tabHost, NXCache.get().getPage(uid));
		}	
	}

	public Bridge getActivityBridge() {
		return bridge;
	}

	/**
	 * Sets the JVM default locale and the base context's resources; a null language makes new
	 * Locale throw.
	 */
	private void localizeTo(String languageToLoad) {
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Posts through tabHost so any thread may call it; the toast runs on the UI thread.
	 */
	public void updateStatus(final String text) {
		tabHost.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SimpleTabPageActivity.this, text, 200).show();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		XLog.info("xtouch.sip", hashCode() + "-SimpleTabPageActivity.onNewIntent()");
	}

	private PowerManager.WakeLock wakeLock;
	private int divisor;
	private boolean holdTabChangedCall;

	/**
	 * Dialogs carry the object UID in their bundle; the handler registered for that UID fills the
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		String uid = bundle.getString("uid");
		AbstractHandler handler = bridge.getHandlerFor(uid);
		if (handler != null) {
			handler.prepareDialog(dialog, bundle);
		}
	}
	
	/**
	 * The handler for the bundle's "uid" builds the dialog in the TabHost's context.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		String uid = bundle.getString("uid");
		AbstractHandler handler = bridge.getHandlerFor(uid);
		
		return handler.createDialog(tabHost.getContext(), bundle);
	}

	/**
	 * Cache entries are keyed only by URL path, so the same path on different hosts or with
	 * different queries maps to one file.
	 */
	private void prepareCacheDir() {
		final File cacheDir = getCacheDir();
		ResponseCache.setDefault(new ResponseCache() {
			// Turns "/img/bg.png" into "-img-bg-png", a flat file name inside the cache directory.
			private String escape(String url) {
				return url.replace("/", "-").replace(".", "-");
			}

			@Override
			public CacheResponse get(URI uri, String s, Map<String, List<String>> map) throws IOException {
				final File file = new File(cacheDir, escape(uri.getPath()));
				// A hit streams the stored file with null headers; null sends the request to the
				// network.
				return file.exists() ? new CacheResponse() {
					@Override
					public Map<String, List<String>> getHeaders() throws IOException {
						return null;
					}

					@Override
					public InputStream getBody() throws IOException {
						return new FileInputStream(file);
					}
				} : null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection urlConnection) throws IOException {
				// Every cacheable response is written to the path-named file; abort deletes a
				// partly written file.
				final File file = new File(cacheDir, escape(urlConnection.getURL().getPath()));
				return new CacheRequest() {
					@Override
					public OutputStream getBody() throws IOException {
						return new FileOutputStream(file);
					}

					@Override
					public void abort() {
						file.delete();
					}
				};
			}
		});
	}

	@Override
	protected void onResume() {
		XLog.info(hashCode() + "-SimpleTabPageActivity.onResume(): " + hashCode());
		// Locks rotation on the dedicated device while this activity is in front; onPause turns it
		// back on.
		setAutoOrientationEnabled(getContentResolver(), false);
		super.onResume();
		// With SIP enabled, a gateway is created once and kept; with it off, any real gateway is
		// destroyed and a DummySipGateway is used, so getSipGateway returns non-null after
		// onResume unless SipPart construction failed.
		boolean sip = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sip_onoff", false);
		if (sip) {
			if (sipGateway == null) {
				try {
					XLog.info("xtouch.sip", "STARTUP SIP...");
					sipGateway = new SipPart(this);
					XLog.info("xtouch.sip", "SIP STARTUP COMPLETED - hashCode=" + sipGateway.hashCode());
				} catch (Throwable t) {
					XLog.error("SIP:INIT_ERROR", t);
				}
			}
		} else {
			XLog.info("xtouch.sip", "STARTUP SKIPPED(DEACTIVATED)");
			if (sipGateway != null) {
				sipGateway.destroy();
			}
			sipGateway = new DummySipGateway();
		}
		
		// Starts the clock loop after 100 ms; onPause removes it.
		timeHandler.postDelayed(timeUpdater, 100);
		
		if (this.tabHost != null) {
	        // The current tab's page is read before the tabs are cleared, then the sheet is
	        // rebuilt from lastPage and that page's handlers are activated.
	        NXPage page = NXCache.get().getPage(this.tabHost.getCurrentTabTag());
			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();
			prepareSheet(tabHost, lastPage);
			for (String objUID : page.getObjects()) {
				AbstractHandler handler = bridge.getHandlerFor(objUID);
				if (handler != null) {
					handler.setActive(true);
				}
			}
		}
		
		
		// Registered here and unregistered in onPause, so brightness and logout broadcasts only
		// arrive while resumed.
		IntentFilter intentFilter = new IntentFilter( "at.anext.Broadcast.ValueChange" );  
        registerReceiver( valueChangeReceiver , intentFilter ); 
        // Applies the system "powerFlag" setting as a wake lock on the dedicated device; a
        // non-numeric value makes Integer.valueOf throw.
        if (Build.MODEL.equals(XTOUCH_MODEL)) {
        	String flag = Settings.System.getString(getContentResolver(), "powerFlag");
            if ((flag != null) && !flag.equals("")) {
            	createWakeLock(Integer.valueOf(flag));
            }
		}

	}

    /**
     * Writes the global accelerometer rotation setting, 1 or 0, only on the dedicated device.
     */
    private void setAutoOrientationEnabled(ContentResolver cr,boolean enabled)
    {
    	if (Build.MODEL.equals(XTOUCH_MODEL)) {
    		Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION,
    		enabled ? 1 : 0);    		
    	}
    }
	
	@Override
	protected void onPause() {
		XLog.info(hashCode() + "-SimpleTabPageActivity.onPause: " + hashCode());
		setAutoOrientationEnabled(getContentResolver(), true);
		// Saves the shown page so onResume can rebuild the same sheet.
		lastPage = NXCache.get().getPage(tabHost.getCurrentTabTag());
		if (timeHandler != null) {
			timeHandler.removeCallbacks(timeUpdater);
		}
				
        unregisterReceiver(valueChangeReceiver);

		super.onPause();
	}

	/**
	 * Only the current tab tag survives a configuration change; the rest is rebuilt from NXCache.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Holder holder = new Holder();
		holder.currentTab = tabHost.getCurrentTabTag();
		XLog.info("onRetainNonConfigurationInstance: "+holder.currentTab);
		return holder;
	}

	/**
	 * Builds the Bridge: for each object and page UID under the root, the prototype for its type
	 * is cloned and prepared for that UID. A retained Bridge instance is reused instead. Any
	 * exception outside the clone catch stops the loop, leaving later UIDs without handlers.
	 */
	private void registerHandlers() {
		try {
			Object data = getLastNonConfigurationInstance();
			if (data instanceof Bridge) {
				bridge = (Bridge) data;
				XLog.info("bridge recovered");
			} else {
				bridge = new Bridge();
			
				for (String uid : rootPage.getAllObjectsAndPages()) {
					NXObjDef def = NXCache.get().getObjDef(uid);
					if (def != null) {
						AbstractHandler handler = handlerMap.get(def.getType());
						if (handler != null) {
							try {
								// Page handlers are registered under the page UID, other handlers
								// under the definition UID.
								if (handler.getClass().getCanonicalName().equals("at.anext.xtouch.handlers.PageHandler")) {
									NXPage page = NXCache.get().getPage(uid);
									XLog.debug("registering page handler  for '" + page.getName() + "'");
									AbstractHandler newHndlr = (AbstractHandler) handler.clone();
									newHndlr.prepare(this, uid);
									bridge.addHandlerFor(page.getUid(), newHndlr);
								} else {
									XLog.debug("registering handler " + handler.getClass().getCanonicalName() + " for '" + def.getName() + "'");
									AbstractHandler newHndlr = (AbstractHandler) handler.clone();
									newHndlr.prepare(this, uid);
									bridge.addHandlerFor(def.getUid(), newHndlr);
								}
							} catch (CloneNotSupportedException e) {
								XLog.error("Clone not supported", e);
							}
						} else {
							XLog.warn("no handler available for '" + def.getName() + "'");
						}
					} else {
						// A page without an object definition gets the handler registered for the
						// Structure type.
						NXPage page = NXCache.get().getPage(uid);
						if (page != null) {
							XLog.debug("registering page handler (no def) for '" + page.getName() + "'");
							AbstractHandler handler = handlerMap.get(ID.Structure.id);
							AbstractHandler newHndlr = (AbstractHandler) handler.clone();
							newHndlr.prepare(this, uid);
							bridge.addHandlerFor(page.getUid(), newHndlr);
						} else {
							XLog.warn("no definition found for " + uid);
						}
					}

				}
			}
		} catch (Exception e) {
			XLog.error("Err:", e);
		}
	}

	/**
	 * Maps an icon name from the page to a tab drawable; null or unknown names return 0.
	 */
	public int getPageIcon(String icon) {
		if (icon != null) {
			if ("home".equals(icon))
				return R.drawable.tabicon_home;
			if ("eye".equals(icon))
				return R.drawable.tabicon_eye;
			if ("music".equals(icon))
				return R.drawable.tabicon_music;
			if ("padlock".equals(icon))
				return R.drawable.tabicon_padlock;
			if ("lightbulb".equals(icon))
				return R.drawable.tabicon_lightbulb;
			if ("clock".equals(icon))
				return R.drawable.tabicon_clock;
			if ("star".equals(icon))
				return R.drawable.tabicon_star;
			if ("globe".equals(icon))
				return R.drawable.tabicon_globe;
			if ("chart".equals(icon))
				return R.drawable.tabicon_chart;
			if ("grid".equals(icon))
				return R.drawable.tabicon_grid;
			if ("sun".equals(icon))
				return R.drawable.tabicon_sun;
		}
		return 0;
	}

	public void onBackward(View view) {
		String currentTag = tabHost.getCurrentTabTag();
		TextView header = (TextView) findViewById(R.id.pageName);
		header.setText(NXCache.get().getPage(currentTag).getName());

		// Builds the parent's sheet and activates its handlers unless the current page is the root
		// or has no parent; in that case only the back button is hidden.
		if (NXCache.get().getPage(currentTag).getParent() != null && !currentTag.equals(rootPage.getUid())) {
			// On API 10 and below the tab host moves to tab 0 before clearing, as elsewhere.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				tabHost.setCurrentTab(0);
			}
			tabHost.clearAllTabs();
			NXPage page = NXCache.get().getPage(currentTag).getParent();
			prepareSheet(tabHost, page);
			for (String objUID : page.getObjects()) {
				AbstractHandler handler = bridge.getHandlerFor(objUID);
				if (handler != null) {
					handler.setActive(true);
				}
			}

		} else {
			TextView backBtn = (TextView) findViewById(R.id.textView1);
			backBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the tab host around a page. Tab 0 is a hidden tab holding the page's own panel;
	 * tabs from index 1 are the page's subpages, or its siblings if it has none, or the page
	 * itself if it has neither. Callers clear the tabs first.
	 */
	private synchronized void prepareSheet(final TabHost tabHost, final NXPage root) {
		XLog.info("prepareSheet - Page=" + root.getName() + " BgCol="
				+ root.getBackgroundColor());
		TextView header = (TextView) findViewById(R.id.pageName);
		header.setText(root.getName());
		TextView backBtn = (TextView) findViewById(R.id.textView1);
		if (root.getUid().equals(rootPage.getUid())) {
			backBtn.setVisibility(View.GONE);
		} else {
			backBtn.setVisibility(View.VISIBLE);
		}
		
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
        View rootTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        // The hidden tab is tagged with the page UID, so setCurrentTabByTag on the page selects
        // its panel.
        TabHost.TabSpec rootTabSpec = tabHost.newTabSpec(root.getUid());
        rootTabSpec.setIndicator(rootTabIndicator);
        rootTabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
            	View v = createPagePanel(inflater, root);
            	XLog.info("Created panel for Root=" + root.getName() + " V=" + v);
     			return v;
            }
        });
        tabHost.addTab(rootTabSpec);
        // Hidden so only subpage tabs show; index 0 is therefore never passed to addTab.
        tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
        
        int index = 1;
        if (root.getPages().length > 0) {
			for (NXPage page : root.getPages()) {
				addTab(page, inflater, index);
				index++;
			}
		} else {
			if (root.getParent() != null && root.getParent().getPages().length > 0) {
				for (NXPage page : root.getParent().getPages()) {
					addTab(page, inflater, index);
					index++;
				}
			} else {
				// A page with neither subpages nor siblings gets one visible tab for itself at
				// index 1.
				addTab(root, inflater, 1);
			}
		}
        
        // Every indicator, including the hidden one, gets tabTouchListener so taps set the clicked
        // flag.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setOnTouchListener(tabTouchListener);
		}
        
	}

	/**
	 * Adds one tab for the page whose content is built lazily on first display; index is the tab's
	 * position in the widget, used to resize its indicator.
	 */
	private void addTab(final NXPage page, final LayoutInflater inflater, int index) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(page.getUid());
        View tabIndicator;
  			  
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
  			  
        	ImageView icon = (ImageView)tabIndicator.findViewById(R.id.icon); 
	        icon.setImageResource(getPageIcon(page.getIcon()));
	        
	        TextView title = (TextView)tabIndicator.findViewById(R.id.title);
	        title.setText(page.getName());
	        
            tabSpec.setIndicator(tabIndicator);
            tabSpec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
        			View v;
                	// Web pages show their URL in a WebView with JavaScript, plugins and zoom
                	// controls; links open in the same view. Other pages get a widget panel.
                	if (page.isWebPage()) {
						FrameLayout frame = new FrameLayout(SimpleTabPageActivity.this);
						WebView webview = new WebView(SimpleTabPageActivity.this);
						webview.getSettings().setJavaScriptEnabled(true);
						webview.getSettings().setPluginsEnabled(true);
						webview.getSettings().setBuiltInZoomControls(true);
						webview.setWebViewClient(new PageWebViewClient());
						webview.loadUrl(page.getURL());
						frame.addView(webview);
       			  		v = frame;
					} else {
						v = createPagePanel(inflater, page);
					}
                	return v;
                }
           });
            tabHost.addTab(tabSpec);

		// With a divisor, each indicator gets an equal share of the screen width and a fixed 95 px
		// height, e.g. 1280 px and tabSize "4" give 320 px per tab.
		if (divisor != 1) {//Only set if divisor != 1
			LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(metrics.widthPixels / divisor, 95);
			tabHost.getTabWidget().getChildAt(index).setLayoutParams(tabParams);
		}
            
            
	}
	
	 
	
	/**
	 * Returns false so the tab widget still handles the touch and switches tab; the flag is set on
	 * the lift, before the tab change it causes.
	 */
	private View.OnTouchListener tabTouchListener = new View.OnTouchListener() {

		public synchronized boolean onTouch(View v, MotionEvent m) {

			if (MotionEvent.ACTION_UP == m.getAction()) {
				tabHost.clearFocus();
				clicked.set(true);
			}
			return false;

		}
	};
	
     public TabHost getTabHost() { 	
        return tabHost; 
    } 
 	
	/**
	 * Builds a page's widget panel: a vertical list or an absolute DragLayer, with background, one
	 * handler view per referenced object, and a ScrollView around it.
	 */
	private View createPagePanel(LayoutInflater inflater, NXPage page) {
		boolean xTouch = false;
		// An automatic layout is resolved once and written back to the page: absolute on large or
		// xlarge screens, vertical otherwise.
		if (page.is(NXPage.Layout.automatic)) {
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m);
			xTouch = isTablet(getBaseContext());
			page.setLayout(xTouch ? NXPage.Layout.absolute.name() : NXPage.Layout.vertical.name());
		}
		final DragController dragController = new DragController(this);
		DragLayer layer = null;
		
		ViewGroup panel;
		if (page.is(NXPage.Layout.vertical)) {
			LinearLayout linear = new LinearLayout(this);				
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));			
			panel = linear;
		} else {
			// The page's minimum height is in dip and is converted to pixels for the drag layer.
			int minHeight = DragLayer.convertDipToPix(page.getMinHeight(), getResources().getDisplayMetrics().density);
			layer = new DragLayer(this, minHeight);
			layer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, minHeight));
			layer.setDragController(dragController);
			dragController.addDropTarget(layer);
			panel = layer;
		}			
		setBackgroundColor(panel, page.getBackgroundColor());
		setBackgroundImage(panel, page.getBackgroundURL(), page.is(NXPage.Layout.vertical));

		final Animation disappear = AnimationUtils.loadAnimation(this, R.anim.disappear);
		final Animation anim = animMap.get(page.getAnim());

		// Cleared before this panel's views are registered with addViewFor.
		bridge.clearViews();
		final DragLayer layer1 = layer;

		for (final NXObjDef def : createObjDefs(page)) {
			AbstractHandler handler = bridge.getHandlerFor(def.getUid());
			if (handler != null) {
				handler.prepare(SimpleTabPageActivity.this, def.getUid());
				handler.setHost(tabHost);
				if (handler.hasView()) {
					final View view = inflater.inflate(handler.getLayoutID(), null);
					if (anim != null) {
						view.setAnimation(anim);
					}
					if (page.is(NXPage.Layout.absolute)) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
						boolean editmode = prefs.getBoolean("editmode", false);
						// In edit mode every child except the title is hidden and a long press
						// starts dragging the view with its definition as drag info.
						if (editmode) {
							ViewGroup viewGroup = (ViewGroup) view;
							for (int i = 0; i < viewGroup.getChildCount(); i++) {
								View childAt = viewGroup.getChildAt(i);
								if (childAt.getId() != R.id.title) {
									childAt.setVisibility(View.INVISIBLE);
								}
							}
							view.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(final View v) {
									v.startAnimation(disappear);
									if (v.isInTouchMode()) {
										Object[] dragInfo = { def, v };
										dragController.startDrag(v, layer1, dragInfo, DragController.DRAG_ACTION_MOVE);
										return true;
									} else {
										return false;
									}

								}
							});
						}
						
						// Positions are in dip scaled by screen density, e.g. left 100 at density
						// 1.5 gives 150 px.
						int left = (int) (def.left * getResources().getDisplayMetrics().density);
						int top = (int) (def.top * getResources().getDisplayMetrics().density);
						
						DragLayout.LayoutParams lp = new DragLayout.LayoutParams(
								handler.getAbsoluteWidth(),
								handler.getAbsoluteHeight(), left, top);
						view.setLayoutParams(lp);
					} else {
						// In vertical layout each view fills the width at the handler's height,
						// with 10 px side and 5 px top and bottom margins.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.height = handler.getAbsoluteHeight();
						lp.setMargins(10,5,10,5);
						view.setLayoutParams(lp);
					}
									
					// The handler gets the content panel as frame, not the page panel it is added
					// to.
					handler.setup(def, view, frame, inflater);
					panel.addView(view);
					bridge.addViewFor(page.getUid(), def.getUid(), view);
				}				
			}
			
		}
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		scrollView.addView(panel);
		return scrollView;
	}

	/**
	 * One definition per page reference, in the order the references collection iterates.
	 */
	private NXObjDef[] createObjDefs(NXPage page) {
		final Collection<String> refs = page.getReferences();
		NXObjDef[] defs = new NXObjDef[refs.size()];
		int i = 0;
		for (String ref : refs) {
			defs[i++] = NXCache.get().getObjDefFromRef(ref);
		}
		return defs;
	}

	/**
	 * Loads the page background image asynchronously; fitBG is true for vertical pages.
	 */
	private void setBackgroundImage(final ViewGroup panel, String url, final boolean fitBG) {
		if (url != null && url.length() > 0) {
			if (url.startsWith("/")) {
				url = "http://" + NXI.get().getConfig().getHost() + ":" + NXI.get().getConfig().getPort() + url;
			}
			if (url.startsWith("http://")) {
				ImageCache.getInstance().loadAsync(url,new ImageCache.ImageCallback() {

					public void onImageLoaded(Drawable image, String url) {
						if (image != null) {
							final NonScalingBackgroundDrawable d = new NonScalingBackgroundDrawable(panel, image, fitBG);
							// If setting the drawable in the callback throws, the same drawable is
							// set again from a Runnable posted to the panel.
							try {
								panel.setBackgroundDrawable(d);
							} catch (final Exception exc) {
								XLog.warn("Could not set brackground drawable", exc);
								panel.post(new Runnable() {
									public void run() {
										panel.setBackgroundDrawable(d);
									}
								});
							}
						} else {
							// A failed load clears the background on the panel's thread.
							panel.post(new Runnable() {
								public void run() {
									panel.setBackgroundDrawable(null);
								}
							});
						}
					}
				}, SimpleTabPageActivity.this);
			}
		}
	}
	
	/**
	 * Color.parseColor throws for a null or unknown color string; the warning is logged and the
	 * panel keeps its background.
	 */
	private void setBackgroundColor(ViewGroup panel, String color) {
		try {
			panel.setBackgroundColor(Color.parseColor(color));
		} catch (Exception exc) {
			XLog.warn("SetBackgroundColor: ", exc);
		}
	}
	
	/**
	 * Shows a numeric password prompt for a protected page; a match makes the content visible and
	 * reloads the tab host on that page, a mismatch only shows a toast and the content stays
	 * hidden.
	 */
	private void showPasswordDialog(final TabHost tabHost, final NXPage page) {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.xDialog));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint("password");
		alert.setTitle(page.getName());
		alert.setView(input);
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				// Compared after trimming, so leading or trailing spaces in the entry are ignored.
				if (value.equals(page.getPassword())) {
					tabHost.getTabContentView().setVisibility(View.VISIBLE);
					reloadTabhost(page.getUid());
				} else {
					Toast.makeText(tabHost.getContext(), R.string.PasswordIncorrect, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		final Dialog dialog = alert.create();
		
		input.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter checks the password the same way as OK; on success the dialog is
				// cancelled, on failure it stays open.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					String value = input.getText().toString().trim();
					if (value.equals(page.getPassword())) {
						tabHost.getTabContentView().setVisibility(View.VISIBLE);
						reloadTabhost(page.getUid());
						dialog.cancel();
					} else {
						Toast.makeText(tabHost.getContext(), R.string.PasswordIncorrect, Toast.LENGTH_LONG).show();
					}
				}
				// Returning false lets the key event continue to the text field.
				return false;
			}
		});
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		// Called after show so the dialog window exists; the keyboard opens with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Only when the root page enables logout: confirming sets RESULT_OK on the parent activity if
	 * there is one, else on this one, blocks autologin and finishes.
	 */
	public void onLogo(View view) {
		if (NXI.get().getRootPage().isEnableLogout()) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.Logout);
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					Log.i("x.touch", "Clicked log-out yes - setting result.");
					Intent data = new Intent();
					if (getParent() == null) {
						setResult(RESULT_OK, data);
					} else {
						getParent().setResult(RESULT_OK, data);
					}
					// Blocks automatic login for 5 × 60 × 1000 = 300000 ms, five minutes from now.
					LoginPreferences.nextPossibleAutologin = System.currentTimeMillis() + 5 * 60 * 1000;
					finish();
				}
		});
		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("x.touch", "Clicked log-out no");
				
			}
		});
		alert.setCancelable(true);
		alert.show();
		}
	}

	/**
	 * Counts large and xlarge screen size buckets as tablets; createPagePanel uses this to pick
	 * absolute layout.
	 */
	static boolean isTablet(Context context) {
		// Verify that the device is a tablet.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return xlarge || large;
	}	
	/**
	 * Opens every link inside the same WebView instead of handing it to another app.
	 */
	private static class PageWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}

	/**
	 * Changes the divisor for tabs added later; existing tabs keep their width until the sheet is
	 * rebuilt.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("tabSize")) {
			divisor = Integer.parseInt(sharedPreferences.getString("tabSize", "1"));
		}		
		
	}
	
	/**
	 * Handles "at.anext.Broadcast.ValueChange": brightness readings set the window brightness,
	 * logout finishes the activity, other types are ignored.
	 */
	public final BroadcastReceiver valueChangeReceiver = new BroadcastReceiver() {  
	        @Override  
	        public void onReceive(Context context, Intent intent) {  
	        	XLog.info("BroadCastReceived");
				int type = intent.getExtras().getInt("TYPE");
				switch (type) {
				case SensorService.TYPE_BRIGHTNESS:
					int value = intent.getExtras().getInt("VALUE");
					// Zero is raised to 1 so the window is never set to zero brightness; e.g. 60
					// gives 0.6 and enables the touch button, 100 gives 1.0 and disables it.
					value = (value == 0 ? 1 : value);
					XLog.info("WRITE VALUE: " +value);
		            WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = value/100f;
					lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(lp);

					TextView text = (TextView) findViewById(R.id.brightness);
					text.setText(Integer.toString(value));
					
					if (value < 100)
						touchListenerButton.setClickable(true);
					else
						touchListenerButton.setClickable(false);
					
					break;
				case SensorService.TYPE_LOGOUT:
					XLog.info("FINISH");
					finish();
					break;

				default:
					break;
				}
	        }  
	};

	/**
	 * Returns the ANDROID_ID read in onCreate.
	 */
	public String getDeviceID() {
		return deviceID;
	}

}
