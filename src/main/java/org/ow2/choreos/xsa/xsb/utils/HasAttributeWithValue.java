/*
 * Hamcrest matcher for tests that reads a named field through PowerMock's Whitebox reflection and
 * applies another matcher to its value, so objects without getters can still be checked.
 */
package org.ow2.choreos.xsa.xsb.utils;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.powermock.reflect.Whitebox;

/** Matches an object whose field, read by reflection, matches. */
public class HasAttributeWithValue<T> extends TypeSafeDiagnosingMatcher<T> {

	private final String field;
	private final Matcher<?> value;

	public HasAttributeWithValue(String field, Matcher<?> value) {
		this.field = field;
		this.value = value;
	}

	public static <T> Matcher<T> hasAttribute(String field, Matcher<?> value) {
		return new HasAttributeWithValue<T>(field, value);
	}

	@Override
	protected boolean matchesSafely(T item, Description mismatch) {
		Object actual = Whitebox.getInternalState(item, field);
		if (value.matches(actual))
			return true;
		// On a mismatch the field name is written first, so the inner matcher's mismatch text
		// reads as being about that field.
		mismatch.appendText(field + " ");
		value.describeMismatch(actual, mismatch);
		return false;
	}

	@Override
	public void describeTo(Description description) {
		description.appendText("has attribute " + field + " ").appendDescriptionOf(value);
	}
}
