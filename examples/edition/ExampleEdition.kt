package org.zalvotix.example

import org.zalvotix.admin.api.Edition
import org.zalvotix.admin.api.EditionCard
import org.zalvotix.admin.api.EditionRow
import org.zalvotix.admin.api.EditionTag
import org.zalvotix.admin.api.ExtPage
import org.zalvotix.admin.api.ExtServerTab
import org.zalvotix.admin.api.ExtTone
import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.ui.LpIcons

/**
 * An example edition, built in with the sources by `mvn -Pedition` (README): one page in the rail,
 * listing the servers, and one tab on each server. `zalvotix://ext/hello` opens the page.
 */
class ExampleEdition : Edition {
    override val apiVersion = Extensions.apiVersion

    override fun register() {
        Extensions.pages += ExtPage("hello", "Hello", LpIcons.grid, sub = "The example edition's page") { ctx ->
            EditionCard("Your servers", LpIcons.server, "${ctx.servers.size} saved in ${ctx.brandName}") {
                ctx.servers.forEachIndexed { i, s ->
                    EditionRow(LpIcons.server, s.name, s.host, first = i == 0) { ctx.openServer(s.id, "ext:hello-tab") }
                }
            }
        }
        Extensions.serverTabs += ExtServerTab("hello-tab", "Hello", "The example edition's tab") { s, _ ->
            EditionCard("${s.name} in the example edition", LpIcons.server) {
                EditionRow(LpIcons.server, s.host, "Logs in as ${s.user}", first = true)
                EditionTag(if (s.online) "Online" else "Not reached", if (s.online) ExtTone.GOOD else ExtTone.WARN)
            }
        }
    }
}
