/*
 * Drives a take-all retrieval through the tuple-space interpreter using generic messages instead
 * of calling the primitive directly. setUp builds the platform mocker and unit mocker and keeps
 * the interpreter mocker. The test mocks TakeAll creation for an invocation with three output
 * tuples, registers its scope and template, marks the template as allowing TAKE, deploys the unit,
 * and then sends three messages in order under "handle1": a setup-get, a get-sync with the
 * REMOVE_ALL policy, and an end-get. It waits for each response it needs, joins the get-sync's
 * owner thread, undeploys and checks the get-sync response against the output data.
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

public class TestTSTakeAllScenario extends TSChoreosTest {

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

        buildLogger(TestTSTakeAllScenario.class,
                TSSystemFactory.class);
        // The static message factory becomes a spy over a real instance, reset for each test.
        SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
        platformMocker = buildPlatformMocker(true, false, true);
        interpreterMocker = platformMocker.getEsbCommMocker()
                .getInterpreterMocker();

        unitMocker = this.buildUnitMocker(stringTuplespaceId);

    }

    @Test
    public void testTakeAll() throws Exception {
        InvocationMocker invocation = unitMocker.getDefinitionMocker()
                .generateInvocationMocker();
        // These three tuples are what the final assertion expects in the get-sync response.
        invocation.setOutput(new String[] { "tuple1", "tuple2", "tuple3" });
        invocation.setExchangeId(exchangeId);
        // Scope and template ids are set on the target that the setup-get message is later built
        // from.
        invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
        PrimitiveFactoryMocker factoryMocker = interpreterMocker
                .getPrimitiveFactoryMocker();
        // TakeAll creation is mocked on the interpreter's factory mocker before the unit is set
        // and deployed.
        mockTakeAll(factoryMocker, 1, invocation);
        platformMocker.setUnit(unitMocker);
        CachedTemplate template = unitMocker
                .getDefinitionMocker()
                .addScope(invocation, false, true, true, false);
        // Stubs the template's semantic set so any check of it for TAKE answers true.
        Mockito.when(
                template.getTemplate().getSemantic()
                        .contains(TTemplateSemantic.TAKE))
                .thenReturn(true);
        platformMocker.setSynchronousScope(unitMocker, invocation,
                "tuplespace1");
        ChoreosServiceUnit unit = unitMocker.getUnit();

        platformMocker.getPlatform().deploySystem(unit);

        TSetupGet setupGet = GAMessageHelper.createSetupGet(
                TCoupling.VERY_WEAK, invocation.getTarget(), "handle1");
        // Each message gets its own exchange id ("exchange1", "exchange2", "exchange3"), while all
        // three share "handle1".
        GAFuture futur = interpreterMocker.getInterpreter().interpret(setupGet,
                "exchange1");
        // Waiting for the setup response before sending get-sync keeps the get from starting ahead
        // of its setup; the response itself is not asserted.
        TSetupGetResponse response = (TSetupGetResponse) futur
                .getResponseSync().waitOn("handle1");

        // REMOVE_ALL is the policy that distinguishes this scenario from the single take.
        TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK,
                TPolicy.REMOVE_ALL, "handle1", -1);
        GAFuture<TGetSyncResponse> futur2 = interpreterMocker.getInterpreter()
                .interpret(getSync, "exchange2");
        // Blocks until the get-sync result for "handle1" is released.
        TGetSyncResponse response1 = futur2
                .getResponseSync().waitOn("handle1");

        // The end-get closes the get opened under "handle1" once its result has been received.
        TEndGet endGet = GAMessageHelper.createEndGet("handle1");
        interpreterMocker.getInterpreter().interpret(endGet, "exchange3");

        // Joining the get-sync's owner thread lets its work finish before the unit is undeployed.
        futur2.getOwnerThread().join();

        platformMocker.getPlatform().undeploySystem(unit);

        // The get-sync response must match the very weak coupling, the three output tuples and
        // "handle1".
        DiagnosingMatcherAssert.assertThat(
                response1,
                GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK,
                        invocation.getOutputData(), "handle1"));
    }
}
