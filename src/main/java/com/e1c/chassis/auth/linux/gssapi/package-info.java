/**
 * Declares parameters in the public authenticator API non-null by default.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.auth.linux.gssapi;

import com.e1c.annotations.ParametersAreNonnullByDefault;
