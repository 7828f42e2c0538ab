package org.zalvotix.admin.contabo

/** An operating system a Contabo instance can be installed from. */
class ContaboImage(
    val id: String,
    val name: String,
    val version: String?
)
