/*
 * Holds the tuple spaces of connected systems, keyed by system id. connect looks a space up on
 * TupleSpaceServer and stores it, and get returns it or throws when the system is not connected.
 * name turns a scope or template id into the string the tuple space uses.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tuplespace.TupleSpace;
import tuplespace.TupleSpaceServer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;

/** The connections to the tuple spaces of the deployed systems, by system id. */
public class ConnectionManager {

	private final Map<String, TupleSpace> spaces = new ConcurrentHashMap<String, TupleSpace>();

	public void connect(TSystemID system) throws ChoreosInternalException {
		// A lookup that returns null leaves the map unchanged and throws.
		TupleSpace space = TupleSpaceServer.lookup(system.getId());
		if (space == null)
			throw new ChoreosInternalException("The server has no tuple space " + system.getId());
		spaces.put(system.getId(), space);
	}

	public void disconnect(TSystemID system) {
		spaces.remove(system.getId());
	}

	public TupleSpace get(String system) throws ChoreosInternalException {
		TupleSpace space = spaces.get(system);
		if (space == null)
			throw new ChoreosInternalException("Not connected to the tuple space " + system);
		return space;
	}

	/** The name of a scope or a template in the tuple space. */
	public static String name(TID id) {
		// A null id, as for a template outside any scope, gives a null name.
		return id == null ? null : id.getId();
	}
}
