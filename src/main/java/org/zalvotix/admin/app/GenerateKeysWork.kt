/*
 * Creates WgKeys through Wg.generate, passing the object held at c.p.crypto.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

private suspend fun DevicesHub.generateKeys(): WgKeys =
    Wg.generate(c.p.crypto)
