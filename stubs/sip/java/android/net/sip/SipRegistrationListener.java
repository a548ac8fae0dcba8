// Stand-in for the platform's android.net.sip (removed from current SDKs); on a panel the platform's class is used.
package android.net.sip;

public interface SipRegistrationListener {

	void onRegistering(String localProfileUri);

	void onRegistrationDone(String localProfileUri, long expiryTime);

	void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
