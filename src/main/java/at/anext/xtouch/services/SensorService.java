/*
 * Streams the device's temperature and light readings to a configured host over UDP and acts on
 * commands the host sends back. Sensor callbacks filter readings and, once the host address is
 * resolved, append type/value pairs to a shared queue. A sender thread drains that queue to
 * outPort and, between drains, listens on inPort for commands that wake the screen and broadcast
 * brightness or logout, or restart the app. A resolver thread fills the volatile address from the
 * host preference and is rerun when that preference changes, while onDestroy clears isActive and
 * closes the inbound socket so both threads stop.
 */
package at.anext.xtouch.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import at.anext.xtouch.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

public class SensorService extends Service implements SensorEventListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final int TYPE_BRIGHTNESS = 1;
	public static final int TYPE_LOGOUT = 2;
	public static final String TYPE = "TYPE";
	public static final String VALUE = "VALUE";

	/**
	 * A reading is also resent once this much time has passed since the last send of its kind,
	 * even without a significant change.
	 */
	private static final long INTERVAL = 20 * 1000; // 20 seconds

    private SensorManager sensorManager;
	private Sensor temperatureSensor;
	private Sensor lightSensor;
	private float lastIntensityValue;
	private float lastTemperatureValue;
	private long timestampTemperature = System.currentTimeMillis();
	private long timestampLightness = System.currentTimeMillis();
	
	private String host;
	private int inPort;
	private int outPort;

	/**
	 * Null until a resolver succeeds; while null, sendDataToServer drops readings and incoming
	 * packets are ignored.
	 */
	private volatile InetAddress address = null;

	private volatile boolean isActive;

	private volatile DatagramSocket inSocket;

	private Runnable resolver;

	/**
	 * Flat list of alternating type and value strings, so entries are added and removed in pairs;
	 * guarded by its own monitor.
	 */
	private List<String> sendQueue = new LinkedList<String>();

	private String deviceID;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor s, int accuracy) {

	}

	@Override
	synchronized public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_TEMPERATURE) {
			float newTempValue = event.values[0];

			// at least 0.1°
			newTempValue = (float) (Math.round((newTempValue + 273.15 - 6) * 10.0) / 10.0);
			if (checkTemperatureDifference(newTempValue)
					|| ((this.timestampTemperature + INTERVAL) < System
							.currentTimeMillis())) {
				Log.i("x.touch", "sending temperature value of " + newTempValue);
				
				sendDataToServer("TEMPERATURE", Float.toString(newTempValue));
				this.lastTemperatureValue = newTempValue;
				this.timestampTemperature = System.currentTimeMillis();
			}
		} else {
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				float newLightValue = event.values[0];
				// Unlike temperature, lastIntensityValue changes only inside
				// checkIntensityDifference, so a send triggered only by the interval leaves the
				// reference untouched.
				if (checkIntensityDifference(newLightValue)
						|| ((this.timestampLightness + INTERVAL) < System
								.currentTimeMillis())) {
					sendDataToServer("INTENSITY", Float.toString(newLightValue));
					this.timestampLightness = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * True, and the reference moves to newValue, when the value leaves a ±2% band around the last
	 * reference: with reference 100, only values below 98 or above 102 count.
	 */
	private boolean checkIntensityDifference(float newValue) {
		boolean res = false;
		if ((newValue < (this.lastIntensityValue * 0.98))
				|| (newValue > (this.lastIntensityValue * 1.02))) {
			this.lastIntensityValue = newValue;
			res = true;
		}
		return res;
	}

	/**
	 * Same pattern with a ±0.1% band on the Kelvin-scale value: with reference 290.0, only values
	 * below 289.71 or above 290.29 qualify, so a step of 0.2 is not enough but 0.3 is.
	 */
	private boolean checkTemperatureDifference(float newValue) {
		boolean res = false;
		if ((newValue < (this.lastTemperatureValue * 0.999))
				|| (newValue > (this.lastTemperatureValue * 1.001))) {
			this.lastTemperatureValue = newValue;
			res = true;
		}
		return res;
	}

	@Override
	public void onCreate() {
	    XLog.info("SensorService.onCreate()");
	    
		this.deviceID = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		super.onCreate();
		this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		this.temperatureSensor = this.sensorManager
				.getDefaultSensor(Sensor.TYPE_TEMPERATURE);

		this.lightSensor = this.sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT);

		this.isActive = true;

		if (this.temperatureSensor != null) {
			this.sensorManager.registerListener(this, this.temperatureSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		if (this.lightSensor != null) {
			this.sensorManager.registerListener(this, this.lightSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		XLog.info(	"TempSens=" + (this.temperatureSensor != null ? this.temperatureSensor.getName() : "n/a") + 
				" LightSens" + (this.lightSensor != null ? this.lightSensor.getName() : "n/a"));
		
        // get prefs
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        this.host = prefs.getString("host", "");
        // Port preferences are stored as strings and read only here; a non-numeric value throws
        // NumberFormatException out of onCreate, and later changes to them are not picked up by
        // onSharedPreferenceChanged.
        this.inPort = Integer.parseInt(prefs.getString("inport", "1403"));
        this.outPort = Integer.parseInt(prefs.getString("outport", "1402"));

		// resolve thread: retry until the host is resolved or the service stops
		this.resolver = new Runnable() {
			public void run() {
				// Retries every 2 seconds until a lookup succeeds, another resolver has set the
				// address, or the service stops.
				while (SensorService.this.address == null && SensorService.this.isActive) {
					try {
						SensorService.this.address = InetAddress.getByName(SensorService.this.host);
					} catch (UnknownHostException e) {
						XLog.debug("xtouch", "Could not resolve hostname " + SensorService.this.host);
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		};
		new Thread(this.resolver).start();

		// send thread
		Runnable sender = new Runnable() {
			public void run() {
				try {
					XLog.debug("SensorService SendThread()");
					Thread.currentThread().setName("SensorService.SendThread");
					
					SensorService.this.inSocket = new DatagramSocket(
							SensorService.this.inPort);
					// The 1-second timeout bounds how long queued values wait, since the queue is
					// checked only between receives.
					inSocket.setSoTimeout(1000);
					byte[] receiveData = new byte[1024];

					// Loop
					while (SensorService.this.isActive) {
						// check if to send
						synchronized (SensorService.this.sendQueue) {
							if (SensorService.this.sendQueue.size() > 0) {
								DatagramSocket outSocket = null;
								try {
									// A fresh socket bound locally to outPort is opened per drain
									// and closed in finally, and each packet goes to outPort on
									// the resolved address; if opening or sending fails, pairs not
									// yet removed stay queued for the next pass.
									outSocket = new DatagramSocket(
											SensorService.this.outPort);

									while (SensorService.this.sendQueue.size() > 0) {
										String type = SensorService.this.sendQueue.remove(0);
										String data = SensorService.this.sendQueue.remove(0);

										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										DataOutputStream dos = new DataOutputStream(
												baos);
										// Each packet holds three writeUTF strings, each with a
										// two-byte length prefix: XTOUCHSENSORVALUE_ plus the
										// device ID, the type, and the value.
										dos.writeUTF("XTOUCHSENSORVALUE_"
												+ SensorService.this.deviceID);

										dos.writeUTF(type);
										dos.writeUTF(data);

										byte[] sData = baos.toByteArray();

										DatagramPacket sendPacket = new DatagramPacket(
												sData, sData.length,
												SensorService.this.address,
												SensorService.this.outPort);

										outSocket.send(sendPacket);
									}
								} catch (Exception e) {
									XLog.info("Exception in SensorService: " + e.toString());
								} finally {
									try {
										if (outSocket != null) {
											outSocket.close();
										}
									} catch (Exception ex) {
										// ignore
									}
								}
							}
						}

						// check data from server
						try {
							DatagramPacket receivePacket = new DatagramPacket(
									receiveData, receiveData.length);

							// receive
							inSocket.receive(receivePacket);

							ByteArrayInputStream bais = new ByteArrayInputStream(
									receivePacket.getData());
							DataInputStream dis = new DataInputStream(bais);

							InetAddress serverAddress = SensorService.this.address;
							// Commands are acted on only from the resolved host's address, and
							// only when the first string is XTOUCHDEVICEVALUE and the second
							// equals this device's ID; the remaining strings are the command type
							// and an integer value.
							if (serverAddress != null
									&& serverAddress.equals(receivePacket.getAddress())
									&& dis.readUTF().equals("XTOUCHDEVICEVALUE")) {
								String id = dis.readUTF();

								if (id.equals(SensorService.this.deviceID)) {
									String type = dis.readUTF();

									// The value must parse as an int even for logout and restart;
									// a NumberFormatException is not an InterruptedIOException, so
									// it escapes to the outer catch, ending the loop and closing
									// the socket.
									int value = Integer.parseInt(dis.readUTF());

									if (type.equals("brightness")) {
										sendServiceBroadcast(TYPE_BRIGHTNESS, value);
									} else if(type.equals("logout")){
										sendServiceBroadcast(TYPE_LOGOUT, null);
									} else if (type.equals("restart")) {
										doRestart(getApplicationContext());
									}
								}
							}
						} catch (InterruptedIOException iioe) {

						}
					}
				} catch (Exception ex) {
					XLog.info("Ex. in SensorService: " + ex.toString());
				} finally {
					if (SensorService.this.inSocket != null) {
						SensorService.this.inSocket.close();
					}
				}
			};

			// Wakes the screen, then broadcasts at.anext.Broadcast.ValueChange with TYPE and, only
			// when value is non-null, VALUE; logout therefore carries no VALUE.
			public void sendServiceBroadcast(int type, Integer value) {
				setWakeLock();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("at.anext.Broadcast.ValueChange");

				broadcastIntent.putExtra(TYPE, type);
				if (value != null) {
					broadcastIntent.putExtra(VALUE, value);
				}

				sendBroadcast(broadcastIntent);
			}

			public void setWakeLock() {
				try {
					int timeoutScreenMilliSec = Settings.System.getInt(
							getContentResolver(),
							Settings.System.SCREEN_OFF_TIMEOUT);
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					final int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP;
					PowerManager.WakeLock wl = pm.newWakeLock(flags, "TAG");

					// The lock is acquired with a timeout equal to the system screen-off timeout,
					// so it releases itself; if that setting is missing, getInt throws and the
					// failure is only logged.
					wl.acquire(timeoutScreenMilliSec);
				} catch (Exception ex) {
				    XLog.error("Can't set WakeLock: ", ex);
				}
			}
		};
		new Thread(sender).start();
	}

	/**
	 * Schedules the app's launch intent 100 ms ahead through AlarmManager, then ends the process
	 * with System.exit; a null context, PackageManager or launch intent only logs an error and
	 * leaves the process running.
	 */
	public static void doRestart(Context c) {
		try // check if the context is given
		{
			if (c != null) {
				// fetch the packagemanager so we can get the default launch
				// activity
				// (you can do this manually if you like)
				PackageManager pm = c.getPackageManager();
				if (pm != null) {
					// check if we got the PackageManager
					Intent mStartActivity = pm.getLaunchIntentForPackage(c
							.getPackageName());
					if (mStartActivity != null) {
						mStartActivity
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						int mPendingIntentId = 223344;
						PendingIntent mPendingIntent = PendingIntent
								.getActivity(c, mPendingIntentId,
										mStartActivity,
										PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) c
								.getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC,
								System.currentTimeMillis() + 100,
								mPendingIntent);
						System.exit(0);
					} else {
						Log.e("x.touch",
								"Was not able to restart application, mStartActivity null");
					}
				} else {
					Log.e("x.touch",
							"Was not able to restart application, PM null");
				}
			} else {
				Log.e("x.touch",
						"Was not able to restart application, Context null");
			}
		} catch (Exception ex) {
			Log.e("x.touch", "Was not able to restart application");
		}
	}

	@Override
	public void onDestroy() {
		XLog.info("SensorService.onDestroy()");
		this.isActive = false;
		if (this.inSocket != null) {
			this.inSocket.close();
		}
		super.onDestroy();
		this.sensorManager.unregisterListener(this);
		Toast.makeText(this, "Service stopped", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the host key is handled; clearing address pauses queuing and packet acceptance
		// until the new resolver thread succeeds.
		if ("host".equals(key)) {
			this.host = sharedPreferences.getString("host", "");
			// resolve the new host
			this.address = null;
			new Thread(this.resolver).start();
		}
	}

	private void sendDataToServer(final String type, final String data) {
		// queue only once the address is resolved
		if (this.address != null) {
			synchronized (this.sendQueue) {
				this.sendQueue.add(type);
				this.sendQueue.add(data);

				// More than 10 entries means more than five pairs, so the oldest pair is dropped:
				// adding a sixth pair removes the first type and its value.
				if (this.sendQueue.size() > 10) {
					this.sendQueue.remove(0);
					this.sendQueue.remove(0);
				}
			}
		}
	}
}
