// Stand-in for the maker's annotation of the same name.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Marks the parameters in a package as {@link Nonnull} unless annotated otherwise.
 */
@Documented
public @interface ParametersAreNonnullByDefault {
}
