package org.zalvotix.admin.provider

/**
 * What a finished order hands back.
 *
 * [orderId] and [payUrl] are null when the company gave none.
 */
class Purchase(val orderId: String?, val payUrl: String?)
