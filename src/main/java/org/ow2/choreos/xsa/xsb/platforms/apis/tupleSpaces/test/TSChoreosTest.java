/*
 * Base for tuple-space tests. Each helper makes count mocks of one primitive class that run their
 * real methods, passes HyperPowerMockito the synchronizer types of their fields, and registers
 * them with the factory mocker. Out is given only Synchronizer, as it builds no response
 * synchronizer, while the gets also get ValuedSynchronizer, the type their constructor uses.
 * PowerMock prepares the primitive classes and InterpreterMocker, and leaves jdk.internal.reflect
 * classes to the system class loader.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;

import org.junit.runner.RunWith;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ChoreosTest;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InterpreterMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveFactoryMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * The tuple-space tests: primitives mocked with their real methods, given to a factory mocker
 * so that the factory hands them out first.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ Out.class, Read.class, ReadAll.class, Take.class, TakeAll.class, InterpreterMocker.class })
@PowerMockIgnore("jdk.internal.reflect.*")
public abstract class TSChoreosTest extends ChoreosTest {

	protected static Out[] mockOut(PrimitiveFactoryMocker mocker, int count) throws Exception {
		// Out takes no invocation, so its mocks keep their real toString.
		return mock(mocker, new Out[count], null, Synchronizer.class);
	}

	protected static Read[] mockRead(PrimitiveFactoryMocker mocker, int count, InvocationMocker invocation) throws Exception {
		return mock(mocker, new Read[count], invocation, Synchronizer.class, ValuedSynchronizer.class);
	}

	protected static ReadAll[] mockReadAll(PrimitiveFactoryMocker mocker, int count, InvocationMocker invocation) throws Exception {
		return mock(mocker, new ReadAll[count], invocation, Synchronizer.class, ValuedSynchronizer.class);
	}

	protected static Take[] mockTake(PrimitiveFactoryMocker mocker, int count, InvocationMocker invocation) throws Exception {
		return mock(mocker, new Take[count], invocation, Synchronizer.class, ValuedSynchronizer.class);
	}

	protected static TakeAll[] mockTakeAll(PrimitiveFactoryMocker mocker, int count, InvocationMocker invocation) throws Exception {
		return mock(mocker, new TakeAll[count], invocation, Synchronizer.class, ValuedSynchronizer.class);
	}

	/** Gets are named after the address of the invocation they get for, in mismatch descriptions. */
	@SuppressWarnings("unchecked")
	private static <T extends MiddlewarePrimitive> T[] mock(PrimitiveFactoryMocker mocker, T[] mocks, InvocationMocker invocation,
			Class<?>... fieldTypes) throws Exception {
		// The class comes from the array itself: new Read[2] gives Read.class and two mocks.
		Class<T> type = (Class<T>) mocks.getClass().getComponentType();
		for (int i = 0; i < mocks.length; i++) {
			mocks[i] = HyperPowerMockito.mock(type, CALLS_REAL_METHODS, fieldTypes);
			// With an invocation, toString gives a name such as Read for m/scope1/template1, for
			// main scope m, scope scope1 and template template1.
			if (invocation != null)
				doReturn(type.getSimpleName() + " for " + invocation.getTarget().getScope().getMainscope() + "/"
						+ invocation.getTarget().getScopeId() + "/" + invocation.getTarget().getSubscopeId()).when(mocks[i]).toString();
		}
		// The result of registering, not the local array, is returned.
		return mocker.register(mocks);
	}
}
