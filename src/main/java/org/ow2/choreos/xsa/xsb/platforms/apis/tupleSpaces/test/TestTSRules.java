/*
 * Checks rules of the tuple-space platform end to end. Each test deploys a unit for system
 * tuplespace1, whose invocation targets scope1/template1 unless changed. It then sends GA messages
 * to the interpreter and asserts on the responses, on sends seen by the ESB mocker, or on the
 * exceptions thrown. Gets run on handle1 with exchange3 and wait on the response released under
 * that handle.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.dom.DOMElement;
import org.hamcrest.DiagnosingMatcherAssert;
import org.hamcrest.Matcher;
import org.hamcrest.beans.HasPropertyWithValue;
import org.hamcrest.collection.IsEmptyCollection;
import org.hamcrest.core.IsEqual;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.NotAllowedPrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTemplateSemantic;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/** The rules the jobs rest on, through a platform from the system factory, over the stand-ins. */
public class TestTSRules extends ChoreosTest {

	private PlatformMocker platformMocker;
	private UnitMocker unitMocker;
	private TSPlatform platform;
	private TSPrimitiveInterpreter interpreter;
	private InvocationMocker invocation;

	@Before
	public void setUp() throws Exception {
		// The get primitives convert tuples through this static factory, so it must be set before
		// any get runs.
		SystemFactory.gaMessageFactory = new GAMessageFactory();
		platformMocker = buildPlatformMocker(false, false, false);
		platform = platformMocker.getPlatform();
		interpreter = platform.getInterpreter();
		unitMocker = buildUnitMocker("tuplespace1");
		platformMocker.setUnit(unitMocker);
		invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		invocation.getTarget().mockScopeIds("scope1", "template1");
	}

