package org.hamcrest;

/** Fails with the matcher's description and its mismatch description. */
public class DiagnosingMatcherAssert {

	public static <T> void assertThat(T actual, Matcher<? super T> matcher) {
		MatcherAssert.assertThat(actual, matcher);
	}
}
