// Stand-in for the platform's android.net.sip (removed from current SDKs); on a panel the platform's class is used.
package android.net.sip;

public class SipException extends Exception {

	public SipException(String message) {
		super(message);
	}
}
