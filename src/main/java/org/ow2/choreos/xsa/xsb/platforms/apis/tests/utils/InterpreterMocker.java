/*
 * Prepares a tuple-space interpreter for a test and stubs the shared GA message factory so that it
 * works for one invocation only. Each mock method first makes a call return null for every
 * argument, then restores the real method for arguments matching the invocation's target or input,
 * so the platform gets real ids and tuples only for what the test expects. The stubs use doReturn
 * on SystemFactory.gaMessageFactory, which must already be a Mockito mock or spy. mockInterpreter
 * must run before the methods that forward to the interpreter.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyListOf;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doReturn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.hamcrest.Matcher;
import org.w3c.dom.Element;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;

/**
 * An interpreter, and the message factory answering for an invocation only: it resolves and
 * converts for real what the invocation sends, and nothing else.
 */
public class InterpreterMocker<D> {

	private final PrimitiveFactoryMocker primitiveFactoryMocker;
	/**
	 * Not final, since mockInterpreter replaces it.
	 */
	private TSPrimitiveInterpreter interpreter;

	public InterpreterMocker(TSPrimitiveInterpreter interpreter, PrimitiveFactoryMocker primitiveFactoryMocker) {
		this.interpreter = interpreter;
		this.primitiveFactoryMocker = primitiveFactoryMocker;
	}

	/** A new interpreter, over a new platform, and the factory mocker's factory (else a bare one). */
	public void mockInterpreter() {
		// With no factory mocker, a new factory is used that has no stubs.
		TSPrimitiveFactory factory = primitiveFactoryMocker == null ? new TSPrimitiveFactory()
				: primitiveFactoryMocker.<TSPrimitiveFactory> mockFactory();
		// Each call builds an interpreter over a new platform, replacing the one passed to the
		// constructor; policies added to the previous interpreter do not carry over.
		interpreter = new TSPrimitiveInterpreter(new TSPlatform(), factory);
	}

	public void mockSystemId(InvocationMocker invocation) {
		Matcher<TScope> target = target(invocation);
		// Order matters: Mockito tries the latest matching stub first, so the catch-all null must
		// come before the real-method stub, or it would hide it.
		doReturn(null).when(factory()).getSystemId(any(TScope.class));
		// Only a scope with the target's three strings gets its real system id; a scope with
		// another mainscope gets null.
		doCallRealMethod().when(factory()).getSystemId(argThat(target));
	}

	public void mockScopeIds(InvocationMocker invocation) {
		Matcher<TScope> target = target(invocation);
		// The scope and subscope ids are narrowed the same way, each catch-all before its
		// real-method stub.
		doReturn(null).when(factory()).getScopeId(any(TScope.class));
		doCallRealMethod().when(factory()).getScopeId(argThat(target));
		doReturn(null).when(factory()).getSubscopeId(any(TScope.class));
		doCallRealMethod().when(factory()).getSubscopeId(argThat(target));
	}

	public void mockTransformation(InvocationMocker invocation) {
		doReturn(null).when(factory()).toTuples(anyListOf(Element.class));
		// Only a list equal to the input's DOM elements in order is converted for real; the
		// expected list is built as in GAMessageHelper.createPost, so a post built there converts.
		doCallRealMethod().when(factory())
				.toTuples(eq(new ArrayList<Element>(Arrays.asList(invocation.getInputdata().getDomData()))));
	}

	public void addNotificationPolicy(String handle, TPolicy policy) {
		interpreter.addNotificationPolicy(handle, policy);
	}

	public Map<String, Callback<MiddlewarePrimitive>> getCallbacks() {
		return interpreter.getCallbacks();
	}

	public TSPrimitiveInterpreter getInterpreter() {
		return interpreter;
	}

	public PrimitiveFactoryMocker getPrimitiveFactoryMocker() {
		return primitiveFactoryMocker;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Matcher<TScope> target(InvocationMocker invocation) {
		// The raw cast reuses the Object matcher from GAMessageHelper where argThat needs a
		// Matcher of TScope.
		return (Matcher) GAMessageHelper.address(invocation.getTarget());
	}

	private static GAMessageFactory factory() {
		// Read at each call, so stubs go to whatever factory is installed at that moment.
		return SystemFactory.gaMessageFactory;
	}
}
