/*
 * Drives a single-tuple take through the tuple-space interpreter with generic messages and checks
 * the get response. setUp builds the platform mocker, keeps its interpreter mocker and builds a
 * unit mocker before each test. The test mocks Take creation for an invocation with one output
 * tuple, registers its scope and template, marks the template as allowing TAKE and deploys the
 * unit. It then sends a setup-get, a get-sync with the REMOVE policy and an end-get, all under
 * "handle1" with distinct exchange ids. It waits on the responses, joins the get-sync's owner
 * thread, undeploys and compares the get-sync response with the output data.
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

public class TestTSTakeScenario extends TSChoreosTest {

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

        buildLogger(TestTSTakeScenario.class, TSSystemFactory.class);
        // A Mockito spy wraps a real message factory so real messages are produced; the static
        // field is reassigned in every setUp.
        SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
        platformMocker = buildPlatformMocker(true, false, true);
        interpreterMocker = platformMocker.getEsbCommMocker()
                .getInterpreterMocker();

        unitMocker = this.buildUnitMocker(stringTuplespaceId);

    }

    @Test
    public void testTake() throws Exception {
        InvocationMocker invocation = unitMocker.getDefinitionMocker()
                .generateInvocationMocker();
        // One tuple is the expected content of the get-sync response checked at the end.
        invocation.setOutput(new String[] { "tuple1" });
        invocation.setExchangeId(exchangeId);
        // The target's scope and template ids are set before the setup-get message is built from
        // that target.
        invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
        PrimitiveFactoryMocker factoryMocker = interpreterMocker
                .getPrimitiveFactoryMocker();
        // Take creation is mocked on the interpreter's factory mocker before the unit is set and
        // deployed.
        mockTake(factoryMocker, 1, invocation);
        platformMocker.setUnit(unitMocker);
        CachedTemplate template = unitMocker
                .getDefinitionMocker()
                .addScope(invocation, false, true, true, false);
        // Stubs the template's semantic set so a check of it for TAKE returns true.
        Mockito.when(
                template.getTemplate().getSemantic()
                        .contains(TTemplateSemantic.TAKE)).thenReturn(true);
        platformMocker.setSynchronousScope(unitMocker, invocation,
                "tuplespace1");
        ChoreosServiceUnit unit = unitMocker.getUnit();

        platformMocker.getPlatform().deploySystem(unit);

        TSetupGet setupGet = GAMessageHelper.createSetupGet(
                TCoupling.VERY_WEAK, invocation.getTarget(), "handle1");
        GAFuture futur = interpreterMocker.getInterpreter().interpret(setupGet,
                "exchange1");
        // The setup response is awaited before get-sync is sent, so the get follows its setup; its
        // content is not checked.
        TSetupGetResponse response = (TSetupGetResponse) futur
                .getResponseSync().waitOn("handle1");

        // REMOVE is the single-tuple policy, unlike REMOVE_ALL in the take-all scenario.
        TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK,
                TPolicy.REMOVE, "handle1", -1);
        GAFuture<TGetSyncResponse> futur2 = interpreterMocker.getInterpreter()
                .interpret(getSync, "exchange2");
        // Blocks until the result for "handle1" is released by the get-sync processing.
        TGetSyncResponse response1 = futur2
                .getResponseSync().waitOn("handle1");

        TEndGet endGet = GAMessageHelper.createEndGet("handle1");
        // The end-get is sent only after the get-sync result has arrived, closing the get under
        // "handle1".
        interpreterMocker.getInterpreter().interpret(endGet, "exchange3");

        // Waits for the thread that handled the get-sync to finish before the unit is undeployed.
        futur2.getOwnerThread().join();

        platformMocker.getPlatform().undeploySystem(unit);

        // The response is matched on very weak coupling, the single output tuple and "handle1".
        DiagnosingMatcherAssert.assertThat(
                response1,
                GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK,
                        invocation.getOutputData(), "handle1"));
    }
}
