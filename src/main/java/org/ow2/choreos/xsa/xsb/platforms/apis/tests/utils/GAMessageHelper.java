/*
 * Builds GA messages from an invocation's mocked target, data and callback, and Hamcrest matchers
 * that check what the platform sends back. The builders take scopes and DOM tuples from the
 * mockers, so test input equals what the mockers hold. The matchers compare properties by value
 * through bean getters, so a message rebuilt by the platform can match without being the same
 * object. address is reused by scope and by InterpreterMocker to pick out calls for an
 * invocation's target.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.all;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.Matcher;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.hamcrest.core.IsEqual;
import org.hamcrest.core.IsInstanceOf;
import org.w3c.dom.Element;
import org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGet;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TEndGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetAsync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSync;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGet;

/** GA messages of an invocation, and matchers of what comes back. */
public class GAMessageHelper {

	/** A post of the invocation's input to its target. */
	public static TPost createPost(TCoupling coupling, InvocationMocker invocation, int lease) {
		// A new ArrayList over the mocker's DOM elements, so it equals the list InterpreterMocker
		// expects in toTuples, and adding to it leaves the mocker's array alone; the elements
		// themselves are shared.
		return new TPost(coupling, invocation.getTarget().getScope(),
				new ArrayList<Element>(Arrays.asList(invocation.getInputdata().getDomData())), lease);
	}

	public static TSetupGet createSetupGet(TCoupling coupling, ScopeMocker target, String handle) {
		return new TSetupGet(coupling, target.getScope(), handle);
	}

	public static TGetSync createGetSync(TCoupling coupling, TPolicy policy, String handle, int timeout) {
		return new TGetSync(coupling, policy, handle, timeout);
	}

	/** An asynchronous get for the invocation's callback. */
	public static TGetAsync createGetAsync(TCoupling coupling, InvocationMocker invocation, String handle) {
		// The get is tied to the invocation's callback id, which is null until mockCallback is
		// called.
		return new TGetAsync(coupling, handle, invocation.getCallbackId());
	}

	public static TEndGetAsync createEndGetAsync(String handle) {
		return new TEndGetAsync(handle);
	}

	public static TEndGet createEndGet(String handle) {
		return new TEndGet(handle);
	}

	/** A GA address with the strings of the mocker's. */
	public static Matcher<Object> address(ScopeMocker scope) {
		// Compares the three scope strings by value, so a distinct TScope with equal strings
		// matches; a null level matches only null.
		return all(hasProperty("mainscope", IsEqual.equalTo(scope.getScope().getMainscope())),
				hasProperty("subscope", IsEqual.equalTo(scope.getScope().getSubscope())),
				hasProperty("subsubscope", IsEqual.equalTo(scope.getScope().getSubsubscope())));
	}

	/** A message addressed to the scope. */
	public static Matcher<Object> scope(ScopeMocker scope) {
		return hasProperty("scope", address(scope));
	}

	/** A message whose data are the tuples, in order, as elements of their type. */
	public static Matcher<Object> data(DataMocker data) {
		// One matcher per tuple, requiring the element's QName (read through getQName) and its
		// text; contains then needs exactly these elements in this order, e.g. tuples a,b match
		// [a,b] but not [b,a] or [a,b,c].
		List<Matcher<? super Object>> elements = new ArrayList<Matcher<? super Object>>();
		for (String tuple : data.getTuples())
			elements.add(all(hasProperty("QName", IsEqual.equalTo(data.getDataType())), hasProperty("text", IsEqual.equalTo(tuple))));
		// With no tuples, only empty data matches.
		return hasProperty("data", IsIterableContainingInOrder.contains(elements));
	}

	public static Matcher<Object> getSyncResponseMatcher(TCoupling coupling, DataMocker data, String handle) {
		// The type check comes first, so another message type fails on its type before its
		// properties are read.
		return all(IsInstanceOf.instanceOf(TGetSyncResponse.class), GAMessageMatchers.coupling(coupling),
				GAMessageMatchers.handle(IsEqual.equalTo(handle)), data(data));
	}
}
