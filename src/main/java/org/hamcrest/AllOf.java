package org.hamcrest;

/** allOf of hamcrest 1.3, typed for the item matched. */
public class AllOf {

	@SafeVarargs
	public static <T> Matcher<T> allOf(Matcher<? super T>... matchers) {
		return org.hamcrest.core.AllOf.allOf(matchers);
	}
}
