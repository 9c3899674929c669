package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import esb.Bus;
import tuplespace.TupleSpace;
import tuplespace.TupleSpaceServer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.ConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/** A platform from the system factory, over emptied stand-ins, and its connection managers as the middleware drives them. */
public class PlatformMocker {

	private final TSPlatform platform;
	private final EsbCommMocker esbCommMocker;
	private final ConnectionManagerMocker connectionManagerMocker;
	private final SynchronousConnectionManagerMocker synchronousConnectionManagerMocker;
	private final AsynchronousConnectionManagerMocker asynchronousConnectionManagerMocker;

	/** Each flag: whether that connection manager's mocker is built. */
	public PlatformMocker(boolean synchronous, boolean asynchronous, boolean connections) throws ChoreosException {
		TupleSpaceServer.clear();
		Bus.clear();
		platform = new TSSystemFactory().createPlatform();
		esbCommMocker = new EsbCommMocker(new InterpreterMocker<Object>(platform.getInterpreter(),
				new PrimitiveFactoryMocker(platform.getInterpreter().getFactory())));
		synchronousConnectionManagerMocker = synchronous ? new SynchronousConnectionManagerMocker() : null;
		asynchronousConnectionManagerMocker = asynchronous ? new AsynchronousConnectionManagerMocker() : null;
		connectionManagerMocker = connections ? new ConnectionManagerMocker() : null;
	}

	/** The unit's tuple space exists on the server. */
	public void setUnit(UnitMocker unit) {
		TupleSpaceServer.create(unit.getSystem().getId().getId());
	}

	/** The invocation's output is in that system's space, on the template the unit declares for it. */
	public void setSynchronousScope(UnitMocker unit, InvocationMocker invocation, String systemId) {
		CachedTSDLDefinition<?> system = unit.getSystem();
		TScopeID scope = invocation.getTarget().getScopeId();
		CachedTemplate template = scope == null ? system.getTemplate(invocation.getTarget().getSubscopeId())
				: system.getTemplate(scope, invocation.getTarget().getSubscopeId());
		write(invocation, systemId, ConnectionManager.name(scope), ConnectionManager.name(template.getId()));
	}

	/** The invocation's output is on the address of the unit's asynchronous scope of that handle. */
	public void setAsynchronousScope(UnitMocker unit, String handle, InvocationMocker invocation) {
		TScope scope = unit.getUnit().getSetupGets().get(handle).getScope();
		write(invocation, scope.getMainscope(), scope.getSubscope(), scope.getSubsubscope());
	}

	private static void write(InvocationMocker invocation, String system, String scope, String template) {
		TupleSpace space = TupleSpaceServer.lookup(system);
		for (String tuple : invocation.getOutputData().getTuples())
			space.out(scope, template, tuple, -1);
	}

	public TSPlatform getPlatform() {
		return platform;
	}

	public EsbCommMocker getEsbCommMocker() {
		return esbCommMocker;
	}

	public ConnectionManagerMocker getConnectionManagerMocker() {
		return connectionManagerMocker;
	}

	public SynchronousConnectionManagerMocker getSynchronousConnectionManagerMocker() {
		return synchronousConnectionManagerMocker;
	}

	public AsynchronousConnectionManagerMocker getAsynchronousConnectionManagerMocker() {
		return asynchronousConnectionManagerMocker;
	}

	public class ConnectionManagerMocker {
		/** Connects the system now. */
		public void mockConnectionManager(CachedTSDLDefinition<?> system) throws ChoreosException {
			platform.getConnectionManager().connect(system.getId());
		}
	}

	public class SynchronousConnectionManagerMocker {
		/** Connects the system and opens its resources for that thread and resources handle now. */
		public void mockSynchronousConnectionManager(CachedTSDLDefinition<?> system, String handleThread, String handleResources)
				throws ChoreosException {
			platform.getConnectionManager().connect(system.getId());
			platform.getSynchronousConnectionManager().open(handleThread, handleResources);
		}
	}

	public class AsynchronousConnectionManagerMocker {
		/** Delivers the notification as the middleware does. */
		public void processNotification(String handle, Exchange<?> notification) throws ChoreosException {
			platform.getAsynchronousConnectionManager().processNotification(handle, notification);
		}
	}
}
