/*
 * Lists four slot kinds: MINE, KEYFILE, EXTRA and UNKNOWN, in that order.
 */
package org.zalvotix.admin.app

enum class SlotKind { MINE, KEYFILE, EXTRA, UNKNOWN }
