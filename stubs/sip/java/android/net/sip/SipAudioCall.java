// Stand-in for the platform's android.net.sip (removed from current SDKs); on a panel the platform's class is used.
package android.net.sip;

import android.os.Handler;
import android.os.Looper;

/**
 * A call with no network behind it. Answer, end, audio start and mute are recorded; listener
 * callbacks are posted to the main looper, so they run after the causing call returns.
 */
public class SipAudioCall {

	private final SipProfile peer;
	private final Listener listener;
	private boolean answered;
	private boolean ended;
	private boolean audioStarted;
	private boolean muted;

	SipAudioCall(SipProfile peer, Listener listener) {
		this.peer = peer;
		this.listener = listener;
	}

	/**
	 * Runs the job on the main looper if there is a listener.
	 */
	void post(final Runnable job) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(job);
		}
	}

	public SipProfile getPeerProfile() {
		return peer;
	}

	/**
	 * Fires onCallEstablished.
	 */
	public void answerCall(int timeout) throws SipException {
		answered = true;
		post(new Runnable() {
			public void run() {
				listener.onCallEstablished(SipAudioCall.this);
			}
		});
	}

	/**
	 * Fires onCallEnded.
	 */
	public void endCall() throws SipException {
		ended = true;
		post(new Runnable() {
			public void run() {
				listener.onCallEnded(SipAudioCall.this);
			}
		});
	}

	public void close() {
	}

	public void startAudio() {
		audioStarted = true;
	}

	public void setSpeakerMode(boolean speakerMode) {
	}

	public boolean isMuted() {
		return muted;
	}

	public void toggleMute() {
		muted = !muted;
	}

	public boolean isAnswered() {
		return answered;
	}

	public boolean isEnded() {
		return ended;
	}

	public boolean isAudioStarted() {
		return audioStarted;
	}

	public static class Listener {

		public void onCallEstablished(SipAudioCall call) {
		}

		public void onCallEnded(SipAudioCall call) {
		}

		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		}

		public void onCallBusy(SipAudioCall call) {
		}

		public void onRinging(SipAudioCall call, SipProfile caller) {
		}

		public void onChanged(SipAudioCall call) {
		}
	}
}
