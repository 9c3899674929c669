package org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Status;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;

/** A primitive of a middleware, run for an exchange and, in a get session, for a handle. */
public abstract class MiddlewarePrimitive {

	protected String exchangeId, handle;
	protected Status status = Status.INIT;
	protected boolean autoEnd;
	protected Synchronizer endPrimitive = new Synchronizer();
	protected ValuedSynchronizer<?> responseSynchronizer;

	/** @param responseSynchronizer where the response is released, null where there is none */
	protected MiddlewarePrimitive(ValuedSynchronizer<?> responseSynchronizer) {
		this.responseSynchronizer = responseSynchronizer;
	}

	/** Runs the primitive; an auto-end primitive then releases its end, even on failure. */
	public void execute() throws ChoreosException {
		status = Status.RUNNING;
		try {
			perform();
			status = Status.DONE;
		} catch (ChoreosException | RuntimeException e) {
			status = Status.FAILED;
			throw e;
		} finally {
			if (autoEnd)
				endPrimitive.release();
		}
	}

	protected abstract void perform() throws ChoreosException;

	/** Makes the primitive as new, before it is handed out again. */
	public void reset() {
		status = Status.INIT;
		exchangeId = null;
		handle = null;
		endPrimitive.reset();
		if (responseSynchronizer != null)
			responseSynchronizer.reset();
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public Status getStatus() {
		return status;
	}

	public boolean isAutoEnd() {
		return autoEnd;
	}

	public void setAutoEnd(boolean autoEnd) {
		this.autoEnd = autoEnd;
	}

	public Synchronizer getEndPrimitive() {
		return endPrimitive;
	}

	public ValuedSynchronizer<?> getResponseSynchronizer() {
		return responseSynchronizer;
	}
}
