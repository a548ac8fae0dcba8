package at.anext.nxi;

import java.util.Collection;

public class NXUtils {

	/**
	 * The items joined with ",", as the server's uids list.
	 */
	public static String flat(Collection<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
