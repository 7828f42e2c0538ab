package org.zalvotix.admin.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.Server

// Runs a background system job: tries ZalvoTix's own runner first (user level), then escalates to a
// root command, and falls back to a live terminal when neither could run.
internal class RootJobRunner(
  private val inst: Controller, private val sv: Server,
  private val key: String, private val jobName: String, private val verb: String, private val tab: String,
  private val lpArgs: String?, private val rootCmd: String, private val lpDone: String, private val rootDone: String,
  private val route: ((Int) -> Unit)?,
) {
  suspend fun run() {
    // An empty how means no path ran, which later selects the terminal fallback; code -1 is then
    // never reported.
    var how = ""; var code = -1; var why = ""
    try {
      if (lpArgs != null) {
        val (r, e) = withContext(inst.p.io) { inst.loginRun(sv, lpArgs, null, 1_800_000) }
        if (r != null && r.exit == 0) { how = lpDone; code = 0 }                       // user level: no password
        else if (r != null && !inst.needsPassword(r) && r.exit != 127 && !r.out.contains("not installed")) {
          how = lpDone; code = r.exit; why = "ZalvoTix's task ended with exit code ${r.exit}."  // it started but failed
        } else why = e.orEmpty()                      // couldn't even start (e.g. needs a password): escalate
      }
      if (how.isEmpty()) {
        val (r, e) = withContext(inst.p.io) { inst.rootRun(sv, rootCmd, 3_600_000) }
        if (r != null) { how = rootDone; code = r.exit
          if (r.exit != 0) why = "It ended with exit code ${r.exit}." }
        else if (why.isEmpty()) why = e.orEmpty()
      }
    } catch (e: CancellationException) { inst.systemJobs.remove(sv.id); throw e
    } catch (e: Exception) { why = "Something went wrong (${e::class.simpleName})." }
    // Runs on every path, including caught exceptions and the terminal fallback.
    inst.systemJobs.remove(sv.id)
    if (how.isEmpty()) {                      // no background way: a live terminal is the fallback
      inst.jobNote(sv, key, "$jobName: needs a terminal", "", false)
      inst.say("No background way to ${verb.lowercase()} ${sv.name} without a password${if (why.isBlank()) "" else " ($why)"}. " +
        "It opens in a terminal, where you can sign in yourself.", false)
      inst.runInTab(sv, "$jobName: ${sv.name}", tab); return
    }
    inst.p.log("system job ${sv.name}: $jobName via $how exit $code")
    inst.jobNote(sv, key, "$jobName on ${sv.name} ${if (code == 0) "finished" else "failed"}",
      if (code == 0) "" else why, false)
    val msg = if (code == 0)
        // lpDone doubles as the message, first letter uppercased.
        if (how == lpDone) "${sv.name}: ${how.replaceFirstChar { it.uppercase() }}."
        else "Finished on ${sv.name}."
      else "$jobName didn't finish on ${sv.name}. $why".trim()
    inst.say(msg, code != 0)
    inst.activity.appTaskEnded(sv, jobName, code == 0); inst.checkNow(sv, false); route?.invoke(code)
  }
}
