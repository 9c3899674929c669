/*
 * Builds Hamcrest matchers that check a tuple space middleware primitive made by the code under
 * test against the values a test expected. The composite factories at the top (out, read, readAll,
 * take, takeAll, register, unregister) each combine, through AllOf, a class check, the exchange
 * id, auto-end and a set of field matchers defined further down. Each field matcher is an
 * AdaptingMatcher whose get method pulls one value out of the primitive, branching on the
 * synchronous or asynchronous tuple space primitive type, and hands it to an inner matcher. Most
 * identifiers are compared by identity, so tests must pass the very objects the mocks gave to the
 * code under test.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.dom4j.dom.DOMElement;
import org.hamcrest.AllOf;
import org.hamcrest.Matcher;
import org.hamcrest.core.IsEqual;
import org.hamcrest.core.IsSame;
import org.hamsandwich.core.AdaptingMatcher;
import org.hamsandwich.core.CannotAdaptException;
import org.hamsandwich.core.HamSandwichFactory;
import org.hamsandwich.core.ReplayMatcher;
import org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveMatchers;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSAsynchronousPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousGetPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousPrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.powermock.reflect.Whitebox;
import org.xml.sax.SAXException;

public class TSPrimitiveMatchers extends PrimitiveMatchers {

	/**
	 * Matches an Out placing the element at position index of the invocation's DOM input data,
	 * with the lease compared by equality. When the target's scope id is null no scope matcher is
	 * added, so the scope is not checked at all; otherwise the primitive's scope must be that same
	 * instance. Example: index 2 requires the primitive's tuple to be the third DOM element of the
	 * input, the same object.
	 */
	public static <T extends MiddlewarePrimitive> Matcher<T> out(String exchangeId, InvocationMocker invocation,
			int index, int lease) {
		if (invocation.getTarget().getScopeId() == null)
			return AllOf.allOf(primitiveClazz(Out.class), exchangeId(exchangeId),
					tuplespace(invocation.getTarget().getSystemId()),
					template(invocation.getTarget().getSubscopeId()),
					input(invocation.getInputdata().getDomData()[index]), tsLease(IsEqual.equalTo(lease)), autoEnd(true));
		else
			return AllOf.allOf(primitiveClazz(Out.class), exchangeId(exchangeId),
					tuplespace(invocation.getTarget().getSystemId()), tsScope(invocation.getTarget().getScopeId()),
					template(invocation.getTarget().getSubscopeId()),
					input(invocation.getInputdata().getDomData()[index]), tsLease(IsEqual.equalTo(lease)), autoEnd(true));
	}

	/**
	 * System id, scope id and subscope id (used as the template) must be the same instances as in
	 * the scope mock, and the timeout must equal the given value; readAll, take and takeAll below
	 * differ only in the expected primitive class.
	 */
	public static Matcher<MiddlewarePrimitive> read(String exchangeId, ScopeMocker scope, int timeout) {
		return AllOf.allOf(primitiveClazz(Read.class), exchangeId(exchangeId), tuplespace(scope.getSystemId()),
				tsScope(scope.getScopeId()), template(scope.getSubscopeId()), tsTimeout(IsEqual.equalTo(timeout)), autoEnd(true));
	}

	public static Matcher<MiddlewarePrimitive> readAll(String exchangeId, ScopeMocker scope, int timeout) {
		return AllOf.allOf(primitiveClazz(ReadAll.class), exchangeId(exchangeId), tuplespace(scope.getSystemId()),
				tsScope(scope.getScopeId()), template(scope.getSubscopeId()), tsTimeout(IsEqual.equalTo(timeout)), autoEnd(true));
	}

	public static Matcher<MiddlewarePrimitive> take(String exchangeId, ScopeMocker scope, int timeout) {
		return AllOf.allOf(primitiveClazz(Take.class), exchangeId(exchangeId), tuplespace(scope.getSystemId()),
				tsScope(scope.getScopeId()), template(scope.getSubscopeId()), tsTimeout(IsEqual.equalTo(timeout)), autoEnd(true));
	}

	public static Matcher<MiddlewarePrimitive> takeAll(String exchangeId, ScopeMocker scope, int timeout) {
		return AllOf.allOf(primitiveClazz(TakeAll.class), exchangeId(exchangeId), tuplespace(scope.getSystemId()),
				tsScope(scope.getScopeId()), template(scope.getSubscopeId()), tsTimeout(IsEqual.equalTo(timeout)), autoEnd(true));
	}

	public static Matcher<MiddlewarePrimitive> register(String exchangeId, InvocationMocker invocation,
			String handle, TPolicy policy) throws SAXException, IOException, DocumentException {
		// The first callback target must exist and be a ScopeMocker; an empty list or another type
		// fails here with an exception before any matcher is built.
		ScopeMocker notificationTarget = (ScopeMocker) invocation.getCallbackTargets().get(0);
		// Besides the tuple space fields, handle and policy, the callback is checked by content:
		// its messages must hold a GA post with very weak coupling, the notification target's
		// scope and a lease that never expires, and it must carry the target's main scope and
		// system id.
		return AllOf.allOf(primitiveClazz(Register.class), exchangeId(exchangeId),
				tuplespace(invocation.getTarget().getSystemId()), tsScope(invocation.getTarget().getScopeId()),
				template(invocation.getTarget().getSubscopeId()), handlePrimitive(handle), policy(policy), 
				incomingCallback(callbackMessages(
								GAMessageMatchers.gaMessage(GAMessageMatchers.post(
									GAMessageMatchers.coupling(TCoupling.VERY_WEAK), 
									GAMessageHelper.scope(notificationTarget),
									GAMessageMatchers.lease(GAMessageMatchers.leaseForever())))),
								callbackGaMainscope(invocation.getTarget().getMainscope()),
								 callbackSystemId(invocation.getTarget().getSystemId())), 
				autoEnd(true));
	}
	
	/**
	 * Same checks as the overload above, except that the callback is matched against the given
	 * Callback object instead of against the messages it would send.
	 */
	public static Matcher<MiddlewarePrimitive> register(String exchangeId, InvocationMocker invocation,
			String handle, Callback callback, TPolicy policy) throws SAXException, IOException, DocumentException {
		ScopeMocker mocker = (ScopeMocker) invocation.getCallbackTargets().get(0);
		return AllOf.allOf(primitiveClazz(Register.class), exchangeId(exchangeId),
				tuplespace(invocation.getTarget().getSystemId()), tsScope(invocation.getTarget().getScopeId()),
				template(invocation.getTarget().getSubscopeId()), handlePrimitive(handle), policy(policy),
				incomingCallback(callback), 
				autoEnd(true));
	}

	/**
	 * An Unregister is identified only by class, exchange id, handle and auto-end; no tuple space,
	 * scope or template is checked.
	 */
	public static Matcher<MiddlewarePrimitive> unregister(String exchangeId, String handle) {
		return AllOf.allOf(primitiveClazz(Unregister.class), exchangeId(exchangeId), handlePrimitive(handle), autoEnd(true));
	}

	// Tuplespace matchers
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> tuplespace(TSystemID systemId) {
		// Synchronous primitives expose the tuple space id directly, asynchronous ones through
		// their definition's id; any other primitive adapts to null, which matches only when
		// systemId is itself null.
		return new AdaptingMatcher<MiddlewarePrimitive, TSystemID>(IsSame.sameInstance(systemId)) {

			@Override
			public TSystemID get(MiddlewarePrimitive in) throws CannotAdaptException {
				if (in instanceof TSSynchronousPrimitive)
					return ((TSSynchronousPrimitive) in).getTuplespace();
				if (in instanceof TSAsynchronousPrimitive)
					return ((TSAsynchronousPrimitive) in).getDefinition().getId();
				return null;
			}
		};
	}

	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> fromTuplespace(TSystemID systemId) {
		return new AdaptingMatcher<MiddlewarePrimitive, TSystemID>(IsSame.sameInstance(systemId)) {

			@Override
			public TSystemID get(MiddlewarePrimitive in) throws CannotAdaptException {
				// Reads two private fields by name through reflection, the primitive's
				// setHandleSubPrim and then that object's tuplespace, so renaming either field
				// breaks this matcher at run time, not at compile time.
				Object setHandle = Whitebox.getInternalState(in, "setHandleSubPrim");
				return Whitebox.getInternalState(setHandle, "tuplespace");
			}
		};
	}

	// Tuplespace scope matcher
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> tsScope(TScopeID scopeId) {
		// Same adaptation as tuplespace, but both primitive families expose getScope directly;
		// other types adapt to null.
		return new AdaptingMatcher<MiddlewarePrimitive, TScopeID>(IsSame.sameInstance(scopeId)) {

			@Override
			public TScopeID get(MiddlewarePrimitive in) throws CannotAdaptException {
				if (in instanceof TSSynchronousPrimitive)
					return ((TSSynchronousPrimitive) in).getScope();
				if (in instanceof TSAsynchronousPrimitive)
					return ((TSAsynchronousPrimitive) in).getScope();
				return null;
			}

		};
	}

	// Tuplespace template matcher
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> template(TSubscopeID templateId) {
		// The template is the subscope id, compared by identity and taken as null for primitives
		// outside the two tuple space families.
		return new AdaptingMatcher<MiddlewarePrimitive, TSubscopeID>(IsSame.sameInstance(templateId)) {

			@Override
			public TSubscopeID get(MiddlewarePrimitive in) throws CannotAdaptException {
				if (in instanceof TSSynchronousPrimitive)
					return ((TSSynchronousPrimitive) in).getTemplate();
				if (in instanceof TSAsynchronousPrimitive)
					return ((TSAsynchronousPrimitive) in).getTemplate();
				return null;
			}
		};
	}

	// Place input
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> input(DOMElement element) {
		// ReplayMatcher records a call to Out.getTuple and replays it on the primitive under test;
		// the result must be the very element passed in, not merely an equal one.
		return ReplayMatcher.replayMatcher(ReplayMatcher.on(Out.class).getTuple(), IsSame.sameInstance(element));
	}

	// Lease
	@HamSandwichFactory
	@SuppressWarnings("unchecked")
	public static Matcher<MiddlewarePrimitive> tsLease(Matcher<Integer> ... matchers) {
		// Only Out carries a lease, so every other primitive adapts to null and the supplied
		// matchers are applied to that null.
		return new AdaptingMatcher<MiddlewarePrimitive, Integer>(matchers) {

			@Override
			public Integer get(MiddlewarePrimitive in) throws CannotAdaptException {
				if (in instanceof Out)
					return ((Out) in).getLease();
				return null;
			}
		};
	}

	// Get timeout
	@HamSandwichFactory
	@SuppressWarnings("unchecked")
	public static Matcher<MiddlewarePrimitive> tsTimeout(Matcher<Integer> ... matchers) {
		// Only TSSynchronousGetPrimitive instances yield a timeout; for any other primitive the
		// matchers receive null.
		return new AdaptingMatcher<MiddlewarePrimitive, Integer>(matchers) {

			@Override
			public Integer get(MiddlewarePrimitive in) throws CannotAdaptException {
				if (in instanceof TSSynchronousGetPrimitive)
					return ((TSSynchronousGetPrimitive) in).getTimeout();
				return null;
			}
		};
	}
	
	// Get policy
	@HamSandwichFactory
	public static Matcher<MiddlewarePrimitive> policy(TPolicy policy) {
		// Policy is compared by equality, not identity, and is read from the synchronous get
		// primitive held by an asynchronous primitive; other primitives adapt to null.
		return new AdaptingMatcher<MiddlewarePrimitive, TPolicy>(IsEqual.equalTo(policy)) {

			@Override
			public TPolicy get(MiddlewarePrimitive in) throws CannotAdaptException {
				if (in instanceof TSAsynchronousPrimitive)
					return ((TSAsynchronousPrimitive) in).getSyncGetPrimitive().getPolicy();
				return null;
			}
		};
	}

}
