/*
 * Pairs a provider's connection state with a message that defaults to empty.
 */
package org.zalvotix.admin.app

class ProviderState(val conn: ConnState, val message: String = "")
