/*
 * Holds push details as plain data: an optional ntfy string plus addresses.
 */
package org.zalvotix.admin.oneapp

class PushInfo(val ntfy: String?, val addresses: List<String>)
