/*
 * Resolves each GA message against the definitions it holds, checks that the addressed template
 * allows it, and has the factory build primitives that the platform runs. A session opens with a
 * setup-get, which records the handle's scope, template and system. Sync and async gets and the
 * end messages then find the session by handle alone. Async gets also need a callback made by
 * addCallbacks and a policy from addNotificationPolicy, so deploySystem sets both first. Each
 * check throws before platform.execute is called, so a refused message starts no thread.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.NotificationTarget;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.NotAllowedPrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TSSynchronousGetPrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTemplateSemantic;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/**
 * Turns GA messages into tuple-space primitives run by the platform. Every check is made before
 * interpret returns.
 */
public class TSPrimitiveInterpreter {

	private final TSPlatform platform;
	private final TSPrimitiveFactory factory;
	/**
	 * Keyed by system id; adding a definition under an id already held overwrites it.
	 */
	private final Map<TSystemID, CachedTSDLDefinition<?>> definitions = new HashMap<TSystemID, CachedTSDLDefinition<?>>();
	private final Map<TSystemID, ESBCommManager> esbCommManagers = new HashMap<TSystemID, ESBCommManager>();
	/** Handle of an open get session -> its scope, and its template. */
	private Map<String, CachedScope> handledScopes = new HashMap<String, CachedScope>();
	/**
	 * Filled by the setup-get and emptied by the end-get; the system of each handle is kept in the
	 * platform's map instead.
	 */
	private Map<String, CachedTemplate> handledTemplates = new HashMap<String, CachedTemplate>();
	/**
	 * Keyed by the unit's callback id, which a get-async names.
	 */
	private final Map<String, Callback<MiddlewarePrimitive>> callbacks = new HashMap<String, Callback<MiddlewarePrimitive>>();
	/**
	 * Keyed by handle; read only when a get-async is interpreted.
	 */
	private final Map<String, TPolicy> notificationPolicies = new HashMap<String, TPolicy>();

	public TSPrimitiveInterpreter(TSPlatform platform, TSPrimitiveFactory factory) {
		this.platform = platform;
		this.factory = factory;
	}

	/** Handles the system; the callbacks made for it send through that bus manager. */
	public void addDefinition(CachedTSDLDefinition<?> definition, ESBCommManager esbCommManager) {
		definitions.put(definition.getId(), definition);
		esbCommManagers.put(definition.getId(), esbCommManager);
	}

	public void removeDefinition(CachedTSDLDefinition<?> definition) {
		definitions.remove(definition.getId());
		esbCommManagers.remove(definition.getId());
	}

	/** A callback per callback of the unit: a very weak post per notification target. */
	public void addCallbacks(ChoreosServiceUnit<? extends CachedTSDLDefinition<?>> unit) {
		TSystemID systemId = unit.getSystem().getId();
		for (Map.Entry<String, Map<String, NotificationTarget>> callback : unit.getCallbacks().entrySet()) {
			List<TGAMessage> posts = new ArrayList<TGAMessage>();
			// Each target becomes a post with no data and its own lease, to the target's scope.
			// The bus manager is looked up by system id, so addDefinition must run first or the
			// callback gets null. A callback id already present is replaced.
			for (NotificationTarget target : callback.getValue().values())
				posts.add(gaMessageFactory().createPost(TCoupling.VERY_WEAK, target.getScope(), null, target.getLease()));
			callbacks.put(callback.getKey(),
					new Callback<MiddlewarePrimitive>(posts, unit.getGaMainscope(), systemId, esbCommManagers.get(systemId)));
		}
	}

	public Map<String, Callback<MiddlewarePrimitive>> getCallbacks() {
		return callbacks;
	}

	public void addNotificationPolicy(String handle, TPolicy policy) {
		notificationPolicies.put(handle, policy);
	}

	public TSPrimitiveFactory getFactory() {
		return factory;
	}

	/** One out per tuple of the post's data. */
	public GAFuture<?> interpret(TPost post, String exchangeId) throws ChoreosException {
		CachedTSDLDefinition<?> definition = system(post.getScope());
		CachedScope scope = scope(definition, post.getScope());
		CachedTemplate template = template(definition, post.getScope());
		// Example: a post to ("sys", null, "t") resolves sys, no scope, and template t outside any
		// scope. If t forbids posts, nothing runs.
		if (!template.isPost())
			throw new NotAllowedPrimitiveException("No post on the template " + template.getId());
		// SINGLE scheduling releases the outs after the run. A post with no tuples makes an empty
		// batch whose future has no response.
		return platform.execute(factory.createOut(exchangeId, definition, scope, template,
				gaMessageFactory().toTuples(post.getData()), post.getLease()), factory, ThreadScheduling.SINGLE, null);
	}

	/** Opens the session of the handle; answered at once. */
	public GAFuture<TSetupGetResponse> interpret(TSetupGet setupGet, String exchangeId) throws ChoreosException {
		CachedTSDLDefinition<?> definition = system(setupGet.getScope());
		CachedScope scope = scope(definition, setupGet.getScope());
		CachedTemplate template = template(definition, setupGet.getScope());
		if (!template.isGet())
			throw new NotAllowedPrimitiveException("No get on the template " + template.getId());
		// Opening a handle that is already open overwrites its scope, template and system.
		String handle = setupGet.getHandle();
		handledScopes.put(handle, scope);
		handledTemplates.put(handle, template);
		platform.getHandledSystems().put(handle, definition);
		// No primitive is run: the end is released at once, and the response holds the setup-get
		// response under the handle, on the calling thread.
		Synchronizer end = new Synchronizer();
		end.release();
		ValuedSynchronizer<TSetupGetResponse> response = new ValuedSynchronizer<TSetupGetResponse>();
		response.release(handle, gaMessageFactory().createSetupGetResponse(handle));
		return new GAFuture<TSetupGetResponse>(end, response, Thread.currentThread());
	}

