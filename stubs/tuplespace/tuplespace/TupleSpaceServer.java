/* Stand-in for the tuple-space server the binding talks to (a host that cannot be had here): named spaces in this process. */
package tuplespace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TupleSpaceServer {

	private static final Map<String, TupleSpace> spaces = new ConcurrentHashMap<String, TupleSpace>();

	private TupleSpaceServer() {
	}

	/** The space of that name, created if it does not exist. */
	public static TupleSpace create(String name) {
		return spaces.computeIfAbsent(name, n -> new TupleSpace());
	}

	/** The space of that name, or null. */
	public static TupleSpace lookup(String name) {
		return spaces.get(name);
	}

	/** Drops every space. */
	public static void clear() {
		spaces.clear();
	}
}
