package org.zalvotix.admin.app

import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

// Run the fixes for one server, one step at a time, keeping the shown steps and percent up to date.
// NET_SILENT gets three times the usual step limit. A step that does not finish in time is
// cancelled and ends the run with a message saying so.
internal suspend fun GetBackInHub.fixServer(plan: List<FixKind>, server: Server) {
  try {
    plan.forEachIndexed { i, kind ->
      // This step is working now; the ones behind it are done; the ones after it wait.
      steps[server.id] = plan.mapIndexed { j, x ->
        FixStep(if (j < i) x.done else x.doing, if (j < i) LineState.OK else if (j == i) LineState.WAIT else LineState.WAIT)
      } + FixStep("Checking you can sign in", LineState.WAIT)
      // With three steps plus sign-in, the steps show 5, 30 and 55 percent.
      percent[server.id] = (i * 100 / (plan.size + 1)) + 5
      val work = c.scope.async(c.p.io) { runFix(this@fixServer, server, kind) }
      val limit = if (kind == FixKind.NET_SILENT) stepLimitMs * 3 else stepLimitMs
      // withTimeoutOrNull gives null both on timeout and when fixError reports no error, so
      // isCompleted tells a finished step from one cut off.
      val err = withTimeoutOrNull(limit) { awaitFixError(work) } ?: if (work.isCompleted) null
      else {
        // The work runs in c.scope, not under this coroutine, so the timeout alone would leave it
        // running.
        work.cancel()
        "${server.name} didn't answer in time. The step was stopped. Pair again with a code."
      }
      c.p.log("backin fix ${kind.name} -> ${if (err == null) "ok" else "stopped"}")
      if (err != null) {
        failure[server.id] = err
        percent[server.id] = 100
        steps[server.id] = plan.mapIndexed { j, x ->
          FixStep(if (j < i) x.done else x.doing, if (j < i) LineState.OK else if (j == i) LineState.BAD else LineState.WAIT)
        } + FixStep("Checking you can sign in", LineState.WAIT)
        // A step that needs a new code asks for it; the others stop here.
        if (kind != FixKind.ENGINE_BLOCKED && kind != FixKind.ENGINE_ALLOW && kind != FixKind.NET_OFF)
          askCode[server.id] = true
        return
      }
    }
    // Every step ran. Poll every 2 seconds, up to 24 seconds, until the server is reachable.
    steps[server.id] = plan.map { FixStep(it.done, LineState.OK) } +
        FixStep("Checking you can sign in", LineState.WAIT)
    percent[server.id] = 90
    var waited = 0
    var settled = false
    // Waited counts 0 through 24000, so reach is checked up to 13 times.
    while (!settled && waited <= 24_000) {
      if (withContext(c.p.io) { probeFixedServer(this@fixServer, server) } == Reach.ONLINE) settled = true
      else { withContext(c.p.io) { waitTwoSeconds(this@fixServer) }; waited += 2_000 }
    }
    if (settled) {
      c.reach[server.id] = Reach.ONLINE
      steps[server.id] = plan.map { FixStep(it.done, LineState.OK) } +
          FixStep("Signed in", LineState.OK)
      percent[server.id] = 100
      c.pair.load(server)
    } else {
      steps[server.id] = plan.map { FixStep(it.done, LineState.OK) } +
          FixStep("Checking you can sign in", LineState.BAD)
      failure[server.id] = "The private network is ready, but ${server.name} hasn't answered " +
          "yet. Check again in a moment."
    }
  } finally {
    // This also runs after the early return on a failed step and on cancellation, while failure
    // and steps stay for display.
    fixing.remove(server.id); percent.remove(server.id); facts.remove(server.id)
    look(server); c.checkOne(server)
  }
}
