/*
 * Holds one event definition: a key, a name and an unordered set of parameters. The setters ignore
 * null, so key and name start as "" and stay non-null.
 */
package at.anext.nxi;

import java.util.Collection;
import java.util.HashSet;

public class NXEvtDef {

	private String key = ""; // never null

	private String name = ""; // never null

	private Collection<NXParameter> parameters = new HashSet<NXParameter>();

	public Collection<NXParameter> getParameters() {
		return parameters;
	}

	/**
	 * Parameters sit in a HashSet, so "first" is whichever element the iterator yields, not the
	 * first one added; an empty set gives null.
	 */
	public NXParameter getFirst() {
		return parameters.size() >= 1 ? getParameters().iterator().next() : null;
	}

	public int size() {
		return parameters.size();
	}

	@Override
	public String toString() {
		// Yields "key:name:" followed by the set's own string form, e.g. "k:n:[]" when there are
		// no parameters.
		return new StringBuilder().append(key).append(":").append(name)
				.append(":").append(parameters).toString();
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setKey(String key) {
		if (key != null)
			this.key = key;
	}

	public void setName(String name) {
		if (name != null)
			this.name = name;
	}
}