	/** Reads (template semantic READ) or takes (TAKE) one or all tuples, as the policy says. */
	public GAFuture<TGetSyncResponse> interpret(TGetSync getSync, String exchangeId) throws ChoreosException {
		String handle = getSync.getHandle();
		CachedTemplate template = handledTemplate(handle);
		if (!template.isSync())
			throw new NotAllowedPrimitiveException("No synchronous get on the template " + template.getId());
		TPolicy policy = getSync.getPolicy();
		// Example: REMOVE_ALL is not a copy policy, so the template needs TAKE semantics, and
		// createGet then builds a TakeAll.
		boolean copy = policy == TPolicy.COPY || policy == TPolicy.COPY_ALL;
		if (!template.getTemplate().getSemantic().contains(copy ? TTemplateSemantic.READ : TTemplateSemantic.TAKE))
			throw new NotAllowedPrimitiveException(policy + " is not allowed on the template " + template.getId());
		// The system and scope come from the session recorded under the handle, not from the
		// message.
		TSSynchronousGetPrimitive get = factory.createGet(policy, exchangeId, platform.getHandledSystems().get(handle),
				handledScopes.get(handle), template, getSync.getTimeout());
		get.setHandle(handle);
		return platform.execute(get, factory, ThreadScheduling.SINGLE, null);
	}

	/** Subscribes the message's callback to the session, under the handle's notification policy. */
	public GAFuture<?> interpret(TGetAsync getAsync, String exchangeId) throws ChoreosException {
		String handle = getAsync.getHandle();
		CachedTemplate template = handledTemplate(handle);
		if (!template.isAsync())
			throw new NotAllowedPrimitiveException("No asynchronous get on the template " + template.getId());
		Callback<MiddlewarePrimitive> callback = callbacks.get(getAsync.getCallbackId());
		TPolicy policy = notificationPolicies.get(handle);
		// Both lookups are checked before the register is built, so a missing callback or policy
		// builds nothing.
		if (callback == null || policy == null)
			throw new UnknownIdException("No callback " + getAsync.getCallbackId() + " or notification policy for " + handle);
		// CREATE keeps the register in the platform under the handle, instead of releasing it,
		// until an END batch for the same handle.
		return platform.execute(factory.createRegister(exchangeId, platform.getHandledSystems().get(handle), callback,
				handledScopes.get(handle), template, handle, policy), factory, ThreadScheduling.CREATE, handle);
	}

	public GAFuture<?> interpret(TEndGetAsync endGetAsync, String exchangeId) throws ChoreosException {
		// Makes no check that the handle is open. END releases the unregister and then the
		// registers kept under the handle.
		return platform.execute(factory.createUnregister(exchangeId, endGetAsync.getHandle()), factory, ThreadScheduling.END,
				endGetAsync.getHandle());
	}

	/** Closes the session of the handle. */
	public void interpret(TEndGet endGet, String exchangeId) {
		// An unknown handle changes nothing, and no primitive is run.
		handledScopes.remove(endGet.getHandle());
		handledTemplates.remove(endGet.getHandle());
		platform.getHandledSystems().remove(endGet.getHandle());
	}

	private static GAMessageFactory gaMessageFactory() {
		// A static factory shared through SystemFactory, read again on each use.
		return SystemFactory.gaMessageFactory;
	}

	private CachedTSDLDefinition<?> system(TScope address) throws UnknownIdException {
		TSystemID id = gaMessageFactory().getSystemId(address);
		CachedTSDLDefinition<?> definition = definitions.get(id);
		// An address whose system was never added, or has been removed, throws UnknownIdException
		// here.
		if (definition == null)
			throw new UnknownIdException("Unknown system " + id);
		return definition;
	}

	/** The scope addressed, null if the address has none. */
	private CachedScope scope(CachedTSDLDefinition<?> definition, TScope address) throws UnknownIdException {
		TScopeID id = gaMessageFactory().getScopeId(address);
		// A null scope id means the template lies outside any scope. A non-null id that the
		// definition lacks throws instead of giving null.
		CachedScope scope = id == null ? null : definition.getScope(id);
		if (id != null && scope == null)
			throw new UnknownIdException("Unknown scope " + id);
		return scope;
	}

	/** The template addressed, in its scope or else outside any. */
	private CachedTemplate template(CachedTSDLDefinition<?> definition, TScope address) throws UnknownIdException {
		TScopeID scopeId = gaMessageFactory().getScopeId(address);
		TSubscopeID id = gaMessageFactory().getSubscopeId(address);
		// With no scope id, the template is looked up at the definition level; otherwise it is
		// looked up within that scope.
		CachedTemplate template = scopeId == null ? definition.getTemplate(id) : definition.getTemplate(scopeId, id);
		if (template == null)
			throw new UnknownIdException("Unknown template " + id);
		return template;
	}

	private CachedTemplate handledTemplate(String handle) throws UnknownIdException {
		CachedTemplate template = handledTemplates.get(handle);
		// A handle never set up, or already ended, throws here, before any template check.
		if (template == null)
			throw new UnknownIdException("Unknown handle " + handle);
		return template;
	}
}
