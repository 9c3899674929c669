/*
 * Unit tests for TSPrimitiveInterpreter that feed it generic-API messages (post, setup get,
 * synchronous and asynchronous get, end get async, end get) and check what it hands to the mocked
 * TSPlatform. Each test gets fresh mockers from setUp, builds an invocation and a matching scope
 * in the unit's definition, registers that definition with the interpreter, and then calls
 * interpret with an exchange id. Success cases verify the single execute call on the platform: the
 * primitive array, the thread scheduling and the handle. Failure cases expect
 * NotAllowedPrimitiveException or UnknownIdException. Get tests share handle state by injecting
 * the interpreter's private handledScopes and handledTemplates maps and the platform's
 * handled-systems map.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import static org.mockito.Matchers.argThat;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.isNull;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import org.hamcrest.DiagnosingMatcherAssert;
import org.hamcrest.Matcher;
import org.hamcrest.collection.IsArrayContainingInOrder;
import org.hamcrest.collection.IsMapContaining;
import org.hamcrest.core.IsEqual;
import org.hamcrest.core.IsNull;
import org.hamcrest.core.IsSame;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.internal.util.reflection.Whitebox;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.GAFuture;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.PrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.ThreadScheduling;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.NotAllowedPrimitiveException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.UnknownIdException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.GAMessageHelper;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InterpreterMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.UnitMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveInterpreter;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.TTemplateSemantic;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;
import org.ow2.choreos.xsa.xsb.utils.HasAttributeWithValue;
import org.ow2.choreos.xsa.xsb.utils.mocks.HyperPowerMockito;

public class TestTSPrimitiveInterpreter extends TSChoreosTest {

	/**
	 * Builds the interpreter under test and exposes its primitive factory, callbacks and id mocks,
	 * so each test can stub them before or after creating the interpreter.
	 */
	protected InterpreterMocker<CachedTSDLDefinition<?>> interpreterMocker;
	protected TSPrimitiveInterpreter interpreter;
	/**
	 * Deep-stubbed mock whose execute calls are what most tests verify; some tests swap it for a
	 * mock that calls real methods.
	 */
	protected TSPlatform platform;
	protected UnitMocker unitMocker;

	/**
	 * Shared ids: the tuplespace id names the unit built in setUp, and the scope and template ids
	 * are given to each invocation target through mockScopeIds.
	 */
	protected String stringTuplespaceId = "tuplespace1", stringScopeId = "scope1", stringTemplateId = "template1";

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Runs the shared test configuration once for the whole class, before any setUp.
		configureChoreosTest();
	}

	@Before
	public void setUp() throws Exception {
		buildLogger(TestTSPrimitiveInterpreter.class, TSSystemFactory.class);
		// Replaces the static message factory with a spy over a real GAMessageFactory, so messages
		// are still built normally while calls can be recorded; it is reset before each test
		// because the field is static and shared.
		SystemFactory.gaMessageFactory = spy(new GAMessageFactory());

		// A new interpreter mocker per test keeps factory stubs, callbacks and handle maps from
		// leaking from one test into the next.
		interpreterMocker = buildInterpreterMocker(true);
		unitMocker = buildUnitMocker(stringTuplespaceId);

		// RETURNS_DEEP_STUBS makes chained calls such as platform.getESBCommManager() return mocks
		// instead of null, so addDefinition can receive a non-null manager without further
		// stubbing.
		platform = HyperPowerMockito.mock(TSPlatform.class, RETURNS_DEEP_STUBS);
	}

	@After
	public void tearDown() throws Exception {

	}

	/*
	 * Post
	 */

	@Test
	public void testInterpretPost() throws Exception {
		// The primitive factory is prepared for one out primitive before mockInterpreter builds
		// the interpreter, the same order used by every get-sync test with its read or take stub.
		mockOut(interpreterMocker.getPrimitiveFactoryMocker(), 1);
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		// The target is given both a scope id and a template id; the verification below checks an
		// out primitive built from this invocation.
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setInput(new String[] { "tuple1" });

		// The four flags here are the opposite of those in testInterpretNotAllowedPost, and that
		// difference alone turns the expected result from an executed out primitive into
		// NotAllowedPrimitiveException.
		unitMocker.getDefinitionMocker().addScope(invocation, true, false,
				true, false);

		// Registering the unit's system comes before the id and transformation mocks, and every
		// test that expects a primitive or a wrong-template error follows this order.
		interpreter.addDefinition(unitMocker.getSystem(),
				platform.getESBCommManager());
		interpreterMocker.mockSystemId(invocation);
		interpreterMocker.mockScopeIds(invocation);
		interpreterMocker.mockTransformation(invocation);

		TPost post = GAMessageHelper.createPost(TCoupling.VERY_WEAK,
				invocation, -1);

		interpreter.interpret(post, "exchange1");

		// arrayContaining requires the array to hold exactly one element, in this position, that
		// matches the expected out primitive.
		Matcher<MiddlewarePrimitive[]> matcher = IsArrayContainingInOrder
				.arrayContaining(TSPrimitiveMatchers.out("exchange1",
						invocation, 0, -1));

		// verify with no count means execute must have been called exactly once, with that single
		// out primitive, any factory, SINGLE scheduling and a null handle, since a post opens no
		// handle.
		verify(platform).execute(argThat(matcher), Matchers.any(PrimitiveFactory.class),
				eq(ThreadScheduling.SINGLE), isNull(String.class));
	}

	@Test(expected = NotAllowedPrimitiveException.class)
	public void testInterpretNotAllowedPost() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setInput(new String[] { "tuple1" });

		// Same setup as testInterpretPost except for the inverted scope flags; the test passes
		// only if interpret refuses the post with NotAllowedPrimitiveException.
		unitMocker.getDefinitionMocker().addScope(invocation, false, true,
				false, true);

		interpreter.addDefinition(unitMocker.getSystem(),
				platform.getESBCommManager());
		interpreterMocker.mockSystemId(invocation);
		interpreterMocker.mockScopeIds(invocation);
		interpreterMocker.mockTransformation(invocation);

		TPost post = GAMessageHelper.createPost(TCoupling.VERY_WEAK,
				invocation, -1);

		interpreter.interpret(post, "exchange1");
	}

	@Test(expected = UnknownIdException.class)
	public void testBadSystemIdPost() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setInput(new String[] { "tuple1" });

		interpreterMocker.mockSystemId(invocation);

		TPost post = GAMessageHelper.createPost(TCoupling.VERY_WEAK,
				invocation, -1);

		interpreter.interpret(post, "exchange1");
	}

	@Test(expected = UnknownIdException.class)
	public void testBadTemplateIdPost() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setInput(new String[] { "tuple1" });

		unitMocker.getDefinitionMocker().addScope(invocation, true, false,
				true, false);
		// The scope is added and then removed before the definition is registered, so the system
		// is known but the target scope is not, and UnknownIdException is expected.
		unitMocker.getDefinitionMocker().removeScope(invocation);

		interpreter.addDefinition(unitMocker.getSystem(),
				platform.getESBCommManager());
		interpreterMocker.mockSystemId(invocation);
		interpreterMocker.mockScopeIds(invocation);

		TPost post = GAMessageHelper.createPost(TCoupling.VERY_WEAK,
				invocation, 0);

		interpreter.interpret(post, "exchange1");
	}

	/*
	 * Setup Get
	 */

	@Test
	public void testInterpretSetupGet() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		// The handle given in the setup-get message is the key under which the interpreter must
		// store the scope and template and answer the response.
		String exchangeId = "exchange1", handle = "handle1";

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setOutput(new String[] { "tuple1" });

		// These flags differ from the post case, and they are the same ones the get-sync tests use
		// for their templates.
		unitMocker.getDefinitionMocker().addScope(invocation, false, true,
				true, false);

		@SuppressWarnings("unchecked")
		CachedTSDLDefinition definition = unitMocker
				.getDefinitionMocker().getDefinition();

		TScopeID scopeId = invocation.getTarget().getScopeId();
		TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();
		// The scope and template are taken from the same definition object that is registered
		// next, so the identity checks below can compare instances.
		CachedScope scope = definition.getScope(scopeId);
		CachedTemplate template = definition.getTemplate(
				scopeId, subscopeId);

		interpreter.addDefinition(unitMocker.getSystem(),
				platform.getESBCommManager());
		interpreterMocker.mockSystemId(invocation);
		interpreterMocker.mockScopeIds(invocation);

		TSetupGet setupGet = GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK,
				invocation.getTarget(), handle);

		// A setup get returns a future rather than executing a platform primitive, and the test
		// reads the response from it.
		GAFuture<TSetupGetResponse> futur = interpreter.interpret(setupGet,
				exchangeId);

		// The response is read from the future's response synchronizer under the same handle that
		// was placed in the setup-get message.
		TSetupGetResponse response = futur.getResponseSync().waitOn(handle);

		DiagnosingMatcherAssert
				.assertThat(
						response,
						GAMessageMatchers
								.setupGetResponse(GAMessageMatchers.handle(IsEqual
										.equalTo(handle))));

		// HasAttributeWithValue reads the interpreter's private handledScopes map, and
		// sameInstance requires the stored scope to be the very object held by the definition, not
		// just an equal one.
		DiagnosingMatcherAssert.assertThat(interpreter, HasAttributeWithValue
				.hasAttribute(
						"handledScopes",
						IsMapContaining.hasEntry(IsEqual.equalTo(handle),
								IsSame.sameInstance(scope))));
		// The template is checked the same way, so after a setup get both maps hold an entry under
		// the handle.
		DiagnosingMatcherAssert.assertThat(interpreter, HasAttributeWithValue
				.hasAttribute(
						"handledTemplates",
						IsMapContaining.hasEntry(IsEqual.equalTo(handle),
								IsSame.sameInstance(template))));
	}

	@Test(expected = UnknownIdException.class)
	public void testInterpretSetupGetBadSystemId() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		String exchangeId = "exchange1", handle = "handle1";

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);

		// Unlike the synchronous setup, this target carries a callback name and a one-way
		// notification with its own scope path.
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker("main", "subscope1",
				"subsubscope1");
		invocation.addOneWayNotification(notificationTarget, "target1", -1);

		// The asynchronous scope is added to the unit only, and addDefinition is never called, so
		// the interpreter cannot resolve the system id and must throw UnknownIdException.
		unitMocker.addAsynchronousScope(invocation, TPolicy.COPY, handle);

		interpreterMocker.mockSystemId(invocation);

		TSetupGet setupGet = GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK,
				invocation.getTarget(), handle);

		interpreter.interpret(setupGet, exchangeId);
	}

	@Test(expected = UnknownIdException.class)
	public void testInterpretSetupGetBadTemplateId() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		String exchangeId = "exchange1", handle = "handle1";

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);

		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker("main", "subscope1",
				"subsubscope1");
		invocation.addOneWayNotification(notificationTarget, "target1", -1);

		// The scope is added and removed before addDefinition and removed again after it, so the
		// registered definition lacks the target and the setup get must fail with
		// UnknownIdException.
		unitMocker.getDefinitionMocker().addScope(invocation, false, true,
				true, false);
		unitMocker.getDefinitionMocker().removeScope(invocation);

		interpreterMocker.mockSystemId(invocation);
		interpreterMocker.mockScopeIds(invocation);
		interpreter.addDefinition(unitMocker.getSystem(),
				platform.getESBCommManager());
		unitMocker.getDefinitionMocker().removeScope(invocation);

		TSetupGet setupGet = GAMessageHelper.createSetupGet(TCoupling.VERY_WEAK,
				invocation.getTarget(), handle);

		interpreter.interpret(setupGet, exchangeId);
	}

	/*
	 * Get Sync
	 */

	@Test
	public void testInterpretGetSyncCopy() throws Exception {
		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setOutput(new String[] { "tuple1" });

		// addScope returns the template it created, which is a mock, so the next lines can stub
		// its answers.
		@SuppressWarnings("unchecked")
		CachedTemplate template = unitMocker
				.getDefinitionMocker().addScope(invocation, false, true, true,
						false);

		// The template is stubbed as synchronous, and its semantic chain as containing READ; with
		// the COPY policy below, the test expects a read primitive.
		when(template.isSync()).thenReturn(true);
		when(template.getTemplate().getSemantic().contains(TTemplateSemantic.READ)).thenReturn(true);

		@SuppressWarnings("unchecked")
		CachedTSDLDefinition definition = unitMocker
				.getDefinitionMocker().getDefinition();
		CachedScope scope = definition.getScope(invocation
				.getTarget().getScopeId());

		String exchange = "exchange1", handle = "handle1";

		// One read primitive is prepared for this invocation before the interpreter is built.
		mockRead(interpreterMocker.getPrimitiveFactoryMocker(), 1, invocation);

		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		Read[] reads = new Read[1];

		// Read is mocked with real method calls plus the two synchronizer interfaces, and only its
		// scope and template getters are stubbed with the invocation target's ids.
		reads[0] = HyperPowerMockito.mock(Read.class, CALLS_REAL_METHODS, Synchronizer.class,
				ValuedSynchronizer.class);
		doReturn(invocation.getTarget().getScopeId()).when(reads[0])
				.getScope();
		doReturn(invocation.getTarget().getSubscopeId()).when(reads[0])
				.getTemplate();
		// The handled-systems getter calls the real method instead of returning a deep stub, so
		// the put below goes into the map that the real getter returns.
		when(platform.getHandledSystems()).thenCallRealMethod();
		platform.getHandledSystems().put(handle,
				unitMocker.getDefinitionMocker().getDefinition());

		// The map is keyed by the literal "handle1", the same value held in handle, so lookups
		// from the get-sync message find this scope.
		HashMap<String, CachedScope> scopes = new HashMap<String, CachedScope>();
		scopes.put("handle1", scope);

		HashMap<String, CachedTemplate> templates = new HashMap<String, CachedTemplate>();
		templates.put("handle1", template);

		// Injecting both maps stands in for a prior setup get, so the handle is already bound to a
		// scope and template when the get-sync message arrives.
		Whitebox.setInternalState(interpreter, "handledScopes", scopes);
		Whitebox.setInternalState(interpreter, "handledTemplates", templates);

		// The COPY policy and the READ semantic together lead to a read primitive; the handle
		// refers to the injected entries.
		TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK,
				TPolicy.COPY, handle, -1);

		interpreter.interpret(getSync, exchange);

		// Exactly one execute call is expected, with a read matching the exchange and the
		// invocation target, any factory, SINGLE scheduling and no handle.
		verify(platform).execute(
				argThat(TSPrimitiveMatchers.read(exchange,
						invocation.getTarget(), -1)),
				Matchers.any(PrimitiveFactory.class), eq(ThreadScheduling.SINGLE),isNull(String.class));
	}

	@Test
	public void testInterpretGetSyncCopyAll() throws Exception {
		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setOutput(new String[] { "tuple1" });

		@SuppressWarnings("unchecked")
		CachedTemplate template = unitMocker
				.getDefinitionMocker().addScope(invocation, false, true, true,
						false);

		// Same synchronous READ template as the copy test; here only the policy changes.
		when(template.isSync()).thenReturn(true);
		when(template.getTemplate().getSemantic().contains(TTemplateSemantic.READ)).thenReturn(true);

		@SuppressWarnings("unchecked")
		CachedTSDLDefinition definition = unitMocker
				.getDefinitionMocker().getDefinition();
		CachedScope scope = definition.getScope(invocation
				.getTarget().getScopeId());

		String exchange = "exchange1", handle = "handle1";

		mockReadAll(interpreterMocker.getPrimitiveFactoryMocker(), 1,
				invocation);

		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		Read[] reads = new Read[1];

		reads[0] = HyperPowerMockito.mock(Read.class, CALLS_REAL_METHODS, Synchronizer.class,
				ValuedSynchronizer.class);
		doReturn(invocation.getTarget().getScopeId()).when(reads[0])
				.getScope();
		doReturn(invocation.getTarget().getSubscopeId()).when(reads[0])
				.getTemplate();
		when(platform.getHandledSystems()).thenCallRealMethod();
		platform.getHandledSystems().put(handle,
				unitMocker.getDefinitionMocker().getDefinition());

		HashMap<String, CachedScope> scopes = new HashMap<String, CachedScope>();
		scopes.put(handle, scope);

		HashMap<String, CachedTemplate> templates = new HashMap<String, CachedTemplate>();
		templates.put(handle, template);

		Whitebox.setInternalState(interpreter, "handledScopes", scopes);
		Whitebox.setInternalState(interpreter, "handledTemplates", templates);

		// COPY_ALL instead of COPY selects the read-all primitive, which the verification below
		// checks.
		TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK,
				TPolicy.COPY_ALL, handle, -1);

		interpreter.interpret(getSync, exchange);

		verify(platform).execute(
				argThat(TSPrimitiveMatchers.readAll(exchange,
						invocation.getTarget(), -1)),
				Matchers.any(PrimitiveFactory.class), eq(ThreadScheduling.SINGLE),isNull(String.class));
	}

	@Test
	public void testInterpretGetSyncRemove() throws Exception {
		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setOutput(new String[] { "tuple1" });

		@SuppressWarnings("unchecked")
		CachedTemplate template = unitMocker
				.getDefinitionMocker().addScope(invocation, false, true, true,
						false);

		when(template.isSync()).thenReturn(true);
		// The semantic is stubbed to contain TAKE rather than READ, matching the REMOVE policy
		// used below.
		when(template.getTemplate().getSemantic().contains(TTemplateSemantic.TAKE)).thenReturn(true);

		@SuppressWarnings("unchecked")
		CachedTSDLDefinition definition = unitMocker
				.getDefinitionMocker().getDefinition();
		CachedScope scope = definition.getScope(invocation
				.getTarget().getScopeId());

		String exchange = "exchange1", handle = "handle1";

		// One take primitive is prepared for this invocation, in place of the read used by the
		// copy tests.
		mockTake(interpreterMocker.getPrimitiveFactoryMocker(), 1, invocation);

		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		Read[] reads = new Read[1];

		reads[0] = HyperPowerMockito.mock(Read.class, CALLS_REAL_METHODS,
				Synchronizer.class, ValuedSynchronizer.class);
		Mockito.doReturn(invocation.getTarget().getScopeId()).when(reads[0])
				.getScope();
		doReturn(invocation.getTarget().getSubscopeId()).when(reads[0])
				.getTemplate();
		when(platform.getHandledSystems()).thenCallRealMethod();
		platform.getHandledSystems().put(handle,
				unitMocker.getDefinitionMocker().getDefinition());

		HashMap<String, CachedScope> scopes = new HashMap<String, CachedScope>();
		scopes.put(handle, scope);

		HashMap<String, CachedTemplate> templates = new HashMap<String, CachedTemplate>();
		templates.put("handle1", template);

		Whitebox.setInternalState(interpreter, "handledScopes", scopes);
		Whitebox.setInternalState(interpreter, "handledTemplates", templates);

		// The REMOVE policy with a TAKE template leads to a single take primitive.
		TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK,
				TPolicy.REMOVE, handle, -1);

		interpreter.interpret(getSync, exchange);
		
		verify(platform).execute(
				argThat(TSPrimitiveMatchers.take(exchange,
						invocation.getTarget(), -1)),
				Matchers.any(PrimitiveFactory.class), eq(ThreadScheduling.SINGLE),isNull(String.class));
	}

	@Test
	public void testInterpretGetSyncRemoveAll() throws Exception {

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, stringTemplateId);
		invocation.setOutput(new String[] { "tuple1" });

		@SuppressWarnings("unchecked")
		CachedTemplate template = unitMocker
				.getDefinitionMocker().addScope(invocation, false, true, true,
						false);

		when(template.isSync()).thenReturn(true);
		// TAKE semantic again, paired this time with REMOVE_ALL.
		when(template.getTemplate().getSemantic().contains(TTemplateSemantic.TAKE)).thenReturn(true);

		@SuppressWarnings("unchecked")
		CachedTSDLDefinition definition = unitMocker
				.getDefinitionMocker().getDefinition();
		CachedScope scope = definition.getScope(invocation
				.getTarget().getScopeId());

		String exchange = "exchange1", handle = "handle1";

		// One take-all primitive is prepared, matching the REMOVE_ALL policy sent below.
		mockTakeAll(interpreterMocker.getPrimitiveFactoryMocker(), 1,
				invocation);

		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		Read[] reads = new Read[1];

		reads[0] = HyperPowerMockito.mock(Read.class, CALLS_REAL_METHODS,
				Synchronizer.class, ValuedSynchronizer.class);
		Mockito.doReturn(invocation.getTarget().getScopeId()).when(reads[0])
				.getScope();
		doReturn(invocation.getTarget().getSubscopeId()).when(reads[0])
				.getTemplate();
		when(platform.getHandledSystems()).thenCallRealMethod();
		platform.getHandledSystems().put(handle,
				unitMocker.getDefinitionMocker().getDefinition());

		HashMap<String, CachedScope> scopes = new HashMap<String, CachedScope>();
		scopes.put(handle, scope);

		HashMap<String, CachedTemplate> templates = new HashMap<String, CachedTemplate>();
		templates.put("handle1", template);

		Whitebox.setInternalState(interpreter, "handledScopes", scopes);
		Whitebox.setInternalState(interpreter, "handledTemplates", templates);

		// REMOVE_ALL selects take-all, so the four get-sync tests cover each pairing of copy or
		// remove with single or all.
		TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK,
				TPolicy.REMOVE_ALL, handle, -1);

		interpreter.interpret(getSync, exchange);
		
		verify(platform).execute(
				argThat(TSPrimitiveMatchers.takeAll(exchange,
						invocation.getTarget(), -1)),
				Matchers.any(PrimitiveFactory.class), eq(ThreadScheduling.SINGLE),isNull(String.class));
	}

	@Test(expected = UnknownIdException.class)
	public void testInterpretGetSyncBadHandle() throws Exception {
		interpreterMocker.mockInterpreter();

		interpreter = interpreterMocker.getInterpreter();
		// No handle maps are injected and no definition is registered, so a get sync on "handle1"
		// finds nothing and UnknownIdException is expected.
		platform = HyperPowerMockito.mock(TSPlatform.class, CALLS_REAL_METHODS);

		String handle = "handle1";
		TGetSync getSync = GAMessageHelper.createGetSync(TCoupling.VERY_WEAK,
				TPolicy.COPY, handle, -1);

		interpreter.interpret(getSync, "exchange1");

	}

	/*
	 * Get Async
	 */

	@Test
	public void testInterpretGetAsync() throws Exception {
		String exchangeId = "exchange1", handle = "handle1";

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		// The target gets a scope id but a null template id, unlike the synchronous tests.
		invocation.getTarget().mockScopeIds(stringScopeId, null);
		invocation.setOutput(new String[] { "tuple1" });
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker("main", "subscope1",
				"subsubscope1");
		// The one-way notification adds a target with its own scope path to the invocation, next
		// to the callback named just above.
		invocation.addOneWayNotification(notificationTarget, "target1", -1);

		@SuppressWarnings("unchecked")
		CachedTemplate template = unitMocker
				.addAsynchronousScope(invocation, TPolicy.COPY, handle);
		// The template is stubbed as asynchronous, as the get-async path needs.
		when(template.isAsync()).thenReturn(true);

		@SuppressWarnings("unchecked")
		CachedTSDLDefinition definition = unitMocker
				.getDefinitionMocker().getDefinition();
		CachedScope scope = definition.getScope(invocation.getTarget()
				.getScopeId());

		mockRead(interpreterMocker.getPrimitiveFactoryMocker(), 1, invocation);

		interpreterMocker.mockInterpreter();
		// The notification policy is registered under the handle, and the register matcher below
		// checks for the same COPY policy.
		interpreterMocker.addNotificationPolicy("handle1", TPolicy.COPY);
		interpreter = interpreterMocker.getInterpreter();

		TSPrimitiveFactory factory = (TSPrimitiveFactory) interpreterMocker
				.getPrimitiveFactoryMocker().getFactory();
		// Sets the factory's public field so it builds Register primitives for this get async.
		factory.registerClass = Register.class;

		@SuppressWarnings("unchecked")
		Callback<MiddlewarePrimitive> callback1 = Mockito.mock(Callback.class);
		interpreterMocker.getCallbacks().put("callback1", callback1);

		when(platform.getHandledSystems()).thenCallRealMethod();
		platform.getHandledSystems().put(handle,
				unitMocker.getDefinitionMocker().getDefinition());

		HashMap<String, CachedScope> scopes = new HashMap<String, CachedScope>();
		scopes.put("handle1", scope);

		HashMap<String, CachedTemplate> templates = new HashMap<String, CachedTemplate>();
		templates.put("handle1", template);

		Whitebox.setInternalState(interpreter, "handledScopes", scopes);
		Whitebox.setInternalState(interpreter, "handledTemplates", templates);

		TGetAsync getAsync = GAMessageHelper.createGetAsync(TCoupling.VERY_WEAK,
				invocation, handle);

		interpreter.interpret(getAsync, "exchange1");
		
		// An asynchronous get produces exactly one register primitive, executed with CREATE
		// scheduling and tied to the handle, unlike the SINGLE, handle-less execution of
		// synchronous primitives.
		verify(platform).execute(
				argThat(TSPrimitiveMatchers.register(exchangeId, invocation,
						handle, callback1, TPolicy.COPY)),
				Matchers.any(PrimitiveFactory.class), eq(ThreadScheduling.CREATE), eq(handle));

	}

	@Test(expected = UnknownIdException.class)
	public void testInterpretGetAsyncBadHandle() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		String handle = "handle1";
		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, null);
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker("main", "subscope1",
				"subsubscope1");
		invocation.addOneWayNotification(notificationTarget, "target1", -1);

		// The scope is added to the unit but neither registered with the interpreter nor injected
		// into its handle maps, so the handle is unknown and UnknownIdException is expected.
		unitMocker.addAsynchronousScope(invocation, TPolicy.COPY, handle);

		platform = HyperPowerMockito.mock(TSPlatform.class, CALLS_REAL_METHODS);

		// This message uses WEAK coupling, while the other tests use VERY_WEAK.
		TGetAsync getAsync = GAMessageHelper.createGetAsync(TCoupling.WEAK,
				invocation, handle);

		interpreter.interpret(getAsync, "exchange1");
	}

	/*
	 * End Get Async
	 */

	@Test
	public void testInterpretEndGetAsync() throws Exception {

		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		TSPrimitiveFactory factory = (TSPrimitiveFactory) interpreterMocker
				.getPrimitiveFactoryMocker().getFactory();
		// Sets the factory's public field so it builds Unregister primitives for this end get
		// async.
		factory.unregisterClass = Unregister.class;

		// Only a handle is given: no definition, scope or template is set up, yet the test expects
		// an unregister to be executed.
		TEndGetAsync endGetAsync = GAMessageHelper.createEndGetAsync("handle1");

		interpreter.interpret(endGetAsync, "exchange1");
		
		// Ending an asynchronous get executes one unregister for the handle with END scheduling,
		// pairing with the CREATE scheduling used when the get was registered.
		verify(platform).execute(
				argThat(TSPrimitiveMatchers.unregister("exchange1", "handle1")),
				Matchers.any(PrimitiveFactory.class), eq(ThreadScheduling.END), eq("handle1"));
	}

	/*
	 * End Get
	 */

	@Test
	public void testInterpretEndGet() throws Exception {
		interpreterMocker.mockInterpreter();
		interpreter = interpreterMocker.getInterpreter();

		String exchangeId = "exchange1", handle = "handle1";

		InvocationMocker invocation = unitMocker.getDefinitionMocker()
				.generateInvocationMocker();
		invocation.getTarget().mockScopeIds(stringScopeId, null);
		invocation.mockCallback("callback1");

		ScopeMocker notificationTarget = new ScopeMocker("main", "subscope1",
				"subsubscope1");
		invocation.addOneWayNotification(notificationTarget, "target1", -1);

		@SuppressWarnings("unchecked")
		CachedTemplate template = unitMocker
				.addAsynchronousScope(invocation, TPolicy.COPY, handle);
		// Asynchronous template, as in testInterpretGetAsync, but no primitive factory stub is
		// prepared because the test verifies no execute call.
		when(template.isAsync()).thenReturn(true);

		@SuppressWarnings("unchecked")
		CachedTSDLDefinition definition = unitMocker
				.getDefinitionMocker().getDefinition();
		CachedScope scope = definition.getScope(invocation.getTarget()
				.getScopeId());

		// The handle is bound in the platform's real handled-systems map and in both injected
		// interpreter maps, so the end get has three entries to clear.
		when(platform.getHandledSystems()).thenCallRealMethod();
		platform.getHandledSystems().put(handle,
				unitMocker.getDefinitionMocker().getDefinition());

		HashMap<String, CachedScope> scopes = new HashMap<String, CachedScope>();
		scopes.put(handle, scope);

		HashMap<String, CachedTemplate> templates = new HashMap<String, CachedTemplate>();
		templates.put("handle1", template);

		Whitebox.setInternalState(interpreter, "handledScopes", scopes);
		Whitebox.setInternalState(interpreter, "handledTemplates", templates);

		// End get carries only the handle and is interpreted with the same exchange id used for
		// the other messages.
		TEndGet endGet = GAMessageHelper.createEndGet(handle);

		interpreter.interpret(endGet, exchangeId);

		// The maps are read back through reflection after interpret, because the interpreter
		// exposes no getter for them in these tests.
		@SuppressWarnings("unchecked")
		Map<String, CachedScope> m1 = (Map<String, CachedScope>) Whitebox
				.getInternalState(interpreter, "handledScopes");
		@SuppressWarnings("unchecked")
		Map<String, CachedTemplate> m2 = (Map<String, CachedTemplate>) Whitebox
				.getInternalState(interpreter, "handledTemplates");

		// After the end get, the handle has no entry in the scope map, the template map or the
		// platform's handled systems; a handle that was still present in any of them would fail
		// here.
		DiagnosingMatcherAssert.assertThat(m1.get(handle), IsNull.nullValue());
		DiagnosingMatcherAssert.assertThat(m2.get(handle), IsNull.nullValue());
		DiagnosingMatcherAssert.assertThat(
				platform.getHandledSystems().get(handle), IsNull.nullValue());

	}

}
