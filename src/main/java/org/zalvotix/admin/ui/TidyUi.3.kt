package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.TidyBsState
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server

@Composable private fun ChecksCard(c: Controller, s: Server, v: TidyView?) {
  // checkLines always returns two or three rows, so the title reads "two" or "three" and never
  // another count.
  val lines = checkLines(c, s, v)
  LpCard {
    CardTitle(
      LpIcons.checkCircle, "Checked first",
      "Nothing is removed unless all ${if (lines.size == 3) "three" else "two"} pass",
    ) { }
    lines.forEachIndexed { i, row ->
      EntryBox(i == 0) {
        CheckRow(
          name = row.name, detail = row.detail,
          tone = row.tone, waiting = row.waiting, step = row.step,
        )
      }
    }
  }
}

/**
 * The check rows shown on the checks card, numbered 1..n in the order they
 * run. The row for the copy on the backup server appears only when one is
 * set, so there are always two or three rows.
 */
private fun checkLines(c: Controller, s: Server, v: TidyView?): List<CheckLine> {
  val nowMs = c.p.now()
  val offMs = tz(c)
  val core = v?.core
  val peer = v?.bsServer?.name
  val lines = ArrayList<CheckLine>(3)
  var step = 1

  // 1 - newest backup here
  lines += when {
    core == null -> CheckLine(
      MoveTone.GREY, "Newest backup here", "Looking…", step, true,
    )
    // The app count is left out at zero and reads "1 app" or "4 apps" otherwise.
    core.pass -> CheckLine(
      MoveTone.GREEN,
      "Newest backup here",
      listOfNotNull(
        core.newestTime?.let { tidyTime(it, nowMs, offMs) },
        core.newestApps.takeIf { it > 0 }
          ?.let { "$it ${if (it == 1) "app" else "apps"}" },
        "opened and read",
      ).joinToString(" · "),
      step,
    )
    core.newestTime == null -> CheckLine(
      MoveTone.AMBER,
      "Newest backup here",
      core.why ?: "No backup was found on ${s.name}",
      step,
    )
    // These branches are tried in order. By this point newestTime is non-null, so the
    // restore-failed branch below can use it with !!.
    !core.newestRead -> CheckLine(
      MoveTone.AMBER,
      "Newest backup here",
      core.why ?: "The newest backup couldn't be opened and read",
      step,
    )
    // The newest backup was read; only the restore failed, so this row stays green.
    core.restorePass == false -> CheckLine(
      MoveTone.GREEN,
      "Newest backup here",
      listOfNotNull(core.newestTime!!.let { tidyTime(it, nowMs, offMs) }, "opened and read")
        .joinToString(" · "),
      step,
    )
    else -> CheckLine(
      MoveTone.AMBER,
      "Newest backup here",
      core.why ?: "The newest backup is too old",
      step,
    )
  }
  step++

  // 2 - the same backup on the backup server, only when one is set
  if (v != null && v.bsServer != null) {
    val name = "Same backup on ${peer}"
    lines += when (v.bsState) {
      TidyBsState.WORKING -> CheckLine(
        MoveTone.GREY, name, "Asking ${peer}…", step, true,
      )
      // The DONE state is expected to carry a result in bs. A missing one throws here.
      TidyBsState.DONE -> v.bs!!.let { b ->
        if (b.pass) CheckLine(
          MoveTone.GREEN,
          name,
          listOfNotNull(
            b.newestTime?.let { "Arrived ${tidyTime(it, nowMs, offMs).removePrefix("Today ")}" },
            "opened and read",
          ).joinToString(" · "),
          step,
        ) else CheckLine(
          MoveTone.AMBER,
          name, b.why ?: "The copy on ${peer} didn't pass its check",
          step,
        )
      }
      TidyBsState.OLD -> CheckLine(
        MoveTone.GREY,
        name, "Update ${peer} to check this",
        step,
      )
      TidyBsState.FAILED -> CheckLine(
        MoveTone.AMBER,
        name, v.bsMessage.ifBlank { "$peer couldn't be asked" },
        step,
      )
      // Any other state: the view's message, or when this check runs.
      else -> CheckLine(
        MoveTone.GREY,
        name, v.message.ifBlank { "Checked after the newest backup here" },
        step,
      )
    }
    // The step only advances when this row was added, so the restore row is numbered 2 or 3 with
    // no gap.
    step++
  }

  // 3 - a file actually restores
  lines += if (core == null) CheckLine(
    MoveTone.GREY,
    "A file restores", "One file from each app put back in a test folder",
    step,
  ) else when (core.restorePass) {
    true -> CheckLine(
      MoveTone.GREEN,
      "A file restores", "One file from each app put back in a test folder",
      step,
    )
    // At most three app names are listed. Five failures show as "Didn't restore: a, b, c…". An
    // empty list falls back to why, then to the fixed text.
    false -> CheckLine(
      MoveTone.AMBER,
      "A file restores",
      core.restoreFailed.ifEmpty { null }
        ?.let { "Didn't restore: ${it.take(3).joinToString(", ")}${if (it.size > 3) "…" else ""}" }
        ?: core.why ?: "A file couldn't be put back",
      step,
    )
    // No restore result yet.
    null -> CheckLine(
      MoveTone.GREY,
      "A file restores", "Tried once the newest backup reads",
      step,
    )
  }
  return lines
}
