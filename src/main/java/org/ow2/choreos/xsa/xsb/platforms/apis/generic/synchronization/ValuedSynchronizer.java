package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

import java.util.HashMap;
import java.util.Map;

/** A gate per key: waitOn(key) blocks until release(key, value), then returns that value. */
public class ValuedSynchronizer<T> {

	private final Map<String, T> values = new HashMap<String, T>();

	public synchronized T waitOn(String key) throws InterruptedException {
		while (!values.containsKey(key))
			wait();
		return values.get(key);
	}

	public synchronized void release(String key, T value) {
		values.put(key, value);
		notifyAll();
	}

	public synchronized void reset() {
		values.clear();
	}
}
