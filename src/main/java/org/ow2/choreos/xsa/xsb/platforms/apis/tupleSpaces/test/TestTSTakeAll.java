/*
 * Runs a TakeAll primitive directly on a mocked tuple-space platform and checks that its
 * synchronous get response carries every output tuple. setUp rebuilds the platform and unit
 * mockers before each test. The test registers a scope and template for a mocked invocation with
 * three output tuples, mocks the connection manager and TakeAll creation, initialises the factory,
 * deploys the unit and maps "handle1" to the definition. The TakeAll executes on a worker thread
 * while the test thread waits for its response and end primitive, then joins the worker, undeploys
 * and matches the response against the output data.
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
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

public class TestTSTakeAll extends TSChoreosTest {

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

        buildLogger(TestTSTakeAll.class, TSSystemFactory.class);
        // A spy around a real message factory keeps real message building while allowing calls to
        // be checked; the static field is reassigned in each setUp.
        SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
        platformMocker = buildPlatformMocker(true, false, true);
        // This primitive factory mocker belongs to the platform mocker's interpreter mocker, so
        // mocks set on it act on the same platform.
        primitiveFactoryMocker = platformMocker.getEsbCommMocker()
                .getInterpreterMocker().getPrimitiveFactoryMocker();

        unitMocker = this.buildUnitMocker(stringTuplespaceId);
    }

    @Test
    public void testTakeAll() throws Exception {

        InvocationMocker invocation = unitMocker.getDefinitionMocker()
                .generateInvocationMocker();
        // The scope and template ids go on the target first, because def.getScope below reads the
        // scope id from it.
        invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
        invocation.setExchangeId(exchangeId);
        // Three tuples make this a multi-tuple case; the final matcher expects exactly
        // invocation.getOutputData().
        invocation.setOutput(new String[] { "tuple1", "tuple2", "tuple3" });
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
        // TakeAll creation is mocked before mockFactory, and the factory is only retrieved and
        // initialised afterwards.
        mockTakeAll(primitiveFactoryMocker, 1, invocation);
        primitiveFactoryMocker.mockFactory();
        TSPrimitiveFactory tsFactory = (TSPrimitiveFactory) primitiveFactoryMocker
                .getFactory();
        tsFactory.init();

        logger.info("Start the readAll test");
        TSPlatform platform = platformMocker.getPlatform();
        platform.deploySystem(unit);

        // The same "handle1" key is used for the TakeAll handle and for waitOn and release on the
        // response synchronizer.
        platform.getHandledSystems().put("handle1", def);
        final TakeAll takeAll = tsFactory.createTakeAll(exchangeId, def,
                scope, template, -1);
        takeAll.setHandle("handle1");
        // Executes on a worker thread because this thread blocks waiting for the response.
        // A failure of execute() ends the wait on the response and fails the test on this thread.
        final ChoreosException[] failure = new ChoreosException[1];
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    takeAll.execute();
                } catch (ChoreosException e) {
                    failure[0] = e;
                    // A null release wakes the waiting test thread when execute() fails instead of
                    // leaving it blocked.
                    takeAll.getResponseSynchronizer().release("handle1", null);
                }
            }
        });
        th.start();

        TGetSyncResponse response = (TGetSyncResponse) takeAll
                .getResponseSynchronizer().waitOn("handle1");
        takeAll.getEndPrimitive().waitOn();
        // The join happens before failure[0] is read, so the worker's write is visible here.
        th.join();
        // Undeploy runs ahead of the failure check, so the unit is removed even when execute()
        // failed.
        platform.undeploySystem(unit);
        if (failure[0] != null)
            Assert.fail("execute() failed: " + failure[0]);
        // The response is matched on very weak coupling, all three output tuples and "handle1".
        DiagnosingMatcherAssert.assertThat(
                response,
                GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK,
                        invocation.getOutputData(), "handle1"));
    }

}
