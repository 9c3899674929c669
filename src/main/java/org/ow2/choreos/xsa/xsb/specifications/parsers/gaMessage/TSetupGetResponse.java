/*
 * Immutable reply to a TSetupGet that returns the handle under which the session was opened.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

/** The answer to a setupGet. */
public class TSetupGetResponse {

	private final String handle;

	public TSetupGetResponse(String handle) {
		this.handle = handle;
	}

	public String getHandle() {
		return handle;
	}
}
