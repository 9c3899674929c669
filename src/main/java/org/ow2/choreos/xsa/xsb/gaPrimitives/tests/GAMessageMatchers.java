/*
 * Builds Hamcrest matchers for GA message objects by joining type checks with bean-property
 * checks, so a test states the shape of a message as nested matchers, e.g.
 * gaMessage(post(coupling(c), lease(leaseForever()))). The combiners go through all, which erases
 * element types so that matchers of any type can be joined.
 */
package org.ow2.choreos.xsa.xsb.gaPrimitives.tests;

import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;

import org.hamcrest.Matcher;
import org.hamcrest.core.IsEqual;
import org.hamcrest.core.IsInstanceOf;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;

/** Matchers of GA messages and of their parts. */
public class GAMessageMatchers {

	/** A message whose post matches. */
	public static Matcher<Object> gaMessage(Matcher<?>... post) {
		// hasProperty reads getPost through bean introspection and applies the post matchers to
		// its value; an object without that getter fails.
		return hasProperty("post", all(post));
	}

	/** Any object, as a GA message whose post matches. */
	public static Matcher<Object> asGAMessage(Matcher<?>[] post) {
		// AllOf stops at the first failing matcher, so a non-message fails on its type before its
		// post is read.
		return all(IsInstanceOf.instanceOf(TGAMessage.class), gaMessage(post));
	}

	public static Matcher<Object> post(Matcher<?>... matchers) {
		return all(IsInstanceOf.instanceOf(TPost.class), all(matchers));
	}

	public static Matcher<Object> coupling(TCoupling coupling) {
		return hasProperty("coupling", IsEqual.equalTo(coupling));
	}

	public static Matcher<Object> lease(Matcher<?>... matchers) {
		return hasProperty("lease", all(matchers));
	}

	public static Matcher<Integer> leaseForever() {
		// The lease that notification targets document as forever; it matches only the Integer -1.
		return IsEqual.equalTo(-1);
	}

	public static Matcher<Object> setupGetResponse(Matcher<?>... matchers) {
		return all(IsInstanceOf.instanceOf(TSetupGetResponse.class), all(matchers));
	}

	public static Matcher<Object> handle(Matcher<String> handle) {
		return hasProperty("handle", handle);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Matcher<Object> all(Matcher<?>... matchers) {
		// The raw cast lets matchers of unrelated types join in one AllOf over Object; with no
		// matchers, the result matches every object.
		return org.hamcrest.core.AllOf.allOf((Matcher[]) matchers);
	}
}
