/*
 * Handles an incoming SIP call broadcast. It wakes the screen, brings the activity forward when it
 * lacks focus, plays the default ringtone on the alarm stream, takes the call through the
 * activity's SipGateway and wires the answer, reject and end-call buttons to it. A handler timeout
 * ends an unanswered call after 30 seconds, and answering re-arms it to 60 seconds. A background
 * thread sends the peer's user name to the configured host over UDP. The player, call and wake
 * lock are fields shared by the receiver, the button listeners and the SIP call listener, and each
 * cleanup method nulls what it releases, so a repeated cleanup finds nothing left to release.
 */
package at.anext.xtouch.sip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import at.anext.xtouch.R;
import at.anext.xtouch.XLog;
import at.anext.xtouch.activities.SimpleTabPageActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class IncomingCallReceiver extends BroadcastReceiver {

	private SimpleTabPageActivity activity;
	private SipAudioCall call;
	/**
	 * Ring limit: 1000 * 30 = 30000 ms. onReceive posts autoEndCall with this delay.
	 */
	private static final int MAX_RING_TIME = 1000 * 30;
	/**
	 * Talk limit: 60000 ms. answer re-posts autoEndCall with this delay, so an answered call is
	 * ended by reject(true) one minute later.
	 */
	private static final int MAX_TALK_TIME = 1000 * 60;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the receiver, so
	 * autoEndCall runs on that thread.
	 */
	private Handler handler = new Handler();
	private MediaPlayer player;
	/**
	 * Created lazily in onReceive and nulled by releaseWakeLock, so the next call after a release
	 * builds a fresh lock.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private Intent intent;

	/**
	 * Shared timeout task that rejects the call and releases the wake lock, whether it is still
	 * ringing or was answered.
	 */
	private Runnable autoEndCall = new Runnable() {
		public void run() {
			reject(true);
		}
	};

	public IncomingCallReceiver() {
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		try {
			XLog.info("RECEIVE SIP");
			// Clears any earlier call and player but keeps the wake lock, which is acquired again
			// just below.
			reject(false);
			this.intent = intent;
			// Throws ClassCastException for any other context; the outer catch logs it and rejects.
			activity = ((SimpleTabPageActivity) context);
			// Acquires only when the lock is not already held. Wake locks are reference counted by
			// default, so a second acquire would need a second release, and releaseWakeLock
			// releases only once.
			if (wakeLock == null || !wakeLock.isHeld()) {
				if (wakeLock == null) {
					wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "x.call");
				}
				wakeLock.acquire();
			}
			// Sends a PendingIntent for the activity to bring it to the front, with the received
			// intent filled in.
			if (!activity.hasWindowFocus()) {
				Intent i = new Intent(context, SimpleTabPageActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

				pendingIntent.send(context, 0, intent);
			}

			// Falls back from ringtone to alarm to notification sound, stopping at the first
			// default URI that is not null.
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (alert == null) {
				// alert is null, using backup
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (alert == null) {
					// alert backup is null, using 2nd backup
					alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			player = new MediaPlayer();
			player.setDataSource(context, alert);
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// With a zero alarm volume the player is created but never prepared or started, so the
			// call stays silent.
			boolean mute = (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0);
			if (!mute) {
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				// Plays the sound once rather than repeating it for the whole ring time.
				player.setLooping(false);
				player.prepare();
				player.start();
			}

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					XLog.info("OnCompletion Current Pos=" + mediaPlayer.getCurrentPosition());
				}
			});
			// The listener gets the activity both as its context and as its activity.
			call = activity.getSipGateway().takeAudioCall(intent, createListener(activity, activity));
			ImageButton answer = (ImageButton) activity.findViewById(R.id.answer);
			ImageButton reject = (ImageButton) activity.findViewById(R.id.reject);
			ImageButton endcall = (ImageButton) activity.findViewById(R.id.endcall);

			endcall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					endCall();
				}
			});

			// Listeners are replaced on every broadcast, so the buttons always act on the latest
			// call.
			answer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// player is null once a first tap has stopped it.
					int pos = player != null ? player.getCurrentPosition() : 0;

					XLog.info("Current Pos=" + pos);
					// Reads the call field at tap time, so a tap after the call was cleared passes
					// null, and answer's catch logs the resulting exception.
					answer(activity, intent, call);
				}
			});
			reject.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					reject(true);
				}
			});
			// (true, false) shows the answer and reject buttons, hides end call and the drawer,
			// and labels the caller with the user part of the peer URI.
			activity.getSipGateway().updateSipBar(true, false);
			activity.getSipGateway().updateCallerTextView(true, false, call.getPeerProfile().getUriString());
			// Removes any pending timeout first, so only one autoEndCall is queued even when
			// broadcasts repeat.
			handler.removeCallbacks(autoEndCall);
			handler.postDelayed(autoEndCall, MAX_RING_TIME);

			// callee holds the peer profile's user name and is read on this thread before the
			// worker starts.
			final String callee = call.getPeerProfile().getUserName();
			// Notifies the server about the incoming call via UDP
			Runnable run = new Runnable() {

				@Override
				public void run() {
					sendDataToServer("incomingSipCall", callee);
				}

				// The packet is three writeUTF strings, each a 2-byte length followed by modified
				// UTF-8. The socket binds to inport + 2, so the defaults bind port 1405 and send
				// to port 1402. A non-numeric port preference or an unknown host throws, the catch
				// logs it, and nothing is sent.
				private void sendDataToServer(String type, String callee) {
					DatagramSocket serverSocket = null;
					try {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
						String host = preferences.getString("host", "");
						int inport = Integer.parseInt(preferences.getString("inport", "1403"));
						int outport = Integer.parseInt(preferences.getString("outport", "1402"));
						String deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

						// A fixed local port means a second send while this port is still bound
						// fails and is only logged.
						serverSocket = new DatagramSocket(inport + 2);
						InetAddress IPAddress = InetAddress.getByName(host);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);

						// The device ID goes first in the packet
						dos.writeUTF("XTOUCHSENSORVALUE_" + deviceID);
						dos.writeUTF(type);
						dos.writeUTF(callee);

						DatagramPacket sendPacket = new DatagramPacket(baos.toByteArray(), baos.size(), IPAddress, outport);
						serverSocket.send(sendPacket);
						serverSocket.close();

						XLog.info("xtouch.sip", "Incoming Sip Call Data Sent.");
					} catch (Exception e) {
						XLog.info("xtouch.sip", "Excepiton in SensorService:");
						e.printStackTrace();
					} finally {
						try {
							if (serverSocket != null) {
								serverSocket.close();
							}
						} catch (Exception e) {
						}
					}
				}
			};
			// The send runs on a new thread, off the thread that delivered the broadcast.
			new Thread(run).start();
		} catch (Exception exc) {
			XLog.warn(exc);
			// No timeout is posted on failure, so the player, call and wake lock are released here.
			reject(true);
		}
	}

	/**
	 * Stops the ringtone, then, if there is a call, hides the bar and caller text, ends the call
	 * and always closes and clears it in finally. Without a call it falls back to reject(true).
	 * The final releaseWakeLock is a no-op when reject already released the lock.
	 */
	public void endCall() {
		stopPlayer();
		if (call != null) {
			try {
				activity.getSipGateway().updateSipBar(false, false);
				String uri = "";
				if (call.getPeerProfile() != null) {
					uri = call.getPeerProfile().getUriString();
				}
				activity.getSipGateway().updateCallerTextView(false, false, uri);
				XLog.info("x.touch", "Stopping audiocall in endCall()");
				call.endCall();
				stopPlayer();
			} catch (Exception exc) {
				exc.printStackTrace();
			} finally {
				call.close();
				call = null;
			}
		} else {
			reject(true);
		}

		releaseWakeLock();
	}

	/**
	 * UI updates and endCall run only while the gateway reports itself active. The finally block
	 * closes any remaining call even when the gateway is inactive or endCall threw. A call without
	 * a peer profile is not ended here, only closed.
	 */
	private void reject(boolean releaseWakelock) {
		stopPlayer();
		try {
			if (activity != null && activity.getSipGateway() != null && activity.getSipGateway().isCurrentlyActive()) {

				activity.getSipGateway().updateSipBar(false, false);
				String uri = "";

				if (call != null && call.getPeerProfile() != null) {
					uri = call.getPeerProfile().getUriString();
					XLog.info("x.touch", "Stopping audiocall in reject()");
					call.endCall();
					call = null;
				}
				activity.getSipGateway().updateCallerTextView(false, false, uri);
				stopPlayer();
			}

		} catch (Exception exc) {
			XLog.warn(exc);
		} finally {
			try {
				if (call != null) {
					call.close();
					call = null;
				}
			} catch (Exception exc) {
				XLog.warn(exc);
			}
		}
		if (releaseWakelock) {
			releaseWakeLock();
		}
	}

	/**
	 * Logs the playback position, stops the player and then releases it, nulling the field so
	 * later calls skip it.
	 */
	private void stopPlayer() {
		try {
			if (player != null) {
				int pos = player.getCurrentPosition();
				XLog.info("Current Pos=" + pos);
				player.stop();
			}
		} catch (Exception exc) {
			XLog.warn(exc);
		} finally {
			// Released even when stop throws, as it does on a player never prepared (muted).
			if (player != null) {
				player.release();
				player = null;
			}
		}
	}

	/**
	 * Re-arms the timeout to MAX_TALK_TIME before answering, so a failed answer still ends the
	 * call later. The answer timeout is in seconds. Speaker mode is forced on, and toggleMute runs
	 * only when the call is muted, because it flips the current state.
	 */
	private void answer(final SimpleTabPageActivity activity, final Intent intent, final SipAudioCall incomingCall) {

		handler.removeCallbacks(autoEndCall);
		handler.postDelayed(autoEndCall, MAX_TALK_TIME);
		stopPlayer();
		try {
			incomingCall.answerCall(30);
			incomingCall.startAudio();
			incomingCall.setSpeakerMode(true);
			if (incomingCall.isMuted()) {
				incomingCall.toggleMute();
			}
		} catch (Exception exc) {
			XLog.warn(exc);
		}
	}

	/**
	 * Builds the listener for the taken call. UI changes are routed either through the tab host's
	 * queue or through the gateway, which posts to the main looper itself.
	 */
	private SipAudioCall.Listener createListener(final Context context, final SimpleTabPageActivity activity) {
		return new SipAudioCall.Listener() {

			@Override
			public void onCallEstablished(final SipAudioCall call) {
				activity.getTabHost().post(new Runnable() {
					public void run() {
						// (false, true) hides answer and reject and shows only the end-call
						// button.
						activity.getSipGateway().updateSipBar(false, true);
						String uri = "";
						if (call != null && call.getPeerProfile() != null) {
							uri = call.getPeerProfile().getUriString();
						}
						activity.getSipGateway().updateCallerTextView(false, true, uri);
					}
				});
			};

			@Override
			public void onChanged(SipAudioCall changedCall) {
				XLog.info("x.touch", "onChanged");
				super.onChanged(changedCall);
			}

			@Override
			public void onRinging(SipAudioCall call, SipProfile caller) {
				XLog.info("x.touch", "onRinging");
				try {
					call.answerCall(10);
				} catch (SipException e) {
					e.printStackTrace();
				}
			};

			// Ends the call passed to the callback, hides the bar and caller text and releases the
			// wake lock. Any exception is printed.
			public void onError(SipAudioCall call, int errorCode, String errorMessage) {
				XLog.info("x.touch", "onError");

				try {
					XLog.info("x.touch", "Stopping AudioCall in onError()");
					call.endCall();
					activity.getSipGateway().updateSipBar(false, false);
					String uri = "";
					if (call != null && call.getPeerProfile() != null) {
						uri = call.getPeerProfile().getUriString();
					}
					activity.getSipGateway().updateCallerTextView(false, false, uri);
					releaseWakeLock();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			};

			// Closes the ended call and drops the reference; the empty uri hides the caller text.
			public void onCallEnded(SipAudioCall call) {
				XLog.info("x.touch", "onCallEnded");
				try {
					call.close();
					// Clears the receiver's field, so a later endCall takes its no-call branch and
					// falls back to reject(true).
					IncomingCallReceiver.this.call = null;
					stopPlayer();
					activity.getSipGateway().updateSipBar(false, false);
					activity.getSipGateway().updateCallerTextView(false, false, "");
					releaseWakeLock();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

		};
	}

	/**
	 * Nulls the field only after a successful release. If release throws, for example on a lock
	 * that is not held, the exception is swallowed and the lock object is kept.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
				wakeLock = null;
			} catch (Exception exc) {
			}
		}
	}
}
