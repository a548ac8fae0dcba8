package at.anext.nxi;

/**
 * The update handle handed out by a register reply.
 */
public class NXRegister {

	private String token;
	private long expires;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}
}
