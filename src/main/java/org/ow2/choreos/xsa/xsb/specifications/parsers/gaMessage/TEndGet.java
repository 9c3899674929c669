/*
 * Immutable message that carries only the handle of the get session to close.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

/** Closes a get session. */
public class TEndGet {

	private final String handle;

	public TEndGet(String handle) {
		this.handle = handle;
	}

	public String getHandle() {
		return handle;
	}
}
