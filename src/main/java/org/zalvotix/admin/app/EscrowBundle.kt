/*
 * Groups escrow items under one id, as a plain holder with no logic.
 */
package org.zalvotix.admin.app

class EscrowBundle(
    val id: String,
    val items: List<EscrowItem>,
)
