// Stand-in for the platform's android.net.sip (removed from current SDKs); on a panel the platform's class is used.
package android.net.sip;

import java.text.ParseException;

/**
 * A user at a domain; its URI is "sip:user@domain".
 */
public class SipProfile {

	private final String userName;
	private final String domain;

	private SipProfile(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	/**
	 * Reads "user@domain", with or without a leading "sip:".
	 */
	static SipProfile parse(String uri) {
		String[] parts = uri.replace("sip:", "").split("@", 2);
		return new SipProfile(parts[0], parts.length > 1 ? parts[1] : "");
	}

	public String getUriString() {
		return "sip:" + userName + "@" + domain;
	}

	public String getUserName() {
		return userName;
	}

	public static class Builder {

		private final String userName;
		private final String domain;

		public Builder(String userName, String serverDomain) throws ParseException {
			this.userName = userName;
			this.domain = serverDomain;
		}

		public Builder setPassword(String password) {
			return this;
		}

		public SipProfile build() {
			return new SipProfile(userName, domain);
		}
	}
}
