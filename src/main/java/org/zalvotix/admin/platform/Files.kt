package org.zalvotix.admin.platform

/**
 * Implementers supply the synchronous pickers. The callback overloads default to calling them, so
 * a platform that cannot block must override both.
 */
public interface Files {
    /** Whether this build can pick a file at all. */
    public val available: Boolean get() = true
    /** Where to save, or null to cancel. */
    public fun pickSave(suggested: String): String?
    /** A file to open, or null to cancel. */
    public fun pickOpen(): String?

    /** Where to save, handed over when it is chosen. The default bridges the synchronous
     *  [pickSave]. */
    public fun pickSave(suggested: String, then: (String?) -> Unit) {
        // Runs before returning, on the caller's thread; null means cancelled.
        then(pickSave(suggested))
    }

    /** As [pickSave], for opening. */
    public fun pickOpen(then: (String?) -> Unit) {
        then(pickOpen())
    }

    /** What a location should be called; by default the path itself. */
    public fun label(path: String): String = path

    public fun read(path: String): String
    public fun write(path: String, text: String)
}
