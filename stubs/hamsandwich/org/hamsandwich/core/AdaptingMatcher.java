/* Stand-in for the hamsandwich matcher library (not served by the registry), written from its callers. */
package org.hamsandwich.core;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/** Matches an item whose adapted value, get(item), satisfies every given matcher. */
public abstract class AdaptingMatcher<I, O> extends TypeSafeDiagnosingMatcher<I> {

	private final Matcher<? super O>[] matchers;

	@SafeVarargs
	public AdaptingMatcher(Matcher<? super O>... matchers) {
		this.matchers = matchers;
	}

	public abstract O get(I in) throws CannotAdaptException;

	@Override
	protected boolean matchesSafely(I item, Description mismatch) {
		O value;
		try {
			value = get(item);
		} catch (CannotAdaptException e) {
			mismatch.appendText("could not adapt ").appendValue(item).appendText(": " + e.getMessage());
			return false;
		}
		for (Matcher<? super O> m : matchers)
			if (!m.matches(value)) {
				mismatch.appendText(getClass().getEnclosingMethod() == null ? "value " : getClass().getEnclosingMethod().getName() + " ");
				m.describeMismatch(value, mismatch);
				return false;
			}
		return true;
	}

	@Override
	public void describeTo(Description description) {
		description.appendText(getClass().getEnclosingMethod() == null ? "value" : getClass().getEnclosingMethod().getName())
				.appendList("(", " and ", ")", java.util.Arrays.asList(matchers));
	}
}
