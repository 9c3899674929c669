/*
 * A parsed tuple-space description under a system id, with scopes kept in one map and templates
 * declared outside any scope kept in a second, separate map. The two-argument getTemplate goes
 * through a scope, and the one-argument form reads only the top-level map.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils;

import java.util.Map;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;

/** A parsed tuple-space description: its scopes, and the templates declared outside any scope. */
public class CachedTSDLDefinition<S extends CachedScope> {

	private final TSystemID id;
	/**
	 * The type is generic so that subclasses of CachedScope come back typed from getScope.
	 */
	private final Map<TScopeID, S> scopes;
	private final Map<TSubscopeID, CachedTemplate> templates;

	public CachedTSDLDefinition(TSystemID id, Map<TScopeID, S> scopes, Map<TSubscopeID, CachedTemplate> templates) {
		this.id = id;
		this.scopes = scopes;
		this.templates = templates;
	}

	public TSystemID getId() {
		return id;
	}

	public S getScope(TScopeID id) {
		return scopes.get(id);
	}

	public CachedTemplate getTemplate(TScopeID scopeId, TSubscopeID id) {
		S scope = scopes.get(scopeId);
		// A missing scope gives null instead of throwing, and so does a template missing from an
		// existing scope.
		return scope == null ? null : scope.getTemplate(id);
	}

	public CachedTemplate getTemplate(TSubscopeID id) {
		return templates.get(id);
	}
}
