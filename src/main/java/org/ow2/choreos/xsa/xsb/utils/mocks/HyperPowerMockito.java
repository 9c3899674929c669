package org.ow2.choreos.xsa.xsb.utils.mocks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;

/**
 * A PowerMockito mock that holds the state of a new instance, so that real methods work on real
 * fields, and that `new` returns in the classes prepared for test.
 */
public class HyperPowerMockito {

	/** @param fieldTypes the fields of these types get a fresh instance of their own */
	public static <T> T mock(Class<T> type, Answer<?> answer, Class<?>... fieldTypes) throws Exception {
		T mock = PowerMockito.mock(type, answer);
		T instance = type.newInstance();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass())
			for (Field field : c.getDeclaredFields())
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					Object value = field.get(instance);
					for (Class<?> fieldType : fieldTypes)
						if (field.getType() == fieldType)
							value = fieldType.newInstance();
					field.set(mock, value);
				}
		PowerMockito.whenNew(type).withAnyArguments().thenReturn(mock);
		return mock;
	}
}
