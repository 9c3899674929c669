/*
 * Targets one system's tuple space, scope and template, all set together by setTarget before the
 * primitive runs. open and close go through the platform's SynchronousConnectionManager, keyed by
 * system id and exchange id. Subclasses therefore call open, use the space, and close in a finally
 * block. scopeName and templateName give the strings the tuple space expects.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import tuplespace.TupleSpace;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.ConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;

/** A primitive run at once on a template of a system's tuple space. */
public abstract class TSSynchronousPrimitive extends MiddlewarePrimitive {

	protected TSystemID tuplespace;
	protected TScopeID scope;
	protected TSubscopeID template;
	protected TSPlatform platform;

	protected TSSynchronousPrimitive(ValuedSynchronizer<?> responseSynchronizer) {
		super(responseSynchronizer);
	}

	public void setTarget(TSPlatform platform, TSystemID tuplespace, TScopeID scope, TSubscopeID template) {
		this.platform = platform;
		this.tuplespace = tuplespace;
		this.scope = scope;
		this.template = template;
	}

	public TSystemID getTuplespace() {
		return tuplespace;
	}

	public TScopeID getScope() {
		return scope;
	}

	public TSubscopeID getTemplate() {
		return template;
	}

	/** The tuple space, held for this primitive's exchange until close(). */
	protected TupleSpace open() throws ChoreosInternalException {
		// Repeated opens for the same pair, such as tuplespace1 and exchange1, return the same
		// space until close. The first open fetches it from ConnectionManager and throws if the
		// system is not connected.
		return platform.getSynchronousConnectionManager().open(tuplespace.getId(), exchangeId);
	}

	protected void close() {
		platform.getSynchronousConnectionManager().close(tuplespace.getId(), exchangeId);
	}

	protected String scopeName() {
		// Null for a template outside any scope.
		return ConnectionManager.name(scope);
	}

	protected String templateName() {
		return ConnectionManager.name(template);
	}
}
