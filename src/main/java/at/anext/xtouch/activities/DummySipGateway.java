/*
 * SipGateway that does nothing. Every void method has an empty body, and every query returns null
 * or false, so a caller sees an inactive gateway with no call, URI or credentials.
 */
package at.anext.xtouch.activities;

import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;

import at.anext.xtouch.sip.SipGateway;

public class DummySipGateway implements SipGateway {

	@Override
	public void updateSipBar(boolean toAnswer, boolean toEndCall) {
		
	}

	@Override
	public void updateCallerTextView(boolean toAnswer, boolean toEndCall, String uri) {
		
	}

	/**
	 * Callers get null instead of a call object and must handle that.
	 */
	@Override
	public SipAudioCall takeAudioCall(Intent intent, SipAudioCall.Listener callListener)
			throws SipException {
		return null;
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public boolean isCurrentlyActive() {
		return false;
	}

	@Override
	public void endCall() {
		
	}

	@Override
	public String getUriString() {
		return null;
	}

	@Override
	public SipAudioCall makeAudioCall(String localURI, String peerURI,
			SipAudioCall.Listener listener, int timeout) throws SipException {
		return null;
	}

	@Override
	public String getDomain() {
		return null;
	}

	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public String getUsername() {
		return null;
	}

}
