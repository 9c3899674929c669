package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;

/** Subscribes a callback to the data that arrives on an open session. */
public class TGetAsync {

	private final TCoupling coupling;
	private final String handle;
	private final String callbackId;

	public TGetAsync(TCoupling coupling, String handle, String callbackId) {
		this.coupling = coupling;
		this.handle = handle;
		this.callbackId = callbackId;
	}

	public TCoupling getCoupling() {
		return coupling;
	}

	public String getHandle() {
		return handle;
	}

	public String getCallbackId() {
		return callbackId;
	}
}
