/**
 * Makes parameters in this package non-null by default, which is why gssNew marks its own
 * parameter Nullable.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.auth.linux.gssapi.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
