/*
 * Builds tuple-space primitives through the inherited take, and fills in each one's exchange id,
 * auto-end flag and target before returning it. Out and the four gets are synchronous primitives
 * aimed at a system id, an optional scope id and a template id on the platform. Register and
 * unregister use whatever classes are set in registerClass and unregisterClass, which are offered
 * among the primitive classes only when set. createGet maps a policy to one of the four gets, and
 * createRegister wraps such a get, with a zero timeout, inside a register.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousGetPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/** Builds the tuple-space primitives, on the platform that runs them (none on a bare factory). */
public class TSPrimitiveFactory extends PrimitiveFactory {

	/** Set where the tuple space notifies; null on a bare factory. */
	public Class<? extends Register> registerClass;
	public Class<? extends Unregister> unregisterClass;

	/**
	 * Null on a bare factory; each primitive is targeted with whatever this holds at build time.
	 */
	TSPlatform platform;

	@Override
	protected List<Class<? extends MiddlewarePrimitive>> getPrimitiveClasses() {
		// The five base classes are always offered. The list is new on each call, so changing it
		// affects nothing here.
		List<Class<? extends MiddlewarePrimitive>> classes = new ArrayList<Class<? extends MiddlewarePrimitive>>(
				Arrays.<Class<? extends MiddlewarePrimitive>> asList(Out.class, Read.class, ReadAll.class, Take.class, TakeAll.class));
		// An unset class is left out rather than listed as null.
		if (registerClass != null)
			classes.add(registerClass);
		if (unregisterClass != null)
			classes.add(unregisterClass);
		return classes;
	}

	public Out createOut(String exchangeId, CachedTSDLDefinition<?> def, CachedScope scope, CachedTemplate template,
			DOMElement tuple, int lease) throws ChoreosInternalException {
		// One Out for one tuple, with its lease. It targets the system id, the scope id or null,
		// and the template id.
		Out out = synchronous(take(Out.class), exchangeId, def, scope, template);
		out.setTuple(tuple, lease);
		return out;
	}

	/** One Out per tuple, in order. */
	public Out[] createOut(String exchangeId, CachedTSDLDefinition<?> def, CachedScope scope, CachedTemplate template,
			DOMElement[] tuples, int lease) throws ChoreosInternalException {
		// An empty tuples array gives an empty result; every Out shares the exchange id and lease.
		Out[] outs = new Out[tuples.length];
		for (int i = 0; i < tuples.length; i++)
			outs[i] = createOut(exchangeId, def, scope, template, tuples[i], lease);
		return outs;
	}

	public Read createRead(String exchangeId, CachedTSDLDefinition<?> def, CachedScope scope, CachedTemplate template,
			int timeout) throws ChoreosInternalException {
		return get(Read.class, exchangeId, def, scope, template, timeout);
	}

	public ReadAll createReadAll(String exchangeId, CachedTSDLDefinition<?> def, CachedScope scope,
			CachedTemplate template, int timeout) throws ChoreosInternalException {
		return get(ReadAll.class, exchangeId, def, scope, template, timeout);
	}

	public Take createTake(String exchangeId, CachedTSDLDefinition<?> def, CachedScope scope, CachedTemplate template,
			int timeout) throws ChoreosInternalException {
		return get(Take.class, exchangeId, def, scope, template, timeout);
	}

	public TakeAll createTakeAll(String exchangeId, CachedTSDLDefinition<?> def, CachedScope scope,
			CachedTemplate template, int timeout) throws ChoreosInternalException {
		return get(TakeAll.class, exchangeId, def, scope, template, timeout);
	}

	/** The get of a policy: COPY read, COPY_ALL readAll, REMOVE take, REMOVE_ALL takeAll. */
	TSSynchronousGetPrimitive createGet(TPolicy policy, String exchangeId, CachedTSDLDefinition<?> def, CachedScope scope,
			CachedTemplate template, int timeout) throws ChoreosInternalException {
		// The default branch covers REMOVE_ALL and any other policy value, so an unlisted value
		// still yields a TakeAll. A null policy throws NullPointerException at the switch.
		switch (policy) {
		case COPY:
			return createRead(exchangeId, def, scope, template, timeout);
		case COPY_ALL:
			return createReadAll(exchangeId, def, scope, template, timeout);
		case REMOVE:
			return createTake(exchangeId, def, scope, template, timeout);
		default:
			return createTakeAll(exchangeId, def, scope, template, timeout);
		}
	}

	/** A register whose get, made from the policy, takes no time on each notification. */
	public Register createRegister(String exchangeId, CachedTSDLDefinition<?> def, Callback<MiddlewarePrimitive> callback,
			CachedScope scope, CachedTemplate template, String handle, TPolicy policy) throws ChoreosInternalException {
		Register register = start(take(registerClass), exchangeId);
		// The get has a zero timeout and the same exchange id and handle as the register. It is
		// not returned to the caller but is carried inside the register.
		TSSynchronousGetPrimitive get = createGet(policy, exchangeId, def, scope, template, 0);
		get.setHandle(handle);
		register.setHandle(handle);
		// Unlike the synchronous primitives, the register is given the whole definition, not only
		// its id.
		register.setTarget(platform, def, scope == null ? null : scope.getId(), template.getId(), get);
		register.setIncomingCallback(callback);
		return register;
	}

	public Unregister createUnregister(String exchangeId, String handle) throws ChoreosInternalException {
		// Carries only the exchange id, handle and platform, with no system, scope or template.
		Unregister unregister = start(take(unregisterClass), exchangeId);
		unregister.setHandle(handle);
		unregister.setPlatform(platform);
		return unregister;
	}

	private <T extends TSSynchronousGetPrimitive> T get(Class<T> c, String exchangeId, CachedTSDLDefinition<?> def,
			CachedScope scope, CachedTemplate template, int timeout) throws ChoreosInternalException {
		T get = synchronous(take(c), exchangeId, def, scope, template);
		// The get takes the template's data type and the timeout as given; createRegister passes
		// 0.
		get.setGet(timeout, template.getDataType());
		return get;
	}

	private <T extends TSSynchronousPrimitive> T synchronous(T primitive, String exchangeId, CachedTSDLDefinition<?> def,
			CachedScope scope, CachedTemplate template) {
		// A null scope, for a template outside any scope, becomes a null scope id.
		start(primitive, exchangeId).setTarget(platform, def.getId(), scope == null ? null : scope.getId(), template.getId());
		return primitive;
	}

	private static <T extends MiddlewarePrimitive> T start(T primitive, String exchangeId) {
		primitive.setExchangeId(exchangeId);
		// Every primitive built here has autoEnd set to true.
		primitive.setAutoEnd(true);
		return primitive;
	}
}
