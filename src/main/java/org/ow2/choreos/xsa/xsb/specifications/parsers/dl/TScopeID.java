package org.ow2.choreos.xsa.xsb.specifications.parsers.dl;

/** An identifier of the description language, equal to another with the same id. */
public class TScopeID {

	private final String id;

	public TScopeID(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TScopeID && id.equals(((TScopeID) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
