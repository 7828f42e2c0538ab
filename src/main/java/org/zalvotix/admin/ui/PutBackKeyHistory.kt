/*
 * Puts h back through c.users and reports the returned error or "Put back." through say.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.KeyHistory

suspend fun putBackKeyHistory(c: Controller, h: KeyHistory) {
    val err = c.users.putBack(h)
    if (err != null) c.say(err, true) else c.say("Put back.")
}
