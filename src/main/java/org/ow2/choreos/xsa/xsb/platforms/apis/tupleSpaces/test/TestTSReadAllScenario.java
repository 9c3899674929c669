/*
 * Runs a read-all exchange end to end through the tuple-space primitive interpreter, against a
 * mocked platform and unit. Three GA messages are interpreted in order on distinct exchange ids,
 * all tied together by "handle1": a SetupGet for the invocation target, a GetSync with the
 * COPY_ALL policy, and an EndGet. The test waits on each future's response synchronizer under that
 * handle and joins the thread that owns the GetSync future. It then undeploys and checks that the
 * GetSync response carries the three mocked tuples with very weak coupling.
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

public class TestTSReadAllScenario extends TSChoreosTest {
	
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
		buildLogger(TestTSReadAllScenario.class, TSSystemFactory.class);
		// The static GA message factory is replaced by a fresh spy on every setUp, so no spy state
		// carries over between tests.
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		
		platformMocker = buildPlatformMocker(true, false, true);
		
		// The interpreter mocker comes from the same platform mocker that deploys the unit below,
		// so its factory mocker and interpreter are tied to that platform.
		interpreterMocker = platformMocker.getEsbCommMocker().getInterpreterMocker();
		unitMocker = buildUnitMocker(stringTuplespaceId);
	}
	
	@Test
	public void testReadAll() throws Exception {
		InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		invocation.setOutput(new String[]{"tuple1", "tuple2", "tuple3"});
		invocation.setExchangeId(exchangeId);
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		PrimitiveFactoryMocker factoryMocker = interpreterMocker.getPrimitiveFactoryMocker();
		// Registers one ReadAll expectation, built from this invocation, on the interpreter's
		// factory mocker before the unit is set on the platform.
		mockReadAll(factoryMocker, 1, invocation);
		platformMocker.setUnit(unitMocker);
		CachedTemplate template = unitMocker.getDefinitionMocker().addScope(invocation, false, true, true, false);
		// The template is a Mockito mock, whose boolean methods return false unless stubbed; here
		// contains(READ) is made to return true.
		Mockito.when(template.getTemplate().getSemantic().contains(TTemplateSemantic.READ)).thenReturn(true);
		platformMocker.setSynchronousScope(unitMocker, invocation, "tuplespace1");
		ChoreosServiceUnit unit = unitMocker.getUnit();
		platformMocker.getPlatform().deploySystem(unit);
		// The SetupGet targets the invocation's target and opens "handle1", the key every later
		// wait and message in this test uses.
		TSetupGet setupGet = GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK, invocation.getTarget(), "handle1");
		GAFuture futur = interpreterMocker.getInterpreter().interpret(setupGet, "exchange1");
		TSetupGetResponse response = (TSetupGetResponse) futur.getResponseSync().waitOn("handle1");
		// Reuses "handle1" from the SetupGet so the GetSync applies to that setup; the policy here
		// is COPY_ALL, where the single-read scenario uses COPY.
		TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK, TPolicy.COPY_ALL,
				"handle1", -1);
		GAFuture<TGetSyncResponse> futur2 = interpreterMocker.getInterpreter().interpret(getSync, "exchange2");
		TGetSyncResponse response1 = futur2.getResponseSync().waitOn("handle1");
		TEndGet endGet = GAMessageHelper.createEndGet("handle1");
		// The EndGet goes out on a third exchange id and its future is not kept; instead, the
		// GetSync future's owner thread is joined so that thread finishes before undeploying.
		interpreterMocker.getInterpreter().interpret(endGet, "exchange3");
		futur2.getOwnerThread().join();
		platformMocker.getPlatform().undeploySystem(unit);
		
		// Passes only if the GetSync response matches very weak coupling, the three mocked tuples
		// and "handle1".
		DiagnosingMatcherAssert.assertThat(response1, GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK, invocation.getOutputData(), "handle1"));
	}

}
