/*
 * Holds a test address as ids: the system id is fixed at construction, while the scope and
 * template ids can be reset and turned back into a GA address.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;

/** A GA address (mainscope, subscope, subsubscope) and the ids it stands for. */
public class ScopeMocker {

	private final TSystemID systemId;
	private TScopeID scopeId;
	private TSubscopeID subscopeId;

	public ScopeMocker(String mainscope, String subscope, String subsubscope) {
		// The mainscope string is taken as the system id.
		this(new TSystemID(mainscope));
		mockScopeIds(subscope, subsubscope);
	}

	/** An address of that system. */
	public ScopeMocker(TSystemID systemId) {
		this.systemId = systemId;
	}

	/** Addresses that scope and template (each may be null). */
	public void mockScopeIds(String scope, String template) {
		scopeId = scope == null ? null : new TScopeID(scope);
		subscopeId = template == null ? null : new TSubscopeID(template);
	}

	public TScope getScope() {
		// Builds a new address on each call, and an unset scope or template leaves that part null.
		// For example, ("sys", null, "t") addresses template t outside any scope.
		return new TScope(systemId.getId(), scopeId == null ? null : scopeId.getId(), subscopeId == null ? null : subscopeId.getId());
	}

	public String getMainscope() {
		return systemId.getId();
	}

	public TSystemID getSystemId() {
		return systemId;
	}

	public TScopeID getScopeId() {
		return scopeId;
	}

	public TSubscopeID getSubscopeId() {
		return subscopeId;
	}
}
