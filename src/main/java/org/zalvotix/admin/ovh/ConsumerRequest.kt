package org.zalvotix.admin.ovh

/** A consumer key together with the page that validates it. */
class ConsumerRequest(
    val consumerKey: String,
    /** The page that validates [consumerKey]. */
    val validationUrl: String,
)
