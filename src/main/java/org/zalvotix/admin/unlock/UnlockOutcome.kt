package org.zalvotix.admin.unlock

/** What happened when the phone tried to unlock a server's data disk. */
enum class UnlockOutcome {
    /** The unlock went through. */
    UNLOCKED,
    /** The passphrase was handed over; recognised by the "while waiting for PID" pause text. */
    SENT,
    /** The passphrase was wrong. */
    WRONG_PASSWORD,
    /** The maximum number of tries was exceeded. */
    TOO_MANY_TRIES,
    /** The server was not ready yet: try again later. */
    NOT_READY,
    /** This host's key is not known yet. */
    HOST_KEY_UNKNOWN,
    /** This host's key has changed. */
    HOST_KEY_CHANGED,
    /** The key offered was not accepted. */
    KEY_REFUSED,
    /** No server answered: unreachable, connection refused, or timed out. */
    NO_ANSWER,
    /** The attempt ran out of time. */
    TIMED_OUT,
    /** Anything else; the result's detail carries the last line of output. */
    OTHER,
}
