/*
 * Runs a Read primitive from start to end against a mocked tuple-space platform and checks the
 * synchronous response it delivers. Setup builds a platform mocker and takes the primitive factory
 * mocker from inside it, so the factory under test is the one reached through the platform's ESB
 * communication and interpreter mockers. The test deploys a system under a handle, starts
 * Read.execute() on a worker thread, and waits on the read's response synchronizer and end signal
 * before undeploying and checking the response.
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
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

public class TestTSRead extends TSChoreosTest {

    /**
     * Supplies the platform and, through its ESB communication and interpreter mockers, the
     * primitive factory mocker used below.
     */
    protected PlatformMocker platformMocker;
    protected PrimitiveFactoryMocker primitiveFactoryMocker;
    protected UnitMocker unitMocker;

    /**
     * Shared ids used to build the unit, the invocation and the target scope.
     */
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
        // The logger is built in the per-test setup here rather than once per class.
        buildLogger(TestTSRead.class, TSSystemFactory.class);

        SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
        platformMocker = buildPlatformMocker(true, false, true);

        // Taken from the platform mocker so that the stubs land on the factory the platform uses,
        // not on a separate one.
        primitiveFactoryMocker = platformMocker.getEsbCommMocker().getInterpreterMocker().getPrimitiveFactoryMocker();

        unitMocker = buildUnitMocker(stringTuplespaceId);
    }

    @Test
    public void testRead() throws Exception {

        InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
        invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
        invocation.setExchangeId(exchangeId);
        invocation.setOutput("tuple1");

        // addScope returns the template it registers; the scope is then found through the
        // definition using the target's scope id.
        CachedTemplate template = unitMocker.getDefinitionMocker().addScope(invocation, false, true, true, false);
        CachedTSDLDefinition def = unitMocker.getDefinitionMocker().getDefinition();
        CachedScope scope = def.getScope(invocation.getTarget().getScopeId());

        this.platformMocker.setUnit(unitMocker);

        ChoreosServiceUnit unit = unitMocker.getUnit();
        // The scope is set up as synchronous for "tuplespace1", which suits a read that waits on
        // its response.
        platformMocker.setSynchronousScope(unitMocker, invocation, stringTuplespaceId);
        platformMocker.getConnectionManagerMocker().mockConnectionManager(def);

        // Mock factory
        mockRead(primitiveFactoryMocker, 1, invocation);
        primitiveFactoryMocker.mockFactory();
        // mockFactory() builds the factory; getFactory() returns it, and it is cast to the
        // tuple-space type so createRead is available.
        TSPrimitiveFactory tsFactory = (TSPrimitiveFactory) primitiveFactoryMocker.getFactory();
        tsFactory.init();

        ChoreosTest.logger.info("Start the read test");
        TSPlatform platform = platformMocker.getPlatform();

        // Add the system to the platform
        platform.deploySystem(unit);
        // The handle stored here has to match the one set on the Read and the one used by waitOn
        // and release.
        platform.getHandledSystems().put("handle1", def);

        // Create the Read primitive
        final Read read = tsFactory.createRead(exchangeId, def, scope, template, -1);
        read.setHandle("handle1");

        // execute() runs on its own thread because this thread blocks on the response synchronizer
        // until the Read delivers.
        // A failure of execute() ends the wait on the response and fails the test on this thread.
        final ChoreosException[] failure = new ChoreosException[1];
        // The exception is written into a one-element array because the anonymous Runnable can
        // only capture effectively final locals.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    read.execute();
                } catch (ChoreosException e) {
                    failure[0] = e;
                    read.getResponseSynchronizer().release("handle1", null);
                }
            }
        });
        th.start();

        // Wait for the response and the end of the primitive
        TGetSyncResponse response = (TGetSyncResponse) read.getResponseSynchronizer().waitOn("handle1");
        read.getEndPrimitive().waitOn();
        // join() makes sure the worker has finished and that any exception it stored in failure[0]
        // is visible on this thread.
        th.join();

        // Remove the system from the platform
        platform.undeploySystem(unit);
        // The failure is checked only after undeploy, so the system is removed even when execute()
        // failed.
        if (failure[0] != null)
            Assert.fail("execute() failed: " + failure[0]);

        // Assert data...
        DiagnosingMatcherAssert.assertThat(response, GAMessageHelper.getSyncResponseMatcher(TCoupling.VERY_WEAK, invocation.getOutputData(), "handle1"));

    }
}
