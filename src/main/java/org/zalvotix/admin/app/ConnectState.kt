package org.zalvotix.admin.app

/** One relay's view as reported by the core; `state` is passed through untranslated. */
class ConnectState(val enrolled: Boolean, val enabled: Boolean, val relay: String, val state: String)
