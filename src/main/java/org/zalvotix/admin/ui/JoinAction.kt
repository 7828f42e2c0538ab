package org.zalvotix.admin.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.PairStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.Installer

/** Joins through the pair link and password. On success clears "joinPw", records the selected server
 *  and goes to "joined"; a failure is stored under "joinError"; a keeper is requested when needed.
 *  "joinBusy" is always cleared afterwards. */
internal suspend fun joinServer(ins: Installer, link: String, pw: String, d: SnapshotStateMap<String, String>, c: Controller) {
    // The finally clears joinBusy even if ctx() or act throws, including on coroutine
    // cancellation.
    try {
        val ctx = ins.ctx()
        val choice = StepChoice(
            "join", "Join",
            values = mapOf("link" to link, "password" to pw),
        )
        // Only Ok removes joinPw; Failed and NeedsKeeper leave it in place. serverId is read from
        // c.selected after act returns.
        when (val r = PairStep.act(ctx, choice)) {
            is ActResult.Ok -> { d.remove("joinPw"); ins.serverId = c.selected; ins.go("joined") }
            is ActResult.Failed -> { d["joinError"] = r.message }
            is ActResult.NeedsKeeper -> ins.needKeeper("join")
        }
    } finally { d.remove("joinBusy") }
}
