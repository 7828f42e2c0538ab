/*
 * Plain descriptor of a partner app; badge defaults to "Recommended", audience to everyone, icon
 * to null and computerUrl to empty.
 */
package org.zalvotix.admin.platform

class PartnerApp(val id: String, val pkg: String, val title: String, val line: String, val info: String,
                 val apkUrl: String, val jsonUrl: String, val cert: String,
                 val badge: String? = "Recommended",
                 val audience: Audience = Audience.EVERYONE,
                 val icon: String? = null,
                 val computerUrl: String = "")
