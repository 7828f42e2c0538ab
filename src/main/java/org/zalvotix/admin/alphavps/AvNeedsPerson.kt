package org.zalvotix.admin.alphavps

/**
 * AlphaVPS wants something only the person can do in the window (sign in, prove
 * they are a person); [words] tells them what.
 */
class AvNeedsPerson(val words: String) : Exception(words)
