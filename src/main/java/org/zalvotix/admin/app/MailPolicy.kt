package org.zalvotix.admin.app

/** Outbound-mail policy, with the label shown for it. */
enum class MailPolicy(val word: String) {
    /**
     * Each word is the full label, including the "Email:" prefix.
     */
    OPEN("Email: allowed"),
    ON_REQUEST("Email: needs a request"),
    BLOCKED("Email: blocked"),
}
