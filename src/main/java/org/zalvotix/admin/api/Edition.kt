package org.zalvotix.admin.api

/**
 * A build of the app for one brand or customer: it adds its pages, server tabs, cards,
 * settings sections, probes and actions to [Extensions] when [EditionBoot] starts it.
 */
interface Edition {
    /** The edition API version it was written for; the app accepts 1 to [Extensions.apiVersion]. */
    val apiVersion: Int

    /** Adds this edition's parts. If it throws, everything it added is taken out again. */
    fun register()
}
