package org.zalvotix.admin.app

/** What the screen knows about the keys a server holds for itself. */
class KeptState(val kind: Kind, val at: Long = 0, val note: String = "") {
    /**
     * [at] and [note] default to 0 and empty when a kind carries neither.
     */
    enum class Kind {
        /** not read yet. */
        CHECKING,

        /** the server holds its own keys; [at] says when it last kept them. */
        KEPT,

        NOT_YET,

        NEEDS_VAULT,

        NOTHING,

        UNAVAILABLE,
    }
}
