package org.zalvotix.admin.app

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server

/** Adds ([on]) or removes the location held in [loc] for the librebackup
 *  source [source] on [server]. Single quotes in the values are escaped for
 *  the shell. */
internal suspend fun addOrRemoveSourceLocation(
    hub: LibreBackupHetznerHub,
    server: Server,
    source: String,
    on: Boolean,
    loc: Ref.ObjectRef<String>,
): Pair<JsonObject?, String?> =
    hub.call(
        server,
        "\$S librebackup source locations '${source.replace("'", "'\\''")}' --${if (on) "add" else "remove"}" +
            " '${loc.element.replace("'", "'\\''")}' --json 2>&1\n",
        170,
    )
