/*
 * Immutable request that opens a get session on a scope; the handle it carries is the key that
 * TGetSync, TGetAsync and TEndGet messages later use to refer to that session.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;

/** Opens a get session, under a handle, on a scope. */
public class TSetupGet {

	private final TCoupling coupling;
	private final TScope scope;
	private final String handle;

	public TSetupGet(TCoupling coupling, TScope scope, String handle) {
		this.coupling = coupling;
		this.scope = scope;
		this.handle = handle;
	}

	public TCoupling getCoupling() {
		return coupling;
	}

	public TScope getScope() {
		return scope;
	}

	public String getHandle() {
		return handle;
	}
}
