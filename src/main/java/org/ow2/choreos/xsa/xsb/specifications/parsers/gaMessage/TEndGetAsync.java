package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

/** Ends the subscription of a session. */
public class TEndGetAsync {

	private final String handle;

	public TEndGetAsync(String handle) {
		this.handle = handle;
	}

	public String getHandle() {
		return handle;
	}
}
