package org.zalvotix.admin.alphavps

/** AlphaVPS answered and refused what was asked; [words] is its reason, for the person. */
class AvRefused(val words: String) : Exception(words)
