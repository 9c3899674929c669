/*
 * Runs tuple-space primitives on one new thread per execute call, and deploys or undeploys a
 * unit's system by feeding GA messages to the interpreter and waiting on their ends. join wires in
 * the interpreter, bus manager and connection manager, and must run before deploySystem or
 * undeploySystem, since until then those fields are null. After each run, execute hands the batch
 * back to the factory. A CREATE batch is the exception: it stays in created under its handle until
 * an END batch for that handle releases it. The handled-systems map is shared with the
 * interpreter, which fills it on setup-get and empties it on end-get.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.AsynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.ConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousConnectionManager;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;

/** Deploys tuple-space systems and runs their primitives on worker threads. Built by TSSystemFactory. */
public class TSPlatform {

	private static final Logger logger = Logger.getLogger(TSPlatform.class.getName());

	/** Handle of an open get session -> its system. */
	private final Map<String, CachedTSDLDefinition<?>> handledSystems = new ConcurrentHashMap<String, CachedTSDLDefinition<?>>();
	/** Handle -> the primitives run with CREATE under it. */
	private final Map<String, MiddlewarePrimitive[]> created = new ConcurrentHashMap<String, MiddlewarePrimitive[]>();
	private TSPrimitiveInterpreter interpreter;
	private ESBCommManager esbCommManager;
	private ConnectionManager connectionManager;
	private SynchronousConnectionManager synchronousConnectionManager;
	private AsynchronousConnectionManager asynchronousConnectionManager;

	void join(TSPrimitiveInterpreter interpreter, ESBCommManager esbCommManager, ConnectionManager connectionManager) {
		this.interpreter = interpreter;
		this.esbCommManager = esbCommManager;
		this.connectionManager = connectionManager;
		synchronousConnectionManager = new SynchronousConnectionManager(connectionManager);
		asynchronousConnectionManager = new AsynchronousConnectionManager(connectionManager);
	}

	/**
	 * Connects the system, has the interpreter handle it and the unit's callbacks, and opens the
	 * unit's asynchronous scopes; returns once their registers have run.
	 */
	public void deploySystem(ChoreosServiceUnit<? extends CachedTSDLDefinition<?>> unit) throws ChoreosException, InterruptedException {
		// Order matters here. The definition must be added before the callbacks, whose bus manager
		// is looked up by system id. Each handle's policy must be set before its get-async, which
		// throws UnknownIdException when no policy is set.
		connectionManager.connect(unit.getSystem().getId());
		interpreter.addDefinition(unit.getSystem(), esbCommManager);
		interpreter.addCallbacks(unit);
		for (String handle : unit.getSetupGets().keySet()) {
			interpreter.addNotificationPolicy(handle, unit.getPolicies().get(handle));
			// The setup-get must finish first, since the get-async looks up its template under the
			// same handle. Both use "deploy_" plus the handle as exchange id.
			interpreter.interpret(unit.getSetupGets().get(handle), "deploy_" + handle).getEndInterpret().waitOn();
			interpreter.interpret(unit.getGetAsyncs().get(handle), "deploy_" + handle).getEndInterpret().waitOn();
		}
	}

	/** Closes the unit's asynchronous scopes, once their unregisters have run, and drops the system. */
	public void undeploySystem(ChoreosServiceUnit<? extends CachedTSDLDefinition<?>> unit) throws ChoreosException, InterruptedException {
		for (String handle : unit.getSetupGets().keySet()) {
			// Waits on the unregister, so the registers kept under the handle are released before
			// TEndGet, which runs at once, drops the session.
			interpreter.interpret(new TEndGetAsync(handle), "undeploy_" + handle).getEndInterpret().waitOn();
			interpreter.interpret(new TEndGet(handle), "undeploy_" + handle);
		}
		interpreter.removeDefinition(unit.getSystem());
		connectionManager.disconnect(unit.getSystem().getId());
	}

	/** Runs the primitives in order on a new worker; the future answers the first response they have. */
	@SuppressWarnings("unchecked")
	public <T> GAFuture<T> execute(final MiddlewarePrimitive[] primitives, final PrimitiveFactory factory,
			final ThreadScheduling scheduling, final String handle) {
		// The future's response is the first non-null response synchronizer in array order. If
		// there is no such primitive, or the array is empty, it is null.
		ValuedSynchronizer<?> response = null;
		for (MiddlewarePrimitive primitive : primitives)
			if (response == null)
				response = primitive.getResponseSynchronizer();
		final Synchronizer end = new Synchronizer();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The primitives run in order. The first exception stops the rest and is
					// logged, and the batch is still stored or released below.
					for (MiddlewarePrimitive primitive : primitives)
						primitive.execute();
				} catch (ChoreosException | RuntimeException e) {
					logger.log(Level.WARNING, "A primitive failed", e);
				} finally {
					// Example: a register run with CREATE under handle h is kept in created
					// instead of being released. SINGLE batches are released as soon as they
					// finish.
					if (scheduling == ThreadScheduling.CREATE)
						created.put(handle, primitives);
					else {
						release(factory, primitives);
						// A later unregister run with END under h releases itself first, then the
						// register stored under h, removing it from created.
						if (scheduling == ThreadScheduling.END && created.containsKey(handle))
							release(factory, created.remove(handle));
					}
					// The end is released last, so a caller that waits on it finds the batch
					// already handed back or stored.
					end.release();
				}
			}
		});
		worker.start();
		// The worker is started before the future is built, so a short batch can end before the
		// caller holds the future.
		return new GAFuture<T>(end, (ValuedSynchronizer<T>) response, worker);
	}

	public <T> GAFuture<T> execute(MiddlewarePrimitive primitive, PrimitiveFactory factory, ThreadScheduling scheduling,
			String handle) {
		return execute(new MiddlewarePrimitive[] { primitive }, factory, scheduling, handle);
	}

	private static void release(PrimitiveFactory factory, MiddlewarePrimitive[] primitives) {
		for (MiddlewarePrimitive primitive : primitives)
			factory.release(primitive);
	}

	public Map<String, CachedTSDLDefinition<?>> getHandledSystems() {
		return handledSystems;
	}

	public ESBCommManager getESBCommManager() {
		return esbCommManager;
	}

	public TSPrimitiveInterpreter getInterpreter() {
		return interpreter;
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public SynchronousConnectionManager getSynchronousConnectionManager() {
		return synchronousConnectionManager;
	}

	public AsynchronousConnectionManager getAsynchronousConnectionManager() {
		return asynchronousConnectionManager;
	}
}
