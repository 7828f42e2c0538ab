package org.zalvotix.admin.alphavps

/**
 * The window is not on AlphaVPS, did not answer, or was closed; [words] is
 * what to say to the person.
 */
class AvAway(words: String) : Exception(words)
