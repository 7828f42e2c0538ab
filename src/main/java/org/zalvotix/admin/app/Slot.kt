/*
 * Pairs an integer n with a SlotKind; n has no range check.
 */
package org.zalvotix.admin.app

class Slot(val n: Int, val kind: SlotKind)
