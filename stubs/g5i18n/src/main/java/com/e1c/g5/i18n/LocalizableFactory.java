// Stand-in for the maker's factory of localizable strings: formats each method's default string.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates implementations of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

	private LocalizableFactory() {
	}

	/**
	 * Implements the given interface: each method returns its {@link DefaultString} pattern
	 * formatted with the call's arguments.
	 *
	 * @param <T>
	 *            Interface type.
	 * @param type
	 *            Interface.
	 * @return the implementation.
	 */
	public static <T> T create(final Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
						args)));
	}
}
