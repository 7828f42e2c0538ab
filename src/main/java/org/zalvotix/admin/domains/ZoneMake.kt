/*
 * Represents zone-creation outcomes; the confirmation outcome defers its work to a callback.
 */
package org.zalvotix.admin.domains

/**
 * Outcome of creating a domain's zone.
 */
sealed class ZoneMake {
    class Made(val nameservers: List<String>, val already: Boolean = false) : ZoneMake()
    /**
     * Calling confirm returns another ZoneMake, which may itself be a further confirmation.
     */
    class NeedsConfirm(val summary: String, val confirm: () -> ZoneMake) : ZoneMake()
    class Unavailable(val reason: String, val url: String?) : ZoneMake()
}
