/*
 * Immutable holder of two nullable flags, where null is neither true nor false, plus at.
 */
package org.zalvotix.admin.app

class BackInFacts(val answered: Boolean?, val internet: Boolean?, val at: Long)
