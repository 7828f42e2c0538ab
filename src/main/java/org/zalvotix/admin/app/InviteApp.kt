package org.zalvotix.admin.app

/** An app an invite can grant, by id and title. */
class InviteApp(val id: String, val title: String, val tagline: String? = null)
