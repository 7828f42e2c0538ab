package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * For each server in the list, remove a specific key fingerprint and report
 * the outcome.
 */
suspend fun removeKeysAndReport(where: List<Server>, c: Controller, fp: String) {
    // Servers are handled one after another, in list order.
    for (s in where) {
        // Only a non-null result from removeKey is reported; null stays silent.
        c.bank.removeKey(s, fp)?.let { c.say(it, true) }
    }
}
