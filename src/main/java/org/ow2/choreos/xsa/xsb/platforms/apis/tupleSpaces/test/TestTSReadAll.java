/*
 * Drives a ReadAll tuple-space primitive directly, without going through the interpreter. Mocks of
 * the platform, primitive factory and unit are built fresh for each test, and a synchronous scope
 * with one template is set up. The primitive is then made from the TSPrimitiveFactory. Its
 * execute() runs on a worker thread while the test thread blocks on the response synchronizer
 * under "handle1", the same handle registered with the platform and set on the primitive. After
 * the end primitive is awaited and the worker is joined, the system is undeployed and the response
 * is matched against the three mocked output tuples.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import junit.framework.Assert;

import org.hamcrest.DiagnosingMatcherAssert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveFactoryMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

public class TestTSReadAll extends TSChoreosTest {
	
	/**
	 * These mockers are rebuilt in setUp before every test; the primitive factory mocker is
	 * reached through this platform mocker's ESB communication and interpreter mockers.
	 */
	protected PlatformMocker platformMocker;
	protected PrimitiveFactoryMocker primitiveFactoryMocker;
	protected UnitMocker unitMocker;
	
	/**
	 * exchangeId is set on the invocation and passed again to createReadAll, so both refer to the
	 * same exchange.
	 */
	protected String exchangeId = "exchange1";
	protected String stringTuplespaceId = "tuplespace1";
	protected String stringScopeId = "scope1";
	protected String stringTemplateId = "template1";
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		ChoreosTest.configureChoreosTest();
	}

	@Before
	public void setUp() throws Exception {
		ChoreosTest.buildLogger(TestTSReadAll.class, TSSystemFactory.class);
		// SystemFactory.gaMessageFactory is a static field, so each setUp replaces it with a new
		// spy that all code in the JVM sees until the next assignment.
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		platformMocker = ChoreosTest.buildPlatformMocker(true, false, true);
		
		primitiveFactoryMocker = platformMocker.getEsbCommMocker().getInterpreterMocker().getPrimitiveFactoryMocker();
		unitMocker = ChoreosTest.buildUnitMocker(stringTuplespaceId);
	}
	
	@Test
	public void testReadAll() throws Exception {
		InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		// The scope id given to the target here is read back below to look up the CachedScope in
		// the definition.
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setExchangeId(exchangeId);
		// Three tuples form the mocked result; the final assertion compares the response with this
		// output data.
		invocation.setOutput(new String[]{"tuple1", "tuple2", "tuple3"});
		CachedTemplate template = unitMocker.getDefinitionMocker().addScope(invocation, false, true, true, false);
		CachedTSDLDefinition def = unitMocker.getDefinitionMocker().getDefinition();
		CachedScope scope = def.getScope(invocation.getTarget().getScopeId());
		platformMocker.setUnit(unitMocker);
		ChoreosServiceUnit unit = unitMocker.getUnit();
		platformMocker.setSynchronousScope(unitMocker, invocation, stringTuplespaceId);
		platformMocker.getConnectionManagerMocker().mockConnectionManager(def);
		// The ReadAll mock is registered on the factory mocker before mockFactory builds the
		// factory and before init() is called on it.
		mockReadAll(primitiveFactoryMocker, 1, invocation);
		primitiveFactoryMocker.mockFactory();
		TSPrimitiveFactory tsFactory = (TSPrimitiveFactory) primitiveFactoryMocker.getFactory();
		tsFactory.init();
		ChoreosTest.logger.info("Start the readAll test");
		TSPlatform platform = platformMocker.getPlatform();
		platform.deploySystem(unit);
		// Maps "handle1" to the definition; the same handle is set on the primitive and used as
		// the key when waiting for its response.
		platform.getHandledSystems().put("handle1", def);
		final ReadAll readAll = tsFactory.createReadAll(exchangeId, def, scope, template, -1);
		readAll.setHandle("handle1");
		// execute() runs on its own thread because the test thread blocks below, waiting for the
		// response it produces.
		// A failure of execute() ends the wait on the response and fails the test on this thread.
		final ChoreosException[] failure = new ChoreosException[1];
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					readAll.execute();
				} catch (ChoreosException e) {
					failure[0] = e;
					readAll.getResponseSynchronizer().release("handle1", null);
				}
			}
		});
		th.start();
		// Blocks until a response is released for "handle1": either the real one from execute(),
		// or null from the failure path.
		TGetSyncResponse response = (TGetSyncResponse) readAll.getResponseSynchronizer().waitOn("handle1");
		readAll.getEndPrimitive().waitOn();
		th.join();
		// Undeploying comes before the failure check, so a failed execute() still leaves the
		// system undeployed.
		platform.undeploySystem(unit);
		if (failure[0] != null)
			Assert.fail("execute() failed: " + failure[0]);
		
		DiagnosingMatcherAssert.assertThat(response, GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK, invocation.getOutputData(), "handle1"));
	}

}
