// Stand-in for the platform's android.net.sip (removed from current SDKs); on a panel the platform's class is used.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers every profile at once (callbacks posted to the main looper) and records the open
 * profiles with their incoming-call intents, and the last call handed out.
 */
public class SipManager {

	/**
	 * Extra of an incoming-call intent: the caller's URI, e.g. "sip:100@127.0.0.1".
	 */
	public static final String EXTRA_CALLER = "caller";

	private final Map<String, PendingIntent> opened = new HashMap<String, PendingIntent>();
	private SipAudioCall lastCall;

	private SipManager() {
	}

	public static boolean isApiSupported(Context context) {
		return true;
	}

	public static SipManager newInstance(Context context) {
		return new SipManager();
	}

	public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent, final SipRegistrationListener listener) throws SipException {
		final String uri = localProfile.getUriString();
		opened.put(uri, incomingCallPendingIntent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onRegistering(uri);
				listener.onRegistrationDone(uri, System.currentTimeMillis() + 3600 * 1000L);
			}
		});
	}

	public void close(String localProfileUri) throws SipException {
		opened.remove(localProfileUri);
	}

	/**
	 * The intent broadcast for incoming calls to this open profile, or null. Send it with
	 * EXTRA_CALLER filled in to ring.
	 */
	public PendingIntent getIncomingCallIntent(String localProfileUri) {
		return opened.get(localProfileUri);
	}

	public SipAudioCall getLastCall() {
		return lastCall;
	}

	/**
	 * The caller is the intent's EXTRA_CALLER. No callback fires until the call is answered or
	 * ended.
	 */
	public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
		String caller = incomingCallIntent.getStringExtra(EXTRA_CALLER);
		if (caller == null) {
			throw new SipException("Not an incoming call intent");
		}
		lastCall = new SipAudioCall(SipProfile.parse(caller), listener);
		return lastCall;
	}

	/**
	 * The peer answers at once: onCallEstablished follows.
	 */
	public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, final SipAudioCall.Listener listener, int timeout) throws SipException {
		final SipAudioCall call = new SipAudioCall(SipProfile.parse(peerProfileUri), listener);
		lastCall = call;
		call.post(new Runnable() {
			public void run() {
				listener.onCallEstablished(call);
			}
		});
		return call;
	}
}
