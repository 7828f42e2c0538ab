package org.zalvotix.admin.app

/** The provider link's most recent result: its connection state, the message
 *  and when it was checked. */
class ProviderLink(val conn: ConnState, val message: String, val checkedAt: Long)
