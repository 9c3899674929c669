package org.ow2.choreos.xsa.xsb.specifications.parsers.dl;

/** An identifier of the description language, equal to one of its own class with the same id. */
public abstract class TID {

	private final String id;

	protected TID(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && id.equals(((TID) o).id);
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
