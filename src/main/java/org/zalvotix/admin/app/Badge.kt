package org.zalvotix.admin.app

/** A list badge: a count left, done, or none. */
sealed class Badge {
    /**
     * The count still left.
     */
    class Left(val n: Int) : Badge()
    object Done : Badge()
    object None : Badge()
}
