/*
 * Tests the tuple space Out primitive on its own: it deploys a mocked tuple space system, builds
 * an Out through the factory, executes it and checks that the private performOut step received the
 * invocation's tuple and data type and that the primitive ends in DONE. setUp rebuilds every mock
 * before each test, so no state carries over between runs.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.hamcrest.AllOf;
import org.hamcrest.DiagnosingMatcherAssert;
import org.hamcrest.beans.HasPropertyWithValue;
import org.hamcrest.core.IsEqual;
import org.hamcrest.core.IsSame;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Status;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PlatformMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveFactoryMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;
import org.powermock.api.mockito.PowerMockito;

/**
 * Check that the tuplespace system's out primitive works good.
 */
public class TestTSOut extends TSChoreosTest {

	protected PlatformMocker platformMocker;
	protected PrimitiveFactoryMocker primitiveFactoryMocker;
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
		buildLogger(TestTSOut.class, TSSystemFactory.class);
		// The GA message factory is a static field, so a fresh spy is installed before each test
		// and starts with no recorded calls.
		SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
		platformMocker = buildPlatformMocker(true, false, true);
		// The primitive factory mock is reached through the ESB communication and interpreter
		// mocks of this platform mock; the test later casts its factory to TSPrimitiveFactory.
		primitiveFactoryMocker = platformMocker.getEsbCommMocker().getInterpreterMocker().getPrimitiveFactoryMocker();
		unitMocker = buildUnitMocker(stringTuplespaceId);
	}

	@Test
	public void testOut() throws TransformerFactoryConfigurationError, Exception {
		// Preconditions
		mockOut(primitiveFactoryMocker, 1);
		// The unit is attached to the platform mock before the system is deployed below.
		platformMocker.setUnit(unitMocker);
		ChoreosServiceUnit unit = unitMocker.getUnit();
		TSPrimitiveFactory tsFactory = (TSPrimitiveFactory) primitiveFactoryMocker.getFactory();
		
		// Parameters
		InvocationMocker invocation = unitMocker.getDefinitionMocker().generateInvocationMocker();
		// The scope and template ids are set first because addSynchronousScope and the
		// definition's getScope below look them up.
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setInput("tuple1");
		invocation.setExchangeId(exchangeId);
		CachedTemplate template = unitMocker.addSynchronousScope(invocation);
		CachedTSDLDefinition def = unitMocker.getDefinitionMocker().getDefinition();
		CachedScope scope = def.getScope(invocation.getTarget().getScopeId());
		platformMocker.setSynchronousScope(unitMocker, invocation, stringTuplespaceId);
		
		// Test
		ChoreosTest.logger.info("Start the out test");
		platformMocker.getPlatform().deploySystem(unit);
		// createOut returns an array of Out; with the single input tuple "tuple1" the test uses
		// only out[0].
		Out[] out = tsFactory.createOut(exchangeId, def, scope, template, invocation.getInputdata().getDomData(), -1);
		out[0].execute();
		// Blocks until the Out's end primitive is signalled, so the verification and status check
		// below see the finished run.
		out[0].getEndPrimitive().waitOn();
		// Check result
		PowerMockito.verifyPrivate(out[0]).invoke("performOut", 
				Mockito.argThat(AllOf.allOf(
						HasPropertyWithValue.hasProperty("input", IsEqual.equalTo("tuple1")),
						HasPropertyWithValue.hasProperty("inputType", IsSame.sameInstance(invocation.getInputdata().getDataType()))
						)));
		platformMocker.getPlatform().undeploySystem(unit);
		// The DONE status is asserted after the system has been undeployed.
		DiagnosingMatcherAssert.assertThat(out[0], HasPropertyWithValue.hasProperty("status", IsEqual.equalTo(Status.DONE)));
	}
}
