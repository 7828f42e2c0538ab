package org.zalvotix.admin.app

/** One line of progress: how many steps are set up, and how many need
 *  attention or are waiting on the user. */
class Summary(val done: Int, val total: Int, val attention: Int, val waiting: Int) {
    /**
     * Example: Summary(3, 5, 1, 2) gives "3 of 5 set up · 1 needs attention · 2 waiting on you".
     */
    val text: String get() = buildString {
        append("$done of $total set up")
        if (attention > 0) append(" · ").append(if (attention == 1) "1 needs attention" else "$attention need attention")
        if (waiting > 0) append(" · ").append("$waiting waiting on you")
    }
}
