package org.zalvotix.admin.install

import org.zalvotix.admin.app.PairPhase

/**
 * This device is paired with a ZalvoTix installation.
 *
 * One step covers both pairing as an admin and joining with an invitation.
 */
object PairStep : Step() {
    override val id = "pair"
    override val title = "Pairing"

    // Optional when no journey has been chosen.
    override fun optional(x: StepCtx) = x.path == null

    override fun counts(x: StepCtx) = false

    override fun skipNote(x: StepCtx) =
        "This app can't manage what runs in ZalvoTix until it is paired."

    /**
     * Applies on the HAVE_LP and JOIN journeys, or on any server already paired or known to run
     * ZalvoTix. An unknown runsZalvoTix counts as no.
     */
    override fun applies(x: StepCtx): Boolean =
        x.path == PathId.HAVE_LP || x.path == PathId.JOIN ||
            x.server?.let { it.paired != null || it.runsZalvoTix == true } == true

    override fun look(x: StepCtx): StepStatus {
        // With no server, the pairing phase alone decides, and its message becomes the Done text.
        val s = x.server ?: return if (x.c.pair.phase == PairPhase.DONE) {
            StepStatus.Done(x.c.pair.message)
        } else {
            StepStatus.ToDo
        }
        val paired = s.paired ?: return StepStatus.ToDo
        // A recorded pairing issue means the pairing no longer holds.
        if (x.c.pair.issue[s.id] != null) return StepStatus.ToDo
        return StepStatus.Done(if (paired.isMember) "Joined" else "Paired as an admin")
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val pair = x.c.pair
        // A missing value becomes an empty string, so accept always gets two strings.
        val link = choice.values["link"].orEmpty().trim()

        pair.accept(link, choice.values["address"].orEmpty().trim())

        // Joining with an invitation may need a password.
        if (choice.id == "join" && pair.pendingJoin != null) {
            // The password is passed as typed, without trimming.
            pair.join(choice.values["password"].orEmpty())
        }

        // Wait for the pairing to finish, then read its result.
        waitWhile { pair.phase == PairPhase.WORKING }

        return if (pair.phase == PairPhase.DONE) {
            ActResult.Ok(pair.message)
        } else {
            // A blank message falls back so that a failure always has text.
            ActResult.Failed(pair.message.ifBlank { "Nothing happened." })
        }
    }

    override suspend fun verify(x: StepCtx): Verified {
        // Passes when pairing has just finished or the server already records a pairing.
        val ok = x.c.pair.phase == PairPhase.DONE || x.server?.paired != null
        return Verified(ok, x.c.pair.message)
    }

    /**
     * The two texts differ only in saying "invitation" or "pairing link".
     */
    override fun explain(x: StepCtx) = if (x.path == PathId.JOIN) Explain(
        question = "Paste the invitation",
        body = "Paste the invitation link.",
        info = "Someone sent you one: use that.\n" +
            "It's your own server: open its web page, click your name, then Connect the app.",
        guide = "https://docs.example/using/connect-the-app/",
        infoTitle = "Where do I get a pairing link?",
    ) else Explain(
        question = "Paste your pairing link",
        body = "Paste your pairing link.",
        info = "Someone sent you one: use that.\n" +
            "It's your own server: open its web page, click your name, then Connect the app.",
        guide = "https://docs.example/using/connect-the-app/",
        infoTitle = "Where do I get a pairing link?",
    )
}
