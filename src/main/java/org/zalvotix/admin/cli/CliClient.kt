/*
 * Sends one parsed command to the running app and prints what comes back. `run` parses argv with
 * CliParse and passes a Run request to `ask`. `ask` sends it on the "cli" channel, turns a missing
 * reply or a known error into a local Answer, and otherwise reads text, json and code from the
 * reply's data. The code becomes the process exit status.
 */
package org.zalvotix.admin.cli

import java.io.File
import java.io.PrintStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.InstanceReply
import org.zalvotix.admin.platform.SingleInstance

/**
 * Runs one command against the app that is open. It takes `send` as a function, and `ask` uses
 * the app's single-instance channel by default.
 */
object CliClient {

    class Answer(val text: String, val json: String, val code: Int)

    /**
     * Builds a local answer whose json is {"error": text}, so JSON mode still prints an object
     * when the app sent no data.
     */
    private fun own(text: String, code: Int): Answer = Answer(
        text = text,
        json = JsonObject(mapOf("error" to JsonPrimitive(text))).toString(),
        code = code
    )

    fun ask(
        dir: File,
        req: CliRequest,
        send: (File, String, Map<String, String>) -> InstanceReply? =
            { d, c, a -> SingleInstance.send(d, c, a, 800L, replyMs = 300_000) }
    ): Answer {
        // "cmd" is added after req.args, so it replaces any "cmd" key in the args. A null reply
        // means no app answered, which gives code 3.
        val r = send(dir, "cli", req.args + ("cmd" to req.spec.id)) ?: return own(
            "Open ${Brand.name} first. The app must be running and unlocked on this computer " +
                "for this command.",
            3
        )
        if (!r.ok) {
            // Each known error string gets its own advice, and all of them exit with 1.
            return when (r.error) {
                "unknown command" -> own(
                    "The open ${Brand.name} is older than this command line. " +
                        "Update the app and open it again.",
                    1
                )
                "not allowed" -> own(
                    "${Brand.name} didn't accept this command. Close and open the app again, " +
                        "then try again.",
                    1
                )
                "unsupported version" -> own(
                    "The open ${Brand.name} is a different version from this command line. " +
                        "Update the app and open it again.",
                    1
                )
                else -> own("${Brand.name} couldn't run that. Look in the app window.", 1)
            }
        }
        val data = r.data
        return Answer(
            text = data["text"] ?: "",
            json = data["json"] ?: "",
            code = data["code"]?.toIntOrNull() ?: 1
        )
    }

    /** Parse, talk, print. */
    fun run(
        argv: List<String>,
        dir: File,
        out: PrintStream = System.out,
        err: PrintStream = System.err,
        send: ((File, String, Map<String, String>) -> InstanceReply?)? = null
    ): Int {
        // Help text exits 0 on stdout, and usage mistakes exit 2 on stderr.
        when (val p = CliParse.parse(argv)) {
            is CliParsed.Say -> { out.println(p.text); return 0 }
            is CliParsed.Mistake -> { err.println(p.text); return 2 }
            is CliParsed.Run -> {
                // ask's default channel is used unless a send function is passed in.
                val a = if (send != null) ask(dir, p.request, send) else ask(dir, p.request)
                // Code 5 is not a failure, so its text stays on stdout.
                val bad = a.code != 0 && a.code != 5
                // stdout gets only JSON. For example, code 3 prints the error object there and the
                // "Open … first" text to stderr.
                if (p.request.json) {
                    out.println(a.json)
                    if (bad) err.println(a.text)
                } else {
                    (if (bad) err else out).println(a.text)
                }
                return a.code
            }
        }
    }
}
