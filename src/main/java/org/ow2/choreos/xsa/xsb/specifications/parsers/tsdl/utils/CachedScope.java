/*
 * Immutable view of one parsed scope, holding its id and a map from template id to template.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils;

import java.util.Map;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;

/** A scope of a parsed description and its templates. */
public class CachedScope {

	private final TScopeID id;
	private final Map<TSubscopeID, CachedTemplate> templates;

	public CachedScope(TScopeID id, Map<TSubscopeID, CachedTemplate> templates) {
		this.id = id;
		this.templates = templates;
	}

	public TScopeID getId() {
		return id;
	}

	public CachedTemplate getTemplate(TSubscopeID id) {
		// The lookup rests on TID equality of class and id string; an id that is not in the map
		// gives null.
		return templates.get(id);
	}
}
