package org.zalvotix.admin.provider

/** One size a server can be set to, as the provider names and prices it.
 *  [monthly] null = the provider does not quote it;
 *  [current] marks our size. */
class ResizeOption(
    val code: String,
    val name: String,
    val specs: String,
    val monthly: Double?,
    val currency: String?,
    val current: Boolean = false,
)
