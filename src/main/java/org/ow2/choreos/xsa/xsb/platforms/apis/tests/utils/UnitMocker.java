package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test.TSDLDefinitionMocker;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

/** A unit of a described system, whose GA mainscope is the system id. */
public class UnitMocker {

	@SuppressWarnings("rawtypes")
	private final TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker;
	private final ChoreosServiceUnit<CachedTSDLDefinition<?>> unit;

	@SuppressWarnings("rawtypes")
	public UnitMocker(String systemId) {
		definitionMocker = new TSDLDefinitionMocker<CachedTSDLDefinition>(CachedTSDLDefinition.class, systemId);
		unit = new ChoreosServiceUnit<CachedTSDLDefinition<?>>(definitionMocker.getDefinition(), systemId);
	}

	/** The invocation's template, where outs and synchronous gets are allowed. */
	public CachedTemplate addSynchronousScope(InvocationMocker invocation) {
		return definitionMocker.addScope(invocation, true, true, true, false);
	}

	/**
	 * The invocation's template, where asynchronous gets are allowed, opened by the unit under the
	 * handle for the invocation's callback, which the unit declares.
	 */
	public CachedTemplate addAsynchronousScope(InvocationMocker invocation, TPolicy policy, String handle) {
		invocation.declareCallback(unit);
		unit.addAsynchronousScope(GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK, invocation.getTarget(), handle),
				GAMessageHelper.createGetAsync(TCoupling.VERY_WEAK, invocation, handle), policy);
		return definitionMocker.addScope(invocation, false, true, false, true);
	}

	public ChoreosServiceUnit<CachedTSDLDefinition<?>> getUnit() {
		return unit;
	}

	public CachedTSDLDefinition<?> getSystem() {
		return unit.getSystem();
	}

	@SuppressWarnings("rawtypes")
	public TSDLDefinitionMocker<CachedTSDLDefinition> getDefinitionMocker() {
		return definitionMocker;
	}
}
