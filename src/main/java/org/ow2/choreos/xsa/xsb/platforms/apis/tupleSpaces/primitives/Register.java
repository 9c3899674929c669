package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import java.util.logging.Logger;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;

/** Subscribes its handle; on each notification, runs its get and calls its callback with it. */
public class Register extends TSAsynchronousPrimitive {

	private static final Logger logger = Logger.getLogger(Register.class.getName());

	private Callback<MiddlewarePrimitive> incomingCallback;

	public void setIncomingCallback(Callback<MiddlewarePrimitive> incomingCallback) {
		this.incomingCallback = incomingCallback;
	}

	public Callback<MiddlewarePrimitive> getIncomingCallback() {
		return incomingCallback;
	}

	@Override
	protected void perform() throws ChoreosException {
		platform.getAsynchronousConnectionManager().register(handle, this);
	}

	/** Gets under the notification's exchange; nothing once the handle's session is closed. */
	public synchronized void process(Exchange<?> notification) throws ChoreosException {
		logger.fine("Notified on " + notification.getHandle() + ": " + notification.getContent());
		// The get answers only while the session is open: the callback would wait for nothing.
		if (!platform.getHandledSystems().containsKey(handle))
			return;
		syncGetPrimitive.setExchangeId(notification.getExchangeId());
		syncGetPrimitive.execute();
		incomingCallback.call(syncGetPrimitive);
	}
}
