package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;

/** Gives the primitives a test registers to the factory, first of their pools, as soon as it exists. */
public class PrimitiveFactoryMocker {

	private final List<MiddlewarePrimitive> pending = new ArrayList<MiddlewarePrimitive>();
	private PrimitiveFactory factory;

	/** @param factory null until mockFactory() builds a bare one */
	public PrimitiveFactoryMocker(PrimitiveFactory factory) {
		this.factory = factory;
	}

	public <T extends MiddlewarePrimitive> T[] register(T[] primitives) {
		pending.addAll(Arrays.asList(primitives));
		if (factory != null)
			give();
		return primitives;
	}

	@SuppressWarnings("unchecked")
	public <F extends PrimitiveFactory> F mockFactory() {
		if (factory == null) {
			factory = new TSPrimitiveFactory();
			give();
		}
		return (F) factory;
	}

	public PrimitiveFactory getFactory() {
		return factory;
	}

	/** Released last first, so they are handed out in the order registered. */
	private void give() {
		for (int i = pending.size() - 1; i >= 0; i--)
			factory.release(pending.get(i));
		pending.clear();
	}
}
