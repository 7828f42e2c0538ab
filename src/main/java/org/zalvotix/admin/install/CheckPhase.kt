package org.zalvotix.admin.install

/**
 * Where a read-only re-check of the server stands.
 */
enum class CheckPhase { DONE, CHECKING, COULDNT }
