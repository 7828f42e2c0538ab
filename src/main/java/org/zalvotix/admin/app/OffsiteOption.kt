/*
 * One entry in the off-site choice list that OffsiteHub.options builds.
 */
package org.zalvotix.admin.app

/**
 * enabled is always false for LP_CONNECT, and false for MAKE_NEW when SSH or a fully automated
 * host is missing.
 */
class OffsiteOption(val kind: OffsiteKind, val enabled: Boolean, val note: String)
