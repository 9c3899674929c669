/*
 * Immutable record of one parsed template: its id, the TTemplate behind it, four flags for the
 * primitives it permits, and the dom4j QName of its tuple type.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils;

import org.dom4j.QName;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTemplate;

/** A template of a parsed description: the primitives it allows and the type of its tuples. */
public class CachedTemplate {

	private final TSubscopeID id;
	private final TTemplate template;
	/**
	 * Four independent flags, set from the constructor's booleans in the order post, get, sync,
	 * async; nothing ties them together, so all four may be false.
	 */
	private final boolean post, get, sync, async;
	private final QName dataType;

	public CachedTemplate(TSubscopeID id, TTemplate template, boolean post, boolean get, boolean sync, boolean async,
			QName dataType) {
		this.id = id;
		this.template = template;
		this.post = post;
		this.get = get;
		this.sync = sync;
		this.async = async;
		this.dataType = dataType;
	}

	public TSubscopeID getId() {
		return id;
	}

	public TTemplate getTemplate() {
		return template;
	}

	public boolean isPost() {
		return post;
	}

	public boolean isGet() {
		return get;
	}

	public boolean isSync() {
		return sync;
	}

	public boolean isAsync() {
		return async;
	}

	public QName getDataType() {
		return dataType;
	}
}
