package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;

/**
 * Pools of primitives, one per class. A primitive released goes to the front of its pool, so it is
 * handed out before the ones init() allocated; it is reset when handed out.
 */
public abstract class PrimitiveFactory {

	private static final int PREALLOCATED = 2;

	private final Map<Class<?>, Deque<MiddlewarePrimitive>> pools = new HashMap<Class<?>, Deque<MiddlewarePrimitive>>();

	/** The classes of the primitives this factory builds. */
	protected abstract List<Class<? extends MiddlewarePrimitive>> getPrimitiveClasses();

	public synchronized void init() throws ChoreosInternalException {
		for (Class<? extends MiddlewarePrimitive> c : getPrimitiveClasses())
			for (int i = 0; i < PREALLOCATED; i++)
				pool(c).addLast(instantiate(c));
	}

	public synchronized void release(MiddlewarePrimitive primitive) {
		Class<?> key = primitive.getClass();
		for (Class<?> c : getPrimitiveClasses())
			if (c.isInstance(primitive))
				key = c;
		pool(key).addFirst(primitive);
	}

	/** A pooled primitive of that class, else a new one, reset. */
	protected synchronized <T extends MiddlewarePrimitive> T take(Class<T> c) throws ChoreosInternalException {
		if (c == null)
			throw new ChoreosInternalException("No class is set for this primitive");
		MiddlewarePrimitive pooled = pool(c).pollFirst();
		T primitive = pooled == null ? instantiate(c) : c.cast(pooled);
		primitive.reset();
		return primitive;
	}

	private Deque<MiddlewarePrimitive> pool(Class<?> c) {
		Deque<MiddlewarePrimitive> pool = pools.get(c);
		if (pool == null)
			pools.put(c, pool = new ArrayDeque<MiddlewarePrimitive>());
		return pool;
	}

	private static <T> T instantiate(Class<T> c) throws ChoreosInternalException {
		try {
			return c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ChoreosInternalException("Cannot create a " + c.getName() + ": " + e);
		}
	}
}
