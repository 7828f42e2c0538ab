package org.zalvotix.admin.provider

import org.zalvotix.admin.brand.Brand

/**
 * How much of a job [Brand.name] does for you, and how.
 */
enum class ProviderLevel(val words: String, val hint: String) {
    /**
     * The company has an API, so [Brand.name] can buy and manage through it.
     */
    FULL("Fully automatic", "The company has an API for buying and managing, so ${Brand.name} does everything once a key is connected."),

    /**
     * There is no API, so the operator does the buying and tells [Brand.name] where that bought
     * thing is; [Brand.name] does the rest over SSH.
     */
    HALF("Half automatic", "No customer API. You buy on the company's website and tell ${Brand.name} the address; it does the rest over SSH."),

    /** There is no API. [Brand.name] works through the company's own website in a private window. */
    WINDOW("Through its website", "No customer API, so ${Brand.name} works through the company's own website in a private window. You sign in and pay there yourself; the app does the rest."),

    /**
     * The company serves exactly one job and none of the others.
     */
    SINGLE("Single job", "Used for one thing (a storage box, a DNS host, a VPN) and nothing else."),
}
