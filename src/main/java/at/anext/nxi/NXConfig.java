package at.anext.nxi;

import java.security.MessageDigest;
import java.util.Map;

/**
 * Connection settings of the controller: host, port and the account. Builds the request URLs and
 * the login hash.
 */
public class NXConfig {

	private String host;
	private int port;
	private String username;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Hex SHA-1 digest of the time stamp followed by the password.
	 */
	public String createHash(long ts) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((ts + password).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * "http://host:port/nxi/" + context; parameters are appended as given, after "?" or, where the
	 * context already holds one, after "&".
	 */
	public String createURL(String context, Map<String, String> params) {
		StringBuilder sb = new StringBuilder("http://").append(host).append(":").append(port)
				.append("/").append(NXC.nxi).append("/").append(context);
		if (params != null) {
			char sep = context.contains("?") ? '&' : '?';
			for (Map.Entry<String, String> param : params.entrySet()) {
				sb.append(sep).append(param.getKey()).append("=").append(param.getValue());
				sep = '&';
			}
		}
		return sb.toString();
	}
}
