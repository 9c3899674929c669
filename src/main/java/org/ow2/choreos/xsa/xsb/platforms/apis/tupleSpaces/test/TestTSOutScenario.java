/*
 * Tests Out through the whole path: a GA post is handed to the interpreter of a deployed tuple
 * space system, which must drive mocked Out primitives whose private performOut step is then
 * verified. One test posts a single event, the other three tuples, expecting each of three mocked
 * Out primitives to run once. Both wait for interpretation to end before checking and undeploy the
 * system at the end.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import javax.xml.transform.TransformerFactoryConfigurationError;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InterpreterMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.powermock.api.mockito.PowerMockito;

/**
 * Check that the tuplespace out primitive works correctly with the whole process
 */
public class TestTSOutScenario extends TSChoreosTest {

	protected PlatformMocker platformMocker;
	protected InterpreterMocker interpreterMocker;
	protected UnitMocker unitMocker;

	protected String exchangeId = "exchange1";
	protected String stringTuplespaceId = "tuplespace1";
	protected String stringScopeId = "scope1";
	protected String stringTemplateId = "template1";

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		configureChoreosTest();
	}

	@Before
	public void setUp() throws Exception {
		buildLogger(TestTSOutScenario.class, TSSystemFactory.class);
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		// Differs from the TestTSOut setup only in the third flag, which is false here.
		platformMocker = buildPlatformMocker(true, false, false);
		interpreterMocker = platformMocker.getEsbCommMocker().getInterpreterMocker();
		unitMocker = buildUnitMocker(stringTuplespaceId);
	}

	@Test
	public void testPublishScenario() throws TransformerFactoryConfigurationError, Exception {
		// PreConditions
		Out[] outs = mockOut(interpreterMocker.getPrimitiveFactoryMocker(), 1);
		platformMocker.setUnit(unitMocker);
		ChoreosServiceUnit unit = unitMocker.getUnit();
		
		// Parameters
		InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		invocation.setInput("event1");
		invocation.setExchangeId(exchangeId);
		// The scope and template ids must be set before addSynchronousScope and
		// setSynchronousScope, which use them to register the scope.
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		unitMocker.addSynchronousScope(invocation);
		platformMocker.setSynchronousScope(unitMocker, invocation, "tuplespace1");
		
		// Test
		ChoreosTest.logger.info("Start the out scenario");
		platformMocker.getPlatform().deploySystem(unit);
		// A very weakly coupled post of the invocation is what the interpreter turns into Out work
		// here.
		TPost post = GAMessageHelper.createPost(TCoupling.VERY_WEAK, invocation, 0);
		// interpret returns a future; waiting on its end-of-interpretation primitive keeps the
		// assertions from running before the post has been processed.
		GAFuture futur = interpreterMocker.getInterpreter().interpret(post, exchangeId);
		futur.getEndInterpret().waitOn();
		// A post gets no synchronous response, so the future's synchronous response must be null.
		Assert.assertNull(futur.getResponseSync());
		// Check result
		PowerMockito.verifyPrivate(outs[0]).invoke("performOut", Mockito.argThat(TSPrimitiveMatchers.inputExchange(invocation.getInputdata(), 0)));
		platformMocker.getPlatform().undeploySystem(unit);
	}

	@Test
	public void testMultipleOutScenario() throws TransformerFactoryConfigurationError, Exception {
		// PreConditions
		Out[] outs = mockOut(interpreterMocker.getPrimitiveFactoryMocker(), 3);
		platformMocker.setUnit(unitMocker);
		ChoreosServiceUnit unit = unitMocker.getUnit();
		
		// Parameters
		InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		// Three inputs must match the three Out mocks prepared above, since the check loop below
		// verifies exactly outs[0] to outs[2].
		invocation.setInput("tuple1", "tuple2", "tuple3");
		invocation.setExchangeId(exchangeId);
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		unitMocker.addSynchronousScope(invocation);
		platformMocker.setSynchronousScope(unitMocker, invocation, "tuplespace1");
		
		// Test
		platformMocker.getPlatform().deploySystem(unit);
		// One post carries all three tuples; the interpreter is expected to run one Out per tuple.
		TPost post = GAMessageHelper.createPost(TCoupling.VERY_WEAK, invocation, 0);
		GAFuture futur = interpreterMocker.getInterpreter().interpret(post, exchangeId);
		futur.getEndInterpret().waitOn();
		// As in the single-event test, a post yields no synchronous response.
		Assert.assertNull(futur.getResponseSync());
		// Check result
		for (int i = 0; i < 3; i++)
			PowerMockito.verifyPrivate(outs[i]).invoke("performOut", Mockito.any(SynchronousInteraction.class));
		// Undeployment follows the verification, so each test leaves no deployed system behind.
		platformMocker.getPlatform().undeploySystem(unit);
	}

}
