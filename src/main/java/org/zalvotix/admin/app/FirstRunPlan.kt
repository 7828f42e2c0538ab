package org.zalvotix.admin.app

/**
 * The First-Run screen's plain talk: what a newly added server needs
 * before it can be used — reach it, read it, sign in, and (where
 * LibreVault is involved) the vault step. Pure and data-only so the
 * screen says what the rules decided.
 */
data class FirstRunPlan(
    val phase: FirstPhase,
    val title: String,
    val line: String,
    val rows: List<FirstRow>,
) {
    /**
     * The vault step is left out of both counts, so an optional LibreVault step never holds the
     * count back. Only connect, status and sign-in decide when done reaches total.
     */
    val done: Int get() = rows.count { it.step != FirstStep.VAULT && it.mark == FirstMark.DONE }
    val total: Int get() = rows.count { it.step != FirstStep.VAULT }

    /** The progress line. When every step but the vault step is done,
     *  it names what is left on the vault side instead of a count. */
    val summary: String get() {
        // True only when every non-vault step is done and some row still isn't, which can only be
        // the vault row. Example: three steps done and the vault ASKING gives "3 steps done ·
        // LibreVault optional".
        val vaultLeft = done == total &&
            rows.count { it.mark == FirstMark.DONE } < rows.size
        return when {
            // Action text is set only once the plan is ready, so these two lines match only a
            // vault row that can be acted on now. Any other unfinished vault row reads as
            // optional.
            vaultLeft && rows.any { it.action == KEYRING_ACTION } -> "$done steps done · Keyring to bring"
            vaultLeft && rows.any { it.action == FIRST_KEYRING_ACTION } -> "$done steps done · Keyring to set up"
            vaultLeft -> "$done steps done · LibreVault optional"
            else -> "${rows.count { it.mark == FirstMark.DONE }} of ${rows.size} done"
        }
    }
    /** The run is stuck and the connect step itself never got done. */
    val connectStuck: Boolean
        get() = phase == FirstPhase.STUCK &&
            rows.firstOrNull { it.step == FirstStep.CONNECT }?.mark != FirstMark.DONE

    /**
     * GRACE_MS of 240_000 is four minutes.
     */
    companion object {
        // How long the first run may take before an unfinished step counts as failed.
        const val GRACE_MS = 240_000L
        // Action on the vault row for bringing an existing Keyring here.
        const val KEYRING_ACTION = "Get my Keyring"
        // Action on the vault row for making a first Keyring.
        const val FIRST_KEYRING_ACTION = "Set up my Keyring"

        fun of(f: FirstRunFacts): FirstRunPlan {
            val dev = f.device
            val srv = f.server
            // Elapsed time is measured against the facts' own grace, and reaching it exactly
            // counts. Example: started at 0, grace 240_000, now 240_000 gives stuck.
            val stuck = f.now - f.startedAt >= f.graceMs
            val ready: Boolean
            val rows = buildList {
                // Where a private network is expected, its being up counts as reached even before
                // the server answers; otherwise only an answer counts.
                val reached = if (f.expectNetwork) f.networkUp else f.answered
                add(
                    if (reached) FirstRow(
                        FirstStep.CONNECT,
                        "Connected to $srv",
                        if (f.expectNetwork) "This $dev's private connection is up" else "It answers",
                        FirstMark.DONE,
                    ) else if (f.networkProblem != null) {
                        // A known network problem is shown as it is.
                        FirstRow(
                            FirstStep.CONNECT,
                            "Connecting to $srv",
                            f.networkProblem,
                            if (stuck) FirstMark.FAILED else FirstMark.WORKING,
                        )
                    } else {
                        if (stuck) FirstRow(
                            FirstStep.CONNECT,
                            "Connecting to $srv",
                            if (f.expectNetwork) "This $dev's private connection to $srv isn't up yet" else "$srv hasn't answered yet",
                            FirstMark.FAILED,
                        ) else FirstRow(
                            FirstStep.CONNECT,
                            "Connecting to $srv",
                            if (f.expectNetwork) "This $dev's private connection is coming up" else "Waiting for it to answer",
                            FirstMark.WORKING,
                        )
                    }
                )
                // The first check counts only once the server is reached,
                // has answered, and its first look is done.
                val read = reached && f.answered && f.firstLookDone

                // Used only when the server is reached but the first look isn't done. Once stuck,
                // it fails and names the server as not answering.
                fun hold() = if (stuck) FirstRow(
                    FirstStep.STATUS,
                    "First check",
                    "$srv hasn't answered it yet",
                    FirstMark.FAILED,
                ) else FirstRow(
                    FirstStep.STATUS,
                    "First check",
                    "Reading how $srv is doing",
                    FirstMark.WORKING,
                )

                // Before the connection, this row waits rather than works, and still turns FAILED
                // once the grace time is over.
                add(
                    if (read) FirstRow(
                        FirstStep.STATUS,
                        "First check",
                        "Done",
                        FirstMark.DONE,
                    ) else if (!reached) FirstRow(
                        FirstStep.STATUS,
                        "First check",
                        "Waits for the connection",
                        if (stuck) FirstMark.FAILED else FirstMark.WAITING,
                    ) else hold()
                )
                // Starts true so a server that needs no sign-in is never held back by this step.
                var signedEnough = true
                if (f.signInNeeded) {
                    // Sign-in is parked on LibreVault only while the vault isn't open and sign-in
                    // hasn't happened. With the vault open it falls through to the ordinary
                    // signing-in rows.
                    val waitsVault = f.signInWaitsOnVault && f.vault != VaultHere.OPEN && !f.signedIn
                    add(
                        if (f.signedIn) FirstRow(
                            FirstStep.SIGN_IN,
                            "Signed in",
                            "With this $dev's own key",
                            FirstMark.DONE,
                        ) else if (!read) FirstRow(
                            FirstStep.SIGN_IN,
                            "Signing in",
                            "Waits for the first check",
                            if (stuck) FirstMark.FAILED else FirstMark.WAITING,
                        ) else if (waitsVault) FirstRow(
                            FirstStep.SIGN_IN,
                            "Signing in",
                            "This $dev's key comes through LibreVault",
                            FirstMark.ACTION,
                        ) else if (stuck) FirstRow(
                            FirstStep.SIGN_IN,
                            "Signing in",
                            f.signInWhy ?: "It didn't work yet",
                            FirstMark.FAILED,
                        ) else FirstRow(
                            FirstStep.SIGN_IN,
                            "Signing in",
                            "With this $dev's own key",
                            FirstMark.WORKING,
                        )
                    )
                    // Signed in, or a key that waits on LibreVault after the
                    // first check, settles this step.
                    signedEnough = f.signedIn || (read && waitsVault)
                }
                // The vault row takes no part here: a run is ready with LibreVault missing, locked
                // or not set up. read already implies reached.
                ready = reached && read && signedEnough
                // The vault row appears only when LibreVault plays a part here.
                if (f.vault != VaultHere.NONE) add(
                    when (f.vault) {
                        // Each vault row except OPEN and ASKING becomes ACTION with its action
                        // text only when ready. Before that it is WAITING with a null action,
                        // which the summary relies on.
                        VaultHere.OPEN -> FirstRow(
                            FirstStep.VAULT,
                            "LibreVault",
                            "Open on this $dev",
                            FirstMark.DONE,
                        )
                        VaultHere.ASKING -> FirstRow(
                            FirstStep.VAULT,
                            "LibreVault",
                            "Looking for it on this $dev",
                            if (ready) FirstMark.WORKING else FirstMark.WAITING,
                        )
                        // A first Keyring is made here; otherwise it is brought
                        // from the server or another device.
                        VaultHere.NOT_SET_UP -> if (f.firstKeyring) FirstRow(
                            FirstStep.VAULT,
                            "Set up your Keyring",
                            "In LibreVault. It also makes your own vault on $srv",
                            if (ready) FirstMark.ACTION else FirstMark.WAITING,
                            action = FIRST_KEYRING_ACTION.takeIf { ready },
                        ) else FirstRow(
                            FirstStep.VAULT,
                            "Bring your Keyring here",
                            if (f.keyringOn)
                                "Kept locked on $srv. Your Keyring password opens all your vaults"
                            else
                                "From your other device, in LibreVault. Your Keyring password opens all your vaults",
                            if (ready) FirstMark.ACTION else FirstMark.WAITING,
                            action = KEYRING_ACTION.takeIf { ready },
                        )
                        VaultHere.NOT_INSTALLED -> FirstRow(
                            FirstStep.VAULT,
                            "LibreVault isn't on this $dev",
                            "It keeps disk and company passwords. You can add it later",
                            if (ready) FirstMark.ACTION else FirstMark.WAITING,
                            action = "Install LibreVault".takeIf { ready },
                        )
                        VaultHere.LOCKED -> FirstRow(
                            FirstStep.VAULT,
                            "LibreVault is locked",
                            "Unlock it when a password is needed",
                            if (ready) FirstMark.ACTION else FirstMark.WAITING,
                            action = "Unlock LibreVault".takeIf { ready },
                        )
                        // NONE never gets here, because the check above adds no vault row for it;
                        // this branch only keeps the when complete.
                        VaultHere.NONE -> error("left out above")
                    }
                )
            }
            // Ready is checked before stuck, so a run that finishes after the grace time still
            // ends READY.
            val phase = when {
                ready -> FirstPhase.READY
                stuck -> FirstPhase.STUCK
                else -> FirstPhase.WORKING
            }
            // Ready, but the Keyring still has to be set up or brought here:
            // the title and line name that one step left.
            val keyringLeft = phase == FirstPhase.READY && f.vault == VaultHere.NOT_SET_UP
            val title: String
            val line: String
            // Only NOT_SET_UP gets the one-step-left wording; a locked or missing LibreVault still
            // gets the plain ready title.
            if (keyringLeft && f.firstKeyring) {
                title = "$srv is connected"
                line = "One step left: set up your Keyring in LibreVault."
            } else if (keyringLeft) {
                title = "$srv is connected"
                line = "One step left: bring your Keyring to LibreVault."
            } else {
                val made = when (phase) {
                    // Rows are in step order, so STUCK names the earliest failed step.
                    FirstPhase.READY -> "$srv is ready on this $dev" to
                        "Everything is set up. Nothing else to do."
                    // Stuck shows the first failed row's line as the reason.
                    FirstPhase.STUCK -> "Couldn't finish getting $srv ready" to
                        (rows.firstOrNull { it.mark == FirstMark.FAILED }?.line
                            ?: "It took too long")
                    FirstPhase.WORKING -> "Getting $srv ready on this $dev" to
                        "This takes a minute or two. Nothing to do meanwhile."
                }
                title = made.first
                line = made.second
            }
            return FirstRunPlan(phase, title, line, rows)
        }
    }
}
