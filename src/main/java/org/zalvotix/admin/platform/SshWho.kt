package org.zalvotix.admin.platform

/** Who holds the credential for a connection. */
sealed interface SshWho {
    object Login : SshWho

    object ReadOnly : SshWho

    object ManagedAlone : SshWho

    /**
     * A CharArray, unlike a String, can be overwritten once the password is used.
     */
    class Password(val secret: CharArray) : SshWho

    /** [pub] is the public key; [pubFile] is the same key as a file, if there is one. */
    class Key(val pub: String, val pubFile: String?) : SshWho

    /** A private key in PEM form; never shown by [toString]. */
    class Pem(val pem: String) : SshWho {
        override fun toString() = "Pem(***)"
    }
}
