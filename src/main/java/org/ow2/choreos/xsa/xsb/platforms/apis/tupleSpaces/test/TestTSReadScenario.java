/*
 * Runs a single read exchange end to end through the tuple-space primitive interpreter, against a
 * mocked platform and unit. A SetupGet, a GetSync with the COPY policy, and an EndGet are
 * interpreted in that order on three exchange ids, all tied together by "handle1". The test waits
 * for the setup and get responses under that handle, joins the GetSync future's owner thread, and
 * undeploys. It then checks that the GetSync response carries the one mocked tuple with very weak
 * coupling.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import org.hamcrest.DiagnosingMatcherAssert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InterpreterMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveFactoryMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTemplateSemantic;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

public class TestTSReadScenario extends TSChoreosTest {
	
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
		buildLogger(TestTSReadScenario.class, TSSystemFactory.class);
		// The static GA message factory is replaced by a new spy on each setUp, shared by all code
		// in the JVM until the next test resets it.
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		platformMocker = buildPlatformMocker(true, false, true);
		
		interpreterMocker = platformMocker.getEsbCommMocker().getInterpreterMocker();
		unitMocker = buildUnitMocker(stringTuplespaceId);
	}
	
	@Test
	public void testRead() throws Exception {
		InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		// One tuple forms the mocked result; the assertion at the end compares the response with
		// this output data.
		invocation.setOutput(new String[]{"tuple1"});
		invocation.setExchangeId(exchangeId);
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		PrimitiveFactoryMocker factoryMocker = interpreterMocker.getPrimitiveFactoryMocker();
		// Registers one Read expectation, built from this invocation, on the factory mocker
		// reached through the interpreter mocker.
		mockRead(factoryMocker, 1, invocation);
		platformMocker.setUnit(unitMocker);
		CachedTemplate template = unitMocker.getDefinitionMocker().addScope(invocation, false, true, true, false);
		// Mockito mocks return false from boolean methods unless stubbed, so the template's
		// semantic is made to report that it contains READ.
		Mockito.when(template.getTemplate().getSemantic().contains(TTemplateSemantic.READ)).thenReturn(true);
		platformMocker.setSynchronousScope(unitMocker, invocation, "tuplespace1");
		ChoreosServiceUnit unit = unitMocker.getUnit();
		platformMocker.getPlatform().deploySystem(unit);
		// The SetupGet opens "handle1" on the invocation target; the GetSync and EndGet below
		// refer to the same handle.
		TSetupGet setupGet = GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK, invocation.getTarget(), "handle1");
		GAFuture futur = interpreterMocker.getInterpreter().interpret(setupGet, "exchange1");
		TSetupGetResponse response = (TSetupGetResponse) futur.getResponseSync().waitOn("handle1");
		// Policy COPY is used here, where the read-all scenario uses COPY_ALL with otherwise the
		// same message sequence.
		TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK, TPolicy.COPY,
				"handle1", -1);
		GAFuture<TGetSyncResponse> futur2 = interpreterMocker.getInterpreter().interpret(getSync, "exchange2");
		TGetSyncResponse response1 = futur2.getResponseSync().waitOn("handle1");
		TEndGet endGet = GAMessageHelper.createEndGet("handle1");
		// The EndGet's future is not kept; joining the GetSync future's owner thread ensures that
		// thread has finished before the system is undeployed.
		interpreterMocker.getInterpreter().interpret(endGet, "exchange3");
		futur2.getOwnerThread().join();
		platformMocker.getPlatform().undeploySystem(unit);
		
		// Passes only if the GetSync response matches very weak coupling, the single mocked tuple
		// and "handle1".
		DiagnosingMatcherAssert.assertThat(response1, GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK, invocation.getOutputData(), "handle1"));
	}

}
