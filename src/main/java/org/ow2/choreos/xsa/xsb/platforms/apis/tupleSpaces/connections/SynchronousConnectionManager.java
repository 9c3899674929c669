package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tuplespace.TupleSpace;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;

/**
 * The resources that synchronous primitives work on: a system's tuple space (thread handle), held
 * for an exchange (resources handle) from open to close.
 */
public class SynchronousConnectionManager {

	private final ConnectionManager connections;
	private final Map<List<String>, TupleSpace> resources = new ConcurrentHashMap<List<String>, TupleSpace>();

	public SynchronousConnectionManager(ConnectionManager connections) {
		this.connections = connections;
	}

	public TupleSpace open(String handleThread, String handleResources) throws ChoreosInternalException {
		List<String> key = Arrays.asList(handleThread, handleResources);
		TupleSpace space = resources.get(key);
		if (space == null)
			resources.put(key, space = connections.get(handleThread));
		return space;
	}

	public void close(String handleThread, String handleResources) {
		resources.remove(Arrays.asList(handleThread, handleResources));
	}
}
