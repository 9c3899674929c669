/* Stand-in for the tuple-space server the binding talks to (a host that cannot be had here): one space. */
package tuplespace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tuples (strings) kept in the order written, per scope and template. A lease or a timeout is in
 * ms; -1 is forever.
 */
public class TupleSpace {

	private static final class Entry {
		final String tuple;
		final long expiry;

		Entry(String tuple, long expiry) {
			this.tuple = tuple;
			this.expiry = expiry;
		}
	}

	private final Map<List<String>, List<Entry>> tuples = new HashMap<List<String>, List<Entry>>();
	private final Map<List<String>, List<TupleListener>> listeners = new HashMap<List<String>, List<TupleListener>>();

	public void out(String scope, String template, String tuple, long lease) {
		List<TupleListener> called;
		synchronized (this) {
			long now = System.currentTimeMillis();
			entries(scope, template).add(new Entry(tuple, lease < 0 ? Long.MAX_VALUE : now + lease));
			notifyAll();
			List<TupleListener> ls = listeners.get(Arrays.asList(scope, template));
			called = ls == null ? new ArrayList<TupleListener>() : new ArrayList<TupleListener>(ls);
		}
		for (TupleListener l : called)
			l.written(tuple);
	}

	/** The oldest tuple, or null once the timeout is over. */
	public String read(String scope, String template, long timeout) throws InterruptedException {
		List<String> got = get(scope, template, timeout, false, false);
		return got.isEmpty() ? null : got.get(0);
	}

	/** Every tuple, once there is one or the timeout is over. */
	public List<String> readAll(String scope, String template, long timeout) throws InterruptedException {
		return get(scope, template, timeout, true, false);
	}

	/** Removes and returns the oldest tuple, or null once the timeout is over. */
	public String take(String scope, String template, long timeout) throws InterruptedException {
		List<String> got = get(scope, template, timeout, false, true);
		return got.isEmpty() ? null : got.get(0);
	}

	/** Removes and returns every tuple, once there is one or the timeout is over. */
	public List<String> takeAll(String scope, String template, long timeout) throws InterruptedException {
		return get(scope, template, timeout, true, true);
	}

	public synchronized void addListener(String scope, String template, TupleListener listener) {
		listeners.computeIfAbsent(Arrays.asList(scope, template), k -> new ArrayList<TupleListener>()).add(listener);
	}

	public synchronized void removeListener(TupleListener listener) {
		for (List<TupleListener> ls : listeners.values())
			ls.remove(listener);
	}

	private List<Entry> entries(String scope, String template) {
		return tuples.computeIfAbsent(Arrays.asList(scope, template), k -> new ArrayList<Entry>());
	}

	private synchronized List<String> get(String scope, String template, long timeout, boolean all, boolean remove)
			throws InterruptedException {
		long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		List<Entry> entries = entries(scope, template);
		while (true) {
			long now = System.currentTimeMillis();
			for (Iterator<Entry> it = entries.iterator(); it.hasNext();)
				if (it.next().expiry <= now)
					it.remove();
			if (!entries.isEmpty() || now >= end)
				break;
			wait(timeout < 0 ? 0 : end - now);
		}
		List<String> got = new ArrayList<String>();
		for (Iterator<Entry> it = entries.iterator(); it.hasNext() && (all || got.isEmpty());) {
			got.add(it.next().tuple);
			if (remove)
				it.remove();
		}
		return got;
	}
}
