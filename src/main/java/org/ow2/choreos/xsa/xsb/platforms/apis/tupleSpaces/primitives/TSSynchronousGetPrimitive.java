/*
 * Runs a get against the tuple space held for the current exchange and answers through a
 * ValuedSynchronizer keyed by handle. perform opens the space, lets the subclass read or take, and
 * always closes. It then releases a very weak GetSyncResponse carrying the elements. The subclass
 * picks one tuple or all, and the policy it passes names which.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.QName;
import org.w3c.dom.Element;
import tuplespace.TupleSpace;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;

/**
 * Gets tuples (timeout in ms, -1: none) and answers them as W3C elements of the template's type,
 * under its handle, while the platform still handles that handle.
 */
public abstract class TSSynchronousGetPrimitive extends TSSynchronousPrimitive {

	private final TPolicy policy;
	protected int timeout;
	protected QName dataType;

	protected TSSynchronousGetPrimitive(TPolicy policy) {
		super(new ValuedSynchronizer<TGetSyncResponse>());
		this.policy = policy;
	}

	public void setGet(int timeout, QName dataType) {
		this.timeout = timeout;
		this.dataType = dataType;
	}

	public int getTimeout() {
		return timeout;
	}

	public TPolicy getPolicy() {
		return policy;
	}

	protected abstract List<Element> get(TupleSpace space) throws InterruptedException;

	/** The data of one tuple, none if null. */
	protected List<Element> one(String tuple) {
		// Null yields an empty list rather than a null element, so the response carries no data.
		return tuple == null ? new ArrayList<Element>() : Collections.singletonList(SystemFactory.gaMessageFactory.toW3C(tuple, dataType));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void perform() throws ChoreosInternalException {
		List<Element> data;
		try {
			data = get(open());
		} catch (InterruptedException e) {
			// The interruption is reported as an internal error naming the system; close still
			// runs through finally.
			throw new ChoreosInternalException("Interrupted while getting from " + tuplespace);
		} finally {
			close();
		}
		// When the platform no longer handles the handle, the data are dropped and no response is
		// released.
		if (platform.getHandledSystems().containsKey(handle))
			((ValuedSynchronizer<TGetSyncResponse>) responseSynchronizer).release(handle,
					SystemFactory.gaMessageFactory.createGetSyncResponse(TCoupling.VERY_WEAK, handle, data));
	}
}
