package org.zalvotix.admin.domains

/** A readable failure reported from the provider.
 *
 *  code — the HTTP status, when the provider answered with one; zero otherwise.
 *
 *  link / addressRefused — extra detail about why the request was turned away.
 *
 *  uncertain — the outcome of the request is not known. */
class DnsException(
    message: String,
    val code: Int = 0,
    val link: String? = null,
    val addressRefused: Boolean = false,
    val uncertain: Boolean = false,
    /** No zone exists for this domain yet. */
    val needsDomain: Boolean = false,
    /** The provider's own wording of the failure, when it gave one. */
    val said: String? = null,
) : Exception(message)
