package org.zalvotix.admin.status

/**
 * What stands out between the last reading and this one. Only ever fires on a change, so sitting at
 * an unchanged problem does not repeat.
 */
class Alert(val kind: AlertKind, val title: String, val body: String)
