/* Stand-in for the service bus (a host that cannot be had here): delivers a message to what listens at an address. */
package esb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Bus {

	/** Receives the messages sent to the address it listens at. */
	public interface Listener {
		void receive(Object message);
	}

	private static final Map<List<String>, List<Listener>> listeners = new ConcurrentHashMap<List<String>, List<Listener>>();

	private Bus() {
	}

	public static void listen(String mainscope, String systemId, Listener listener) {
		listeners.computeIfAbsent(Arrays.asList(mainscope, systemId), k -> new CopyOnWriteArrayList<Listener>()).add(listener);
	}

	/** Hands the message to every listener at (mainscope, systemId); none there, it is dropped. */
	public static void send(Object message, String mainscope, String systemId) {
		List<Listener> ls = listeners.get(Arrays.asList(mainscope, systemId));
		for (Listener l : ls == null ? new ArrayList<Listener>() : ls)
			l.receive(message);
	}

	/** Drops every listener. */
	public static void clear() {
		listeners.clear();
	}
}
