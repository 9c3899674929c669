/*
 * Checks that TSPrimitiveFactory builds each tuple-space primitive (Out, Take, TakeAll, Read,
 * ReadAll, Register, Unregister) with the exchange id, scope, template, data and values it was
 * given. Most tests follow one order: stub primitives on the PrimitiveFactoryMocker, get the
 * factory from mockFactory(), call init(), build a cached TSDL definition and an invocation with
 * TSDLDefinitionMocker, look the scope and template up in that definition, call the create method,
 * and compare the result with a TSPrimitiveMatchers matcher. The static
 * SystemFactory.gaMessageFactory is the one piece of state outside each test, and it is replaced
 * before every test.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.test;

import java.lang.reflect.InvocationTargetException;

import org.hamcrest.DiagnosingMatcherAssert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.InvocationMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.PrimitiveFactoryMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils.ScopeMocker;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPrimitiveFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSSystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Out;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Read;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.ReadAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Take;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.TakeAll;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTSDLDefinition;
import org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl.utils.CachedTemplate;

public class TestTSPrimitiveFactory extends TSChoreosTest {
    /**
     * Rebuilt before every test, so stubs made in one test never carry over into the next.
     */
    protected PrimitiveFactoryMocker factoryMocker;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Runs once for the whole class; the logger is built for both this test class and
        // TSSystemFactory.
        configureChoreosTest();
        buildLogger(TestTSPrimitiveFactory.class, TSSystemFactory.class);
    }

    @Before
    public void setUp() throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException,
            NoSuchMethodException {
        // A fresh spy on a real GAMessageFactory goes into the static field before each test, so
        // calls recorded by one test cannot be seen by another.
        SystemFactory.gaMessageFactory = Mockito.spy(new GAMessageFactory());
        factoryMocker = buildPrimitiveFactoryMocker();
    }

    @Test
    public void testCreateOut() throws Exception {
        // The Out stub has to exist before mockFactory() is called, because the factory is built
        // from the mocker's current stubs; here a single Out is stubbed for the single tuple
        // below.
        mockOut(factoryMocker, 1);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();

        factory.init();

        String exchangeId = "exchange1";

        // The definition is created for tuplespace id "tuplespace1"; invocations made from this
        // mocker target that definition.
        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "tuplespace1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();
        InvocationMocker invocation = definitionMocker.generateInvocationMocker();

        // Both a scope id and a template id are given, so the template is later looked up by the
        // scope and subscope pair.
        invocation.getTarget().mockScopeIds("scope1", "template1");
        invocation.setInput("tuple1");

        // Registers the invocation's scope and template in the definition, so the getScope and
        // getTemplate calls below find them.
        definitionMocker.addScope(invocation, true, false, true, false);

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();

        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = definition.getTemplate(scopeId, subscopeId);

        // Only the first DOM element of the input is passed, which picks the single-tuple
        // createOut overload; the last argument is -1 and the matcher checks for that same value.
        Out out = factory.createOut(exchangeId, definition, scope, template, invocation.getInputdata().getDomData()[0], -1);

        // Index 0 tells the matcher which input tuple of the invocation the Out must carry.
        DiagnosingMatcherAssert.assertThat(out, TSPrimitiveMatchers.out(exchangeId, invocation, 0, -1));

        // Hands the primitive back to the factory once the test is done with it.
        factory.release(out);
    }

    @Test
    public void testCreateOut2() throws Exception {
        mockOut(factoryMocker, 1);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();

        factory.init();

        String exchangeId = "exchange1";

        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "tuplespace1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();
        InvocationMocker invocation = definitionMocker.generateInvocationMocker();

        // A null scope id takes the path where the target has no scope, which is the only
        // difference from testCreateOut.
        invocation.getTarget().mockScopeIds(null, "template1");
        invocation.setInput("tuple1");

        definitionMocker.addScope(invocation, true, false, true, false);

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();

        CachedScope scope = definition.getScope(scopeId);
        // With no scope id, the template is looked up by its subscope id alone rather than by the
        // scope and subscope pair.
        CachedTemplate template = definition.getTemplate(subscopeId);

        Out out = factory.createOut(exchangeId, definition, scope, template, invocation.getInputdata().getDomData()[0], -1);

        DiagnosingMatcherAssert.assertThat(out, TSPrimitiveMatchers.out(exchangeId, invocation, 0, -1));
        factory.release(out);
    }

    @Test
    public void testCreateMultipleOut() throws Exception {
        // Three Outs are stubbed, one per input tuple; the returned array fixes how many results
        // the loop below checks.
        Out[] outs = mockOut(factoryMocker, 3);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();

        factory.init();

        String exchangeId = "exchange1";

        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "tuplespace1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();
        InvocationMocker invocation = definitionMocker.generateInvocationMocker();

        invocation.getTarget().mockScopeIds("scope1", "template1");
        // Three tuples give three DOM elements, so the array overload of createOut is used below.
        invocation.setInput("tuple1", "tuple2", "tuple3");

        definitionMocker.addScope(invocation, true, false, true, false);

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();

        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = definition.getTemplate(scopeId, subscopeId);

        // Passing the whole DOM array returns one Out per element, in the same order as the input.
        Out[] out = factory.createOut(exchangeId, definition, scope, template, invocation.getInputdata().getDomData(), -1);

        // The loop runs over the stubbed count, so it assumes createOut returned at least three
        // primitives; out[i] is matched against input tuple i, for example out[2] against
        // "tuple3".
        for (int i = 0; i < outs.length; i++) {
            DiagnosingMatcherAssert.assertThat(out[i], TSPrimitiveMatchers.out(exchangeId, invocation, i, -1));
            factory.release(out[i]);
        }

    }

    @Test
    public void testCreateMultipleOut2() throws Exception {
        // Same as testCreateMultipleOut but with no scope id, so the template is found by subscope
        // alone.
        Out[] outs = mockOut(factoryMocker, 3);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();

        factory.init();

        String exchangeId = "exchange1";

        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "tuplespace1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();
        InvocationMocker invocation = definitionMocker.generateInvocationMocker();

        // Null scope id, as in testCreateOut2.
        invocation.getTarget().mockScopeIds(null, "template1");
        invocation.setInput("tuple1", "tuple2", "tuple3");

        definitionMocker.addScope(invocation, true, false, true, false);

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();

        CachedScope scope = definition.getScope(scopeId);
        // Lookup by subscope id only, because the target has no scope.
        CachedTemplate template = definition.getTemplate(subscopeId);

        Out[] out = factory.createOut(exchangeId, definition, scope, template, invocation.getInputdata().getDomData(), -1);

        for (int i = 0; i < outs.length; i++) {
            DiagnosingMatcherAssert.assertThat(out[i], TSPrimitiveMatchers.out(exchangeId, invocation, i, -1));
            factory.release(out[i]);
        }

    }

    @Test
    public void testCreateTake() throws Exception {

        String exchangeId = "exchange1";
        // Unlike the Out tests, the invocation has to be complete before the stub is made, because
        // mockTake takes the invocation as an argument.
        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "system1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();

        InvocationMocker invocation = definitionMocker.generateInvocationMocker();
        invocation.getTarget().mockScopeIds("scope1", "template1");
        // Take reads tuples out of the space, so the invocation is given output data rather than
        // input data.
        invocation.setOutput("tuple1");
        // The flag pattern differs from the Out tests (false, true, true, false) and is shared by
        // the Take, TakeAll, Read and ReadAll tests.
        definitionMocker.addScope(invocation, false, true, true, false);

        // Stubbing happens only after the scope is added, and before mockFactory().
        mockTake(factoryMocker, 1, invocation);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();
        factory.init();

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();
        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = definition.getTemplate(scopeId, subscopeId);
        // No data argument: Take is built from the scope and template alone, with -1 as the last
        // value.
        Take take = factory.createTake(exchangeId, definition, scope, template, -1);

        // The matcher checks the target scope and not the invocation's tuples.
        DiagnosingMatcherAssert.assertThat(take, TSPrimitiveMatchers.take(exchangeId, invocation.getTarget(), -1));

    }

    @Test
    public void testCreateTakeAll() throws Exception {

        String exchangeId = "exchange1";
        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "system1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();

        InvocationMocker invocation = definitionMocker.generateInvocationMocker();
        invocation.getTarget().mockScopeIds("scope1", "template1");
        invocation.setOutput("tuple1");
        definitionMocker.addScope(invocation, false, true, true, false);

        // Same order as testCreateTake: the invocation and scope are built first, then the stub,
        // then the factory.
        mockTakeAll(factoryMocker, 1, invocation);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();
        factory.init();

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();
        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = definition.getTemplate(scopeId, subscopeId);

        // Built like Take, from scope and template only, with -1 as the last value.
        TakeAll takeAll = factory.createTakeAll(exchangeId, definition, scope, template, -1);

        DiagnosingMatcherAssert.assertThat(takeAll, TSPrimitiveMatchers.takeAll(exchangeId, invocation.getTarget(), -1));

    }

    @Test
    public void testCreateRead() throws Exception {

        String exchangeId = "exchange1";
        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "system1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();

        InvocationMocker invocation = definitionMocker.generateInvocationMocker();
        invocation.getTarget().mockScopeIds("scope1", "template1");
        invocation.setOutput("tuple1");
        definitionMocker.addScope(invocation, false, true, true, false);

        // Read is stubbed once, after the invocation is fully built.
        mockRead(factoryMocker, 1, invocation);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();
        factory.init();

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();
        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = definition.getTemplate(scopeId, subscopeId);

        // The matcher below expects the same exchange id, target and -1 value that are passed
        // here.
        Read read = factory.createRead(exchangeId, definition, scope, template, -1);

        DiagnosingMatcherAssert.assertThat(read, TSPrimitiveMatchers.read(exchangeId, invocation.getTarget(), -1));

    }

    @Test
    public void testCreateReadAll() throws Exception {

        String exchangeId = "exchange1";
        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "system1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();

        InvocationMocker invocation = definitionMocker.generateInvocationMocker();
        invocation.getTarget().mockScopeIds("scope1", "template1");
        invocation.setOutput("tuple1");
        definitionMocker.addScope(invocation, false, true, true, false);

        // Same order as the other reading tests: invocation, scope, stub, factory.
        mockReadAll(factoryMocker, 1, invocation);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();
        factory.init();

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();
        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = definition.getTemplate(scopeId, subscopeId);

        // ReadAll takes the same arguments as Read.
        ReadAll readAll = factory.createReadAll(exchangeId, definition, scope, template, -1);

        DiagnosingMatcherAssert.assertThat(readAll, TSPrimitiveMatchers.readAll(exchangeId, invocation.getTarget(), -1));

    }

    @Test
    public void testCreateRegister() throws Exception {

        String exchangeId = "exchange1";
        TSDLDefinitionMocker<CachedTSDLDefinition> definitionMocker = new TSDLDefinitionMocker<>(CachedTSDLDefinition.class, "system1");

        CachedTSDLDefinition definition = definitionMocker.getDefinition();

        InvocationMocker invocation = definitionMocker.generateInvocationMocker();
        invocation.getTarget().mockScopeIds("scope1", "template1");
        invocation.setOutput("tuple1");
        // A callback and a one-way notification are added to the invocation, and the matcher later
        // compares the Register against it.
        invocation.mockCallback("callback1");

        // The notification target is described by a main scope, a subscope and a sub-subscope id.
        ScopeMocker notificationTarget = new ScopeMocker("main1", "subscope1", "subsubscope1");

        invocation.addOneWayNotification(notificationTarget, "target1", -1);

        // The last flag is true here, unlike the other tests, after the callback and notification
        // have been set on the invocation.
        definitionMocker.addScope(invocation, false, true, true, true);

        mockRead(factoryMocker, 1, invocation);

        TSPrimitiveFactory factory = factoryMocker.mockFactory();
        // The primitive class is assigned on the factory before init(), the call that follows.
        factory.registerClass = Register.class;
        factory.init();

        TScopeID scopeId = invocation.getTarget().getScopeId();
        TSubscopeID subscopeId = invocation.getTarget().getSubscopeId();
        CachedScope scope = definition.getScope(scopeId);
        CachedTemplate template = definition.getTemplate(scopeId, subscopeId);

        Callback callback1 = Mockito.mock(Callback.class);
        // The Callback is a plain Mockito mock, and the same instance is handed to the matcher, so
        // the Register must keep that exact callback along with "handle1" and TPolicy.COPY.
        Register register = factory.createRegister(exchangeId, definition, callback1, scope, template, "handle1", TPolicy.COPY);

        DiagnosingMatcherAssert.assertThat(register, TSPrimitiveMatchers.register(exchangeId, invocation, "handle1", callback1, TPolicy.COPY));

    }

    @Test
    public void testCreateUnregister() throws ChoreosInternalException {

        String exchangeId = "exchange1";

        String handle = "handle1";

        // No primitive is stubbed and no definition is built: createUnregister needs only an
        // exchange id and a handle.
        TSPrimitiveFactory factory = factoryMocker.mockFactory();
        // As with Register, the class is set before init().
        factory.unregisterClass = Unregister.class;
        factory.init();
        Unregister unregister = factory.createUnregister(exchangeId, handle);

        DiagnosingMatcherAssert.assertThat(unregister, TSPrimitiveMatchers.unregister(exchangeId, handle));
    }

}
