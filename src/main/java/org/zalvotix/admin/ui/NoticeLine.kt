package org.zalvotix.admin.ui

/** One line in the list — which is either a notice on its own, or a run of
 * notices folded into one. */
sealed class NoticeLine {
    abstract val key: String
    abstract val sort: String

    class One(val e: NoticeEntry) : NoticeLine() {
        override val key get() = e.key
        override val sort get() = e.sort
    }

    class Many(val list: List<NoticeEntry>) : NoticeLine() {
        /**
         * Prefixed so it differs from the first entry's own key; an empty list throws.
         */
        override val key get() = "g-" + list.first().key
        /**
         * The group sorts by its greatest member.
         */
        override val sort get() = list.maxOf { it.sort }
    }
}
