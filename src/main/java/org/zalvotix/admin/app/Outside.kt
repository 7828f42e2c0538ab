/*
 * Pairs a HostLook with a text line and an optional extra string, which defaults to null.
 */
package org.zalvotix.admin.app

class Outside(val look: HostLook, val line: String, val other: String? = null)
