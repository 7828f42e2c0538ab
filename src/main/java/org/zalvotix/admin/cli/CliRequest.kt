package org.zalvotix.admin.cli

/**
 * The json choice is kept apart from args, not as one of its entries.
 */
class CliRequest(
    val spec: CliSpec,
    val args: Map<String, String>,   // the options the command was given
    val json: Boolean,
)
