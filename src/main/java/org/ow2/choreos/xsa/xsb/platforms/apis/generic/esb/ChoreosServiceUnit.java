package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;

/**
 * A deployable unit: its system description, its GA mainscope, its callbacks and the asynchronous
 * scopes it opens, each under its handle.
 */
public class ChoreosServiceUnit<D> {

	private final D system;
	private final String gaMainscope;
	/** Callback id -> target name -> target. */
	private final Map<String, Map<String, NotificationTarget>> callbacks = new LinkedHashMap<String, Map<String, NotificationTarget>>();
	private final Map<String, TSetupGet> setupGets = new LinkedHashMap<String, TSetupGet>();
	private final Map<String, TGetAsync> getAsyncs = new LinkedHashMap<String, TGetAsync>();
	private final Map<String, TPolicy> policies = new LinkedHashMap<String, TPolicy>();

	public ChoreosServiceUnit(D system, String gaMainscope) {
		this.system = system;
		this.gaMainscope = gaMainscope;
	}

	public void addNotificationTarget(String callbackId, String name, TScope scope, int lease) {
		if (!callbacks.containsKey(callbackId))
			callbacks.put(callbackId, new LinkedHashMap<String, NotificationTarget>());
		callbacks.get(callbackId).put(name, new NotificationTarget(scope, lease));
	}

	/** The scope opened by setupGet and subscribed by getAsync, notified by the policy. */
	public void addAsynchronousScope(TSetupGet setupGet, TGetAsync getAsync, TPolicy policy) {
		setupGets.put(setupGet.getHandle(), setupGet);
		getAsyncs.put(setupGet.getHandle(), getAsync);
		policies.put(setupGet.getHandle(), policy);
	}

	public D getSystem() {
		return system;
	}

	public String getGaMainscope() {
		return gaMainscope;
	}

	public Map<String, Map<String, NotificationTarget>> getCallbacks() {
		return callbacks;
	}

	/** Handle -> the setupGet that opens it. */
	public Map<String, TSetupGet> getSetupGets() {
		return setupGets;
	}

	public Map<String, TGetAsync> getGetAsyncs() {
		return getAsyncs;
	}

	public Map<String, TPolicy> getPolicies() {
		return policies;
	}
}
