package at.anext.nxi;

import java.util.TimeZone;

/**
 * The session handed out by a login reply.
 */
public class NXLogin {

	private String user;
	private String token;
	private String country;
	private String timezone;
	private String language;
	private long expires;

	public void setUser(String user) {
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * The controller's time zone is also the one the panel shows its times in.
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
		NXI.serverTimeZone = TimeZone.getTimeZone(timezone);
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}
}
