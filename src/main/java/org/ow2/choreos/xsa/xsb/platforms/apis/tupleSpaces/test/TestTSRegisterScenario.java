/*
 * Checks that a notification arriving on an asynchronous scope leads to a one-way post to a
 * notification target. The invocation gets a callback and a one-way notification toward a
 * ScopeMocker target. The unit gets an asynchronous scope under "handle1" with the COPY policy,
 * plus a synchronous scope, and the factory is given the concrete Register and Unregister classes.
 * An expected outgoing message is registered on the ESB mock before deployment, and then an
 * incoming exchange on "handle1" is fed to the asynchronous connection manager. After undeploying,
 * the test waits on the synchronizer returned for that expected message.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InterpreterMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveFactoryMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

public class TestTSRegisterScenario extends TSChoreosTest {
	
	protected PlatformMocker platformMocker;
	protected InterpreterMocker interpreterMocker;
	protected TSPrimitiveInterpreter interpreter;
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
		buildLogger(TestTSRegisterScenario.class, TSSystemFactory.class);
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		// This platform mocker is built with the second flag true, while the read scenarios pass
		// false.
		platformMocker = buildPlatformMocker(true, true, true);
		
		interpreterMocker = platformMocker.getEsbCommMocker().getInterpreterMocker();
		unitMocker = buildUnitMocker(stringTuplespaceId);
	}
	
	@Test
	public void testRegister1() throws Exception {
		InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		invocation.setOutput(new String[]{"tuple1"});
		invocation.getOutputData().mockToW3CDataConversion(false);
		invocation.setExchangeId(exchangeId);
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.mockCallback("callback1");
		// This target scope is the one the expected post must carry; its "mainId" is also the
		// first destination argument given to mockSendIn.
		ScopeMocker notificationTarget = new ScopeMocker("mainId", "subscopeId", "subsubscopeId");
		// The one-way notification goes to "target1" at this scope; the post matcher below checks
		// for this scope together with the invocation's output data.
		invocation.addOneWayNotification(notificationTarget, "target1", -1);
		mockRead(interpreterMocker.getPrimitiveFactoryMocker(), 1, invocation);
		PrimitiveFactoryMocker factoryMocker = interpreterMocker.getPrimitiveFactoryMocker();
		factoryMocker.mockFactory();
		// The unit's asynchronous scope and the platform's asynchronous scope both use "handle1",
		// which is later the key passed to processNotification.
		unitMocker.addAsynchronousScope(invocation, TPolicy.COPY, "handle1");
		unitMocker.addSynchronousScope(invocation);
		CachedTSDLDefinition definition = unitMocker.getDefinitionMocker().getDefinition();
		platformMocker.setUnit(unitMocker);
		platformMocker.setAsynchronousScope(unitMocker, "handle1" ,invocation);
		// The synchronous connection manager mock is keyed by the target's system id as the thread
		// handle and by the exchange id as the resources handle.
		String handleThread = invocation.getTarget().getSystemId().getId();
		String handleResources = exchangeId;
		platformMocker.getSynchronousConnectionManagerMocker().mockSynchronousConnectionManager(definition, handleThread, handleResources);
		TSPrimitiveFactory tsFactory = (TSPrimitiveFactory) factoryMocker.getFactory();
		// The factory's register and unregister classes are set to the concrete Register and
		// Unregister types before the unit is deployed.
		tsFactory.registerClass = Register.class;
		tsFactory.unregisterClass = Unregister.class;
		
		// The expected send is a post with very weak coupling, the notification scope, the
		// invocation's output data and a lease forever, addressed to "mainId" in tuplespace1. It
		// is registered before deploying and before any notification is processed.
		Synchronizer sync1 = platformMocker.getEsbCommMocker().mockSendIn(
				GAMessageMatchers.asGAMessage(new Matcher[]{
						GAMessageMatchers.post(new Matcher[]{
								GAMessageMatchers.coupling(TCoupling.VERY_WEAK),
								GAMessageHelper.scope(notificationTarget),
								GAMessageHelper.data(invocation.getOutputData()),
								GAMessageMatchers.lease(new Matcher[]{GAMessageMatchers.leaseForever()})
						})
				}), 
				"mainId", stringTuplespaceId);
		ChoreosServiceUnit unit = unitMocker.getUnit();
		platformMocker.getPlatform().deploySystem(unit);
		// Builds an incoming exchange on "handle1" and hands it to the asynchronous connection
		// manager, the step expected to lead to the post.
		Exchange<String> exchange1 = invocation.createIncomingExchange("handle1", 0);
		platformMocker.getAsynchronousConnectionManagerMocker().processNotification("handle1", exchange1);
		platformMocker.getPlatform().undeploySystem(unit);
		
		// The wait comes after undeploy, and the test ends only once this synchronizer, returned
		// for the expected send, returns.
		sync1.waitOn();
	}
}
