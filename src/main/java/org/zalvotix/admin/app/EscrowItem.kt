/*
 * Holds an id, a secret string and named string fields, with no logic.
 */
package org.zalvotix.admin.app

class EscrowItem(
    val id: String,
    val secret: String,
    val fields: Map<String, String>,
)
