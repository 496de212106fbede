// Stand-in for the maker's annotation of the same name.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a value that is never <code>null</code>.
 */
@Documented
public @interface Nonnull {
}