	/** A post outside any scope writes to the template; a get copies, a remove takes away. */
	@Test
	public void testTemplateOutsideAnyScopeCopiedThenTaken() throws Exception {
		// A null scope id makes the tuple space names come out as a null scope and template1.
		invocation.getTarget().mockScopeIds(null, "template1");
		invocation.setInput("tuple1");
		invocation.setOutput("tuple1");
		semantic(unitMocker.addSynchronousScope(invocation), TTemplateSemantic.READ, TTemplateSemantic.TAKE);
		platform.deploySystem(unitMocker.getUnit());
		// Waiting for the post to end ensures tuple1 is written before the gets below.
		interpreter.interpret(GAMessageHelper.createPost(TCoupling.VERY_WEAK, invocation, -1), "exchange1").getEndInterpret().waitOn();
		interpreter.interpret(GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK, invocation.getTarget(), "handle1"), "exchange2");
		Matcher<Object> got = GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK, invocation.getOutputData(), "handle1");
		// COPY reads tuple1 and leaves it, and REMOVE takes it. So COPY_ALL with timeout 0 then
		// finds nothing and answers empty data.
		assertGet(TPolicy.COPY, -1, got);
		assertGet(TPolicy.REMOVE, -1, got);
		assertGet(TPolicy.COPY_ALL, 0, HasPropertyWithValue.hasProperty("data", IsEmptyCollection.empty()));
	}

	/** Gets that the template does not allow, and a subscription with no callback, are refused. */
	@Test
	public void testRefusedGets() throws Exception {
		// Post off, get on, sync on, async off.
		CachedTemplate template = unitMocker.getDefinitionMocker().addScope(invocation, false, true, true, false);
		semantic(template, TTemplateSemantic.TAKE);
		platform.deploySystem(unitMocker.getUnit());
		interpreter.interpret(GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK, invocation.getTarget(), "handle1"), "exchange1");
		interpreter.addNotificationPolicy("handle1", TPolicy.COPY);
		expect(NotAllowedPrimitiveException.class, new Callable<Object>() {
			public Object call() throws Exception {
				// A copying get on a template whose only semantic is TAKE is refused.
				return interpreter.interpret(GAMessageHelper.createGetSync(TCoupling.VERY_WEAK, TPolicy.COPY, "handle1", -1), "exchange2");
			}
		});
		expect(NotAllowedPrimitiveException.class, new Callable<Object>() {
			public Object call() throws Exception {
				// Refused while the template does not allow async.
				return interpreter.interpret(GAMessageHelper.createGetAsync(TCoupling.VERY_WEAK, invocation, "handle1"), "exchange3");
			}
		});
		when(template.isAsync()).thenReturn(true);
		// With async allowed, the same request fails instead with UnknownIdException.
		expect(UnknownIdException.class, new Callable<Object>() {
			public Object call() throws Exception {
				return interpreter.interpret(GAMessageHelper.createGetAsync(TCoupling.VERY_WEAK, invocation, "handle1"), "exchange4");
			}
		});
		when(template.isGet()).thenReturn(false);
		// A new setup on handle2 is refused once the template no longer allows get.
		expect(NotAllowedPrimitiveException.class, new Callable<Object>() {
			public Object call() throws Exception {
				return interpreter.interpret(GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK, invocation.getTarget(), "handle2"), "exchange5");
			}
		});
	}

	/** An out on a subscribed template is notified by the tuple space; undeployed, it no longer is. */
	@Test
	public void testTupleSpaceNotifiesUntilUndeployed() throws Exception {
		invocation.setInput("tuple1");
		invocation.setOutput("tuple1");
		invocation.mockCallback("callback1");
		ScopeMocker notificationTarget = new ScopeMocker("mainId", "subscopeId", "subsubscopeId");
		// A notification is set to post one-way to notificationTarget with lease 100, which the
		// matcher below checks.
		invocation.addOneWayNotification(notificationTarget, "target1", 100);
		// Subscribes handle1 with the REMOVE policy on a TAKE template; the synchronous scope is
		// added as well.
		semantic(unitMocker.addAsynchronousScope(invocation, TPolicy.REMOVE, "handle1"), TTemplateSemantic.TAKE);
		unitMocker.addSynchronousScope(invocation);
		Matcher<?> post = GAMessageMatchers.gaMessage(GAMessageMatchers.post(GAMessageHelper.scope(notificationTarget),
				GAMessageHelper.data(invocation.getOutputData()), GAMessageMatchers.lease(IsEqual.equalTo(100))));
		// Returned for the expected send; the test waits on it after posting the tuple.
		Synchronizer sent = platformMocker.getEsbCommMocker().mockSendIn(post, "mainId", "tuplespace1");
		platform.deploySystem(unitMocker.getUnit());
		// Writing tuple1 to the subscribed template triggers the tuple space's notification for
		// handle1.
		interpreter.interpret(GAMessageHelper.createPost(TCoupling.VERY_WEAK, invocation, -1), "exchange1");
		sent.waitOn();
		platform.undeploySystem(unitMocker.getUnit());
		expect(UnknownIdException.class, new Callable<Object>() {
			public Object call() throws Exception {
				// Undeploying removed handle1's register, so a direct notification on it now
				// throws.
				platform.getAsynchronousConnectionManager().processNotification("handle1", new Exchange<String>("exchange2", "handle1", "tuple1"));
				return null;
			}
		});
	}

	/** A bare factory has no register or unregister class: creating one is refused. */
	@Test
	public void testBareFactoryRefusesRegisters() throws Exception {
		// Unlike TSSystemFactory, this factory gets no register or unregister class before init.
		final TSPrimitiveFactory factory = new TSPrimitiveFactory();
		factory.init();
		final CachedTemplate template = unitMocker.getDefinitionMocker().addScope(invocation, false, true, false, true);
		expect(ChoreosInternalException.class, new Callable<Object>() {
			public Object call() throws Exception {
				// The template allows get and async, so the refusal comes from the missing class.
				return factory.createRegister("exchange1", unitMocker.getSystem(), null, null, template, "handle1", TPolicy.COPY);
			}
		});
		expect(ChoreosInternalException.class, new Callable<Object>() {
			public Object call() throws Exception {
				return factory.createUnregister("exchange1", "handle1");
			}
		});
	}

	/** GA data that are not dom4j elements become tuples of the same name and text. */
	@Test
	public void testW3CDataToTuples() throws Exception {
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("tuple");
		element.setTextContent("tuple1");
		// toTuples turns each W3C element into a dom4j DOMElement; only the first is checked.
		DOMElement tuple = new GAMessageFactory().toTuples(Collections.singletonList(element))[0];
		assertEquals("tuple", tuple.getName());
		assertEquals("tuple1", tuple.getText());
	}

	/**
	 * Every call reuses exchange3, which is free again since each get closes its key when done.
	 * waitOn gives the response released under handle1.
	 */
	private void assertGet(TPolicy policy, int timeout, Matcher<Object> response) throws Exception {
		DiagnosingMatcherAssert.assertThat(interpreter.interpret(GAMessageHelper.createGetSync(TCoupling.VERY_WEAK, policy, "handle1", timeout),
				"exchange3").getResponseSync().waitOn("handle1"), response);
	}

	/**
	 * Deep stubs let the chain getTemplate().getSemantic().contains(s) be stubbed to true for each
	 * listed semantic; others keep the default false.
	 */
	private static void semantic(CachedTemplate template, TTemplateSemantic... semantic) {
		for (TTemplateSemantic s : semantic)
			when(template.getTemplate().getSemantic().contains(s)).thenReturn(true);
	}

	private static void expect(Class<? extends Exception> expected, Callable<Object> call) throws Exception {
		try {
			call.call();
			// fail throws AssertionError, which is an Error, so this catch lets it through. An
			// exception of another type is rethrown.
			fail(expected.getSimpleName() + " expected");
		} catch (Exception e) {
			if (!expected.isInstance(e))
				throw e;
		}
	}
}
