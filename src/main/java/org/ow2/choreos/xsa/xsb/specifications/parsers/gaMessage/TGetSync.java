/*
 * Immutable request for a get on a session already opened under the handle, so it carries no
 * scope, only the handle, coupling, policy and timeout.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;

/** A get on an open session; timeout in ms, -1: no limit. */
public class TGetSync {

	private final TCoupling coupling;
	private final TPolicy policy;
	private final String handle;
	/**
	 * The constructor stores any int unchecked, so values below -1 are kept as given.
	 */
	private final int timeout;

	public TGetSync(TCoupling coupling, TPolicy policy, String handle, int timeout) {
		this.coupling = coupling;
		this.policy = policy;
		this.handle = handle;
		this.timeout = timeout;
	}

	public TCoupling getCoupling() {
		return coupling;
	}

	public TPolicy getPolicy() {
		return policy;
	}

	public String getHandle() {
		return handle;
	}

	public int getTimeout() {
		return timeout;
	}
}
