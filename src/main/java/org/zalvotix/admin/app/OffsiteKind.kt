/*
 * The five off-site backup choices, which OffsiteHub.options lists in this same order.
 */
package org.zalvotix.admin.app

enum class OffsiteKind { USE_MINE, MAKE_NEW, OWN_SERVER, LP_CONNECT, NOT_NOW }
