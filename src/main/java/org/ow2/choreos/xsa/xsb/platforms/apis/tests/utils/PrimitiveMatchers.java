/*
 * Hamcrest matchers that tests combine to check a primitive's class, exchange, handle, auto-end
 * flag, callback and input. Most read a JavaBeans property through its getter, so they fail when
 * the object has no such getter.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;
import static org.ow2.choreos.xsa.xsb.gaPrimitives.tests.GAMessageMatchers.all;

import org.hamcrest.Matcher;
import org.hamcrest.core.IsCollectionContaining;
import org.hamcrest.core.IsEqual;
import org.hamcrest.core.IsInstanceOf;
import org.hamcrest.core.IsSame;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.Callback;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;

/** Matchers of middleware primitives, of their callbacks and of what they write. */
public class PrimitiveMatchers {

	public static Matcher<MiddlewarePrimitive> primitiveClazz(Class<?> type) {
		// Matches an instance of the type or of any subtype; null never matches.
		return IsInstanceOf.instanceOf(type);
	}

	public static Matcher<MiddlewarePrimitive> exchangeId(String exchangeId) {
		return hasProperty("exchangeId", IsEqual.equalTo(exchangeId));
	}

	public static Matcher<MiddlewarePrimitive> handlePrimitive(String handle) {
		return hasProperty("handle", IsEqual.equalTo(handle));
	}

	public static Matcher<MiddlewarePrimitive> autoEnd(boolean autoEnd) {
		// As a boolean bean property, autoEnd may be read through isAutoEnd as well as getAutoEnd.
		return hasProperty("autoEnd", IsEqual.equalTo(autoEnd));
	}

	/** A primitive whose callback matches them all. */
	public static Matcher<MiddlewarePrimitive> incomingCallback(Matcher<?>... callback) {
		return hasProperty("incomingCallback", all(callback));
	}

	public static Matcher<MiddlewarePrimitive> incomingCallback(Callback<?> callback) {
		// Identity, not equals: the primitive must hold this very callback object, unlike the
		// overload that takes matchers.
		return hasProperty("incomingCallback", IsSame.sameInstance(callback));
	}

	/** A callback that sends such a message. */
	public static Matcher<Object> callbackMessages(Matcher<?> message) {
		// Passes when at least one of the callback's messages matches; the other messages may be
		// anything.
		return hasProperty("messages", IsCollectionContaining.hasItem(all(message)));
	}

	public static Matcher<Object> callbackGaMainscope(String gaMainscope) {
		return hasProperty("gaMainscope", IsEqual.equalTo(gaMainscope));
	}

	public static Matcher<Object> callbackSystemId(TSystemID systemId) {
		return hasProperty("systemId", IsEqual.equalTo(systemId));
	}

	/** A synchronous interaction that writes the data's tuple at that index, with its type. */
	public static Matcher<Object> inputExchange(DataMocker data, int index) {
		// The tuple is compared by equals, but the type must be the same object as the data's; an
		// index past the tuples throws instead of failing the match.
		return all(hasProperty("input", IsEqual.equalTo(data.getTuples().get(index))),
				hasProperty("inputType", IsSame.sameInstance(data.getDataType())));
	}
}
