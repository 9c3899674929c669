/*
 * Keeps, for each subscription handle, the Register it serves and the TupleListener attached for
 * it to the system's tuple space. Registering attaches a listener on the register's scope and
 * template names. Each written tuple becomes an Exchange passed to processNotification, which
 * finds the register by handle and lets it process the notification. Unregistering drops both
 * entries and detaches the listener, after which notifications for the handle throw
 * UnknownIdException.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import tuplespace.TupleListener;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;

/** The registers by handle; notifications, the tuple space's own included, reach them here. */
public class AsynchronousConnectionManager {

	private static final Logger logger = Logger.getLogger(AsynchronousConnectionManager.class.getName());

	private final ConnectionManager connections;
	private final Map<String, Register> registers = new ConcurrentHashMap<String, Register>();
	private final Map<String, TupleListener> listeners = new ConcurrentHashMap<String, TupleListener>();

	public AsynchronousConnectionManager(ConnectionManager connections) {
		this.connections = connections;
	}

	/** Has each tuple written on the register's scope and template notified under the handle. */
	public void register(final String handle, Register register) throws ChoreosException {
		TupleListener listener = new TupleListener() {
			@Override
			public void written(String tuple) {
				try {
					// Each tuple gets a fresh random exchange id. Register.process puts it on its
					// get primitive, so each notification's get holds the tuple space under its
					// own key.
					processNotification(handle, new Exchange<String>(UUID.randomUUID().toString(), handle, tuple));
				} catch (ChoreosException e) {
					// written declares no exception, so an unknown handle or a failing get is only
					// logged as a warning.
					logger.log(Level.WARNING, "Notification on " + handle + " failed", e);
				}
			}
		};
		// Both maps are filled before the listener is attached, so a tuple written right after
		// attachment already finds its register instead of hitting UnknownIdException.
		registers.put(handle, register);
		listeners.put(handle, listener);
		connections.get(register.getDefinition().getId().getId()).addListener(ConnectionManager.name(register.getScope()),
				ConnectionManager.name(register.getTemplate()), listener);
	}

	public void unregister(String handle) throws ChoreosException {
		// Removing first makes a second unregister of the same handle throw UnknownIdException.
		Register register = registers.remove(handle);
		if (register == null)
			throw new UnknownIdException("No register under " + handle);
		connections.get(register.getDefinition().getId().getId()).removeListener(listeners.remove(handle));
	}

	/** Hands the notification to the register of the handle. */
	public void processNotification(String handle, Exchange<?> notification) throws ChoreosException {
		Register register = registers.get(handle);
		if (register == null)
			throw new UnknownIdException("No register under " + handle);
		register.process(notification);
	}
}
