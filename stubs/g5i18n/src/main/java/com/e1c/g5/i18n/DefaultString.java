// Stand-in for the maker's annotation of the same name.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The message pattern (java.text.MessageFormat) of a localizable method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {

	/**
	 * @return the pattern.
	 */
	String value();
}
