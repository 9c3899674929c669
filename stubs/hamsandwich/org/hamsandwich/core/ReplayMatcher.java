/* Stand-in for the hamsandwich matcher library (not served by the registry), written from its callers. */
package org.hamsandwich.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.hamcrest.Matcher;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * on(type) gives a proxy that records the getter called on it; replayMatcher then calls that
 * getter on the matched item and matches what it returns.
 */
public class ReplayMatcher {

	private static final ThreadLocal<Method> recorded = new ThreadLocal<Method>();

	public static <T> T on(Class<T> type) {
		return Mockito.mock(type, new Answer<Object>() {
			@Override
			public Object answer(InvocationOnMock invocation) {
				recorded.set(invocation.getMethod());
				return null;
			}
		});
	}

	@SafeVarargs
	public static <I, O> Matcher<I> replayMatcher(O ignored, Matcher<? super O>... matchers) {
		final Method getter = recorded.get();
		recorded.remove();
		return new AdaptingMatcher<I, O>(matchers) {
			@SuppressWarnings("unchecked")
			@Override
			public O get(I in) throws CannotAdaptException {
				if (!getter.getDeclaringClass().isInstance(in))
					throw new CannotAdaptException("no " + getter.getName() + " on " + in);
				try {
					return (O) getter.invoke(in);
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new CannotAdaptException(e.toString());
				}
			}
		};
	}
}
