/*
 * Wraps hub.putBack for one KeyHistory entry as a suspend action that returns its nullable String.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.KeyHistory

internal class PutBackKeyAction(private val hub: UsersHub, private val h: KeyHistory) : suspend () -> String? {
    override suspend operator fun invoke(): String? = hub.putBack(h)
}
