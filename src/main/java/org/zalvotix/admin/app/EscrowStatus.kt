/*
 * Carries the escrow state, item count and key flag parsed by EscrowRead.status.
 */
package org.zalvotix.admin.app

class EscrowStatus(val state: String, val items: Int, val keyRegistered: Boolean)
