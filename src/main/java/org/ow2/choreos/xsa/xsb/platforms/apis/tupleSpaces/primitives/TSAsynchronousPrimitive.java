/*
 * Holds what a subscription targets, all set together by setTarget: the platform, the system
 * definition, the scope and template, and the synchronous get run for each notification.
 * AsynchronousConnectionManager reads the definition's id to pick the tuple space, and the scope
 * and template to attach its listener.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/** A primitive that subscribes to a template of a system, and gets from it on each notification. */
public abstract class TSAsynchronousPrimitive extends MiddlewarePrimitive {

	protected CachedTSDLDefinition<?> definition;
	protected TScopeID scope;
	protected TSubscopeID template;
	/**
	 * Run by Register.process once per notification, under that notification's exchange id.
	 */
	protected TSSynchronousGetPrimitive syncGetPrimitive;
	protected TSPlatform platform;

	protected TSAsynchronousPrimitive() {
		// No response synchronizer: a subscription itself gives no synchronous answer.
		super(null);
	}

	public void setTarget(TSPlatform platform, CachedTSDLDefinition<?> definition, TScopeID scope, TSubscopeID template,
			TSSynchronousGetPrimitive syncGetPrimitive) {
		this.platform = platform;
		this.definition = definition;
		this.scope = scope;
		this.template = template;
		this.syncGetPrimitive = syncGetPrimitive;
	}

	public CachedTSDLDefinition<?> getDefinition() {
		return definition;
	}

	public TScopeID getScope() {
		return scope;
	}

	public TSubscopeID getTemplate() {
		return template;
	}

	public TSSynchronousGetPrimitive getSyncGetPrimitive() {
		return syncGetPrimitive;
	}
}
