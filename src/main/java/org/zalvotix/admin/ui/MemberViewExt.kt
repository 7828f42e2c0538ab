package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller

/** The person this device is signed in as on the member server shown: the id the server knows
 *  them by, and whether the provider's one-time password still waits to be replaced. */
internal class MePerson(val ref: String, val needsPasswordChange: Boolean)

/** Null while the page shows no server this device is a member of. */
internal val Controller.mePerson: MePerson?
    get() = pageServer?.paired?.takeIf { it.isMember && it.person.isNotBlank() }
        ?.let { MePerson(it.person, it.needsPassword) }
