package org.zalvotix.admin.ui

/** Splits [countries] into those [Flags] can draw and the rest, each in the given order. */
fun Flags.split(countries: List<String>): Pair<List<String>, List<String>> = countries.partition { has(it) }

/** The countries as one readable line, e.g. "Chile, Peru". */
fun Flags.nameList(countries: List<String>): String = countries.joinToString(", ")
