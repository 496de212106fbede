// Stand-in for the maker's annotation of the same name.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a value that is maybe <code>null</code>.
 */
@Documented
public @interface Nullable {
}
