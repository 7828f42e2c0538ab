package org.zalvotix.admin.platform

/** Outcome of setting up the first keyring. */
public enum class FirstKeyring {
    DONE,

    HAS_KEYRING,

    NOT_HERE,

    TOO_OLD,

    FAILED,
}
