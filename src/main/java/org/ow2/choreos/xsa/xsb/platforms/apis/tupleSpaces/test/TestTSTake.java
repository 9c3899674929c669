/*
 * Runs a Take primitive directly on a mocked tuple-space platform and checks the synchronous get
 * response it sends back. setUp builds a fresh platform mocker and unit mocker before each test.
 * The test then registers a scope and template for one mocked invocation whose output is a single
 * tuple, mocks the connection manager and Take creation, initialises the factory, deploys the unit
 * and maps "handle1" to the definition. The Take runs on a worker thread while the test thread
 * waits on its response synchronizer, then on its end primitive, before it undeploys and compares
 * the response with the invocation's output data.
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
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

public class TestTSTake extends TSChoreosTest {

    protected PlatformMocker platformMocker;
    protected PrimitiveFactoryMocker primitiveFactoryMocker;
    protected UnitMocker unitMocker;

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

        buildLogger(TestTSTake.class, TSSystemFactory.class);
        // The static message factory is replaced by a Mockito spy over a real instance, so real
        // messages are still built while calls stay observable; because the field is static, setUp
        // resets it before every test.
        SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
        platformMocker = buildPlatformMocker(true, false, true);
        // The primitive factory mocker is the one held by this platform's interpreter mocker, so
        // the mocking done on it later applies to the same platform.
        primitiveFactoryMocker = platformMocker.getEsbCommMocker()
                .getInterpreterMocker().getPrimitiveFactoryMocker();

        unitMocker = this.buildUnitMocker(stringTuplespaceId);
    }

    @Test
    public void testTake() throws Exception {
        InvocationMocker invocation = unitMocker.getDefinitionMocker()
                .generateInvocationMocker();
        // def.getScope below looks the scope up by the target's scope id, so the ids must be set
        // on the target before that lookup.
        invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
        invocation.setExchangeId(exchangeId);
        // A single tuple is the expected result: the final assertion compares the response with
        // invocation.getOutputData().
        invocation.setOutput(new String[] { "tuple1" });
        CachedTemplate template = unitMocker
                .getDefinitionMocker()
                .addScope(invocation, false, true, true, false);
        CachedTSDLDefinition def = unitMocker
                .getDefinitionMocker().getDefinition();
        CachedScope scope = def.getScope(invocation.getTarget().getScopeId());

        platformMocker.setUnit(unitMocker);
        ChoreosServiceUnit unit = unitMocker.getUnit();
        platformMocker.setSynchronousScope(unitMocker, invocation,
                stringTuplespaceId);
        platformMocker.getConnectionManagerMocker().mockConnectionManager(def);
        // mockTake is called before mockFactory, and the factory is fetched and initialised only
        // after mockFactory has run.
        mockTake(primitiveFactoryMocker, 1, invocation);
        primitiveFactoryMocker.mockFactory();
        TSPrimitiveFactory tsFactory = (TSPrimitiveFactory) primitiveFactoryMocker
                .getFactory();
        tsFactory.init();

        logger.info("Start the read test");
        TSPlatform platform = platformMocker.getPlatform();
        platform.deploySystem(unit);

        // The key "handle1" must match the handle set on the Take and the key used with waitOn and
        // release below.
        platform.getHandledSystems().put("handle1", def);
        final Take take = tsFactory.createTake(exchangeId, def, scope,
                template, -1);
        take.setHandle("handle1");
        // execute() runs on its own thread because this thread blocks on the response synchronizer
        // until the Take answers.
        // A failure of execute() ends the wait on the response and fails the test on this thread.
        final ChoreosException[] failure = new ChoreosException[1];
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    take.execute();
                } catch (ChoreosException e) {
                    failure[0] = e;
                    // Releasing with null ends the test thread's wait, so a failed execute()
                    // cannot leave it blocked forever.
                    take.getResponseSynchronizer().release("handle1", null);
                }
            }
        });
        th.start();

        TGetSyncResponse response = (TGetSyncResponse) take.getResponseSynchronizer().waitOn(
                "handle1");
        take.getEndPrimitive().waitOn();
        // Joining the worker before failure[0] is read makes its write visible to this thread.
        th.join();
        // The unit is undeployed before the failure check, so a recorded execute() failure still
        // leaves the platform undeployed.
        platform.undeploySystem(unit);
        if (failure[0] != null)
            Assert.fail("execute() failed: " + failure[0]);
        // The response must match the very weak coupling, the invocation's output data and
        // "handle1".
        DiagnosingMatcherAssert.assertThat(
                response,
                GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK,
                        invocation.getOutputData(), "handle1"));
    }

}
