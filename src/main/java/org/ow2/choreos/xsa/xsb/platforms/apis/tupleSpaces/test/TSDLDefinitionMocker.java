/*
 * Builds a Mockito mock of a system definition whose getId returns the given system id, and stubs
 * its scope and template lookups as scopes are added or removed. Each (scope id, template id) pair
 * gets one deep-stubbed template mock carrying the invocation's id and data type, plus a scope
 * mock. The definition routes its lookups to them, and the post, get, sync and async flags are
 * stubbed on the template.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/** A mocked description of a system, with the scopes and templates its invocations target. */
@SuppressWarnings("rawtypes")
public class TSDLDefinitionMocker<T extends CachedTSDLDefinition> {

	private final T definition;
	private final TSystemID systemId;
	/** (scope id, template id) -> template. */
	private final Map<List<Object>, CachedTemplate> templates = new HashMap<List<Object>, CachedTemplate>();

	public TSDLDefinitionMocker(Class<T> type, String systemId) {
		this.systemId = new TSystemID(systemId);
		definition = mock(type);
		when(definition.getId()).thenReturn(this.systemId);
	}

	/** An invocation of this system. */
	public InvocationMocker generateInvocationMocker() {
		return new InvocationMocker(new ScopeMocker(systemId));
	}

	/**
	 * Declares the invocation's scope and template, with the primitives they allow. Declared
	 * already, the flags given turn on and the rest stay.
	 */
	public CachedTemplate addScope(InvocationMocker invocation, boolean post, boolean get, boolean sync, boolean async) {
		ScopeMocker target = invocation.getTarget();
		// List keys compare by their elements, so a new list of the same ids finds the entry; a
		// null scope id is a valid element.
		CachedTemplate template = templates.get(Arrays.<Object> asList(target.getScopeId(), target.getSubscopeId()));
		boolean added = template == null;
		if (added) {
			// Deep stubs let tests stub chains such as getTemplate().getSemantic().contains(...)
			// on this template.
			template = mock(CachedTemplate.class, RETURNS_DEEP_STUBS);
			when(template.getId()).thenReturn(target.getSubscopeId());
			when(template.getDataType()).thenReturn(invocation.getDataType());
			templates.put(Arrays.<Object> asList(target.getScopeId(), target.getSubscopeId()), template);
			CachedScope scope = mock(CachedScope.class);
			when(scope.getId()).thenReturn(target.getScopeId());
			route(target, scope, template);
		}
		// For example, addScope(inv, false, true, true, false) followed by addScope(inv, false,
		// false, false, true) leaves isGet and isSync true, turns isAsync on, and keeps isPost
		// false.
		if (added || post)
			when(template.isPost()).thenReturn(post);
		if (added || get)
			when(template.isGet()).thenReturn(get);
		if (added || sync)
			when(template.isSync()).thenReturn(sync);
		if (added || async)
			when(template.isAsync()).thenReturn(async);
		return template;
	}

	/** The invocation's scope and template are no longer declared. */
	public void removeScope(InvocationMocker invocation) {
		templates.remove(Arrays.<Object> asList(invocation.getTarget().getScopeId(), invocation.getTarget().getSubscopeId()));
		// Lookups for the target now return null, and the next addScope makes fresh mocks.
		route(invocation.getTarget(), null, null);
	}

	@SuppressWarnings("unchecked")
	private void route(ScopeMocker target, CachedScope scope, CachedTemplate template) {
		// Without a scope id, only the single-argument getTemplate is stubbed and no scope lookup
		// is set.
		if (target.getScopeId() == null)
			when(definition.getTemplate(target.getSubscopeId())).thenReturn(template);
		else {
			when(definition.getScope(target.getScopeId())).thenReturn(scope);
			when(definition.getTemplate(target.getScopeId(), target.getSubscopeId())).thenReturn(template);
		}
	}

	public T getDefinition() {
		return definition;
	}
}
