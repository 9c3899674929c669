package org.ow2.choreos.xsa.xsb.specifications.parsers.dl;

/** An identifier of the description language, equal to another with the same id. */
public class TSubscopeID {

	private final String id;

	public TSubscopeID(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TSubscopeID && id.equals(((TSubscopeID) o).id);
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
