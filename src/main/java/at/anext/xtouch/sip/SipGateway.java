/*
 * Operations the incoming-call receiver needs from its host: taking and placing SIP audio calls,
 * switching the answer, reject and end-call bar and the caller text, and reading the SIP account
 * settings.
 */
package at.anext.xtouch.sip;

import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;

public interface SipGateway {

	SipAudioCall takeAudioCall(Intent intent, SipAudioCall.Listener callListener) throws SipException;

	void updateSipBar(boolean toAnswer, boolean toEndCall);

	boolean isCurrentlyActive();

	SipAudioCall makeAudioCall(String uriString, String sipAddress, SipAudioCall.Listener callListener, int timeout) throws SipException;

	void endCall();

	void updateCallerTextView(boolean toAnswer, boolean toEndCall, String uri);

	void destroy();

	String getUriString();

	String getUsername();

	String getPassword();

	String getDomain();

}
