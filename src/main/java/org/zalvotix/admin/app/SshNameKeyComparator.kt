package org.zalvotix.admin.app

/** Sorts the empty key first; the rest are compared with a leading `1`. */
internal class SshNameKeyComparator : Comparator<String> {
    /**
     * Example: "" sorts before "a", and "a" against "b" compares as "1a" against "1b".
     */
    override fun compare(a: String, b: String): Int =
        compareValues(if (a == "") "" else "1" + a, if (b == "") "" else "1" + b)
}
