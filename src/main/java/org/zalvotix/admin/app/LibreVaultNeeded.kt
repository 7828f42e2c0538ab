package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.AllowState
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus

/**
 * Shared "we need LibreVault to proceed" lines and actions. Each line is fixed text, so
 * screens can recognise it again by exact match or prefix.
 */
object LibreVaultNeeded {

    /**
     * This starts with the LOCKED line, so it also matches isVaultLine by prefix. isWaiting treats
     * it as a wait, not an error.
     */
    const val SILENT = "Unlock LibreVault to continue. The saved password is used as soon as it is open."

    /** Quiet wait while LibreVault has not answered yet. */
    const val WAITING = "Waiting for LibreVault to answer."

    /** Quiet wait while LibreVault is opening the vaults. */
    const val OPENING = "Waiting for LibreVault to open your vaults."

    /** Fragments that mark a line as a passive LibreVault wait. */
    private val WAIT_MARKS = listOf(
        "LibreVault has not said",
        "LibreVault does not give it back yet",
        "isn't in LibreVault yet",
        "can't be read from LibreVault",
        WAITING,
        OPENING
    )

    /** The one-line ask for the given vault status. */
    fun line(status: SecretsStatus): String = when (status) {
        SecretsStatus.NOT_INSTALLED -> "Install LibreVault to keep passwords and keys."
        SecretsStatus.LOCKED -> "Unlock LibreVault to continue."
        // Available but refused to keep the secret.
        SecretsStatus.AVAILABLE -> "LibreVault refused to keep that. Open LibreVault, allow " +
            Brand.name + ", then try again."
    }

    /** The ask shown when a key could not be read: unlock if locked, otherwise allow. */
    fun keyLine(status: SecretsStatus): String =
        if (status == SecretsStatus.LOCKED) "Unlock LibreVault, then press Unlock again."
        else "Allow " + Brand.name + " in LibreVault, then press Unlock again."

    /** Lines that carry the vault situation, matched by prefix. */
    fun isVaultLine(text: String): Boolean =
        text.startsWith("Unlock LibreVault") ||
        text.startsWith("Allow " + Brand.name + " in LibreVault")

    /** True for either of the [keyLine] texts. */
    fun isKeyLine(text: String): Boolean =
        text == keyLine(SecretsStatus.LOCKED) ||
        text == keyLine(SecretsStatus.AVAILABLE)

    /** True only when LibreVault reports that this app was declined or refused. */
    fun refusedForSure(c: Controller): Boolean {
        // Any other secrets backend gives null here, so the answer is false.
        val state = (c.p.serverSecrets as? LibreVaultSecrets)?.allowState
        return state == AllowState.DECLINED || state == AllowState.REFUSED
    }

    /** The full-screen waiting guidance for the current vault state. */
    fun waitLine(c: Controller): String {
        val st = c.secrets.status
        // Order matters. Install and unlock asks come before approval, and "opening" is reported
        // only once none of those apply.
        return when {
            st == SecretsStatus.NOT_INSTALLED -> line(st)
            st == SecretsStatus.LOCKED ->
                // No vaults yet means first-time setup rather than unlocking.
                if (notSetUp(c)) setUpLine(c) else line(st)
            // Waiting for the user to allow this app in LibreVault.
            c.vaultApprovalWaiting || (c.p.serverSecrets as? LibreVaultSecrets)?.notAllowed == true ->
                "Allow " + Brand.name + " in LibreVault to continue."
            (c.p.serverSecrets as? LibreVaultSecrets)?.opening == true -> OPENING
            else -> WAITING
        }
    }

    /** Is this wizard line a passive wait, i.e. eligible for the LibreVault voice? Matched
     *  by the exact phrasings produced here and by the wait fragments. */
    fun isWaiting(c: Controller, text: String): Boolean {
        // A "root login: " label is stripped so labelled and unlabelled copies read the same.
        val t = text.substringAfter("root login: ").trim()
        // A blank line, or one holding only the label, is never a wait.
        if (t.isEmpty()) return false
        if (isVaultLine(t) || isKeyLine(t) || t == SILENT ||
            t == line(SecretsStatus.LOCKED) || t == setUpLine(c)) return true
        // The "refused" line counts as a wait only until LibreVault reports DECLINED or REFUSED.
        // After that it is a real refusal and must not get the wait voice.
        if (t == line(SecretsStatus.AVAILABLE)) return !refusedForSure(c)
        return WAIT_MARKS.any { t.contains(it) }
    }

    /** Start the LibreVault installer when it can be fetched from here. */
    fun install(c: Controller) {
        if (c.canFetchLibreVault()) c.installLibreVault()
    }

    /** True when LibreVault reports that no vault has been set up yet. */
    fun notSetUp(c: Controller): Boolean {
        c.secretsRev // read so callers re-evaluate when the secrets revision changes
        return (c.p.serverSecrets as? LibreVaultSecrets)?.vaultSetUp == false
    }

    /** The first-time ask: set LibreVault up on this device. */
    fun setUpLine(c: Controller): String =
        "Set up LibreVault on this " +
            (if (c.p.device.kind == "android") "phone" else "computer") + "."

    /** Setting up is done by opening LibreVault, the same as unlocking. */
    fun setUp(c: Controller) = unlock(c)

    /** True while a tracked vault interaction is running, for showing a spinner. */
    var unlocking by androidx.compose.runtime.mutableStateOf(false)
        private set

    /** How long the spinner waits for the vault to become available before giving up. */
    const val UNLOCK_SPINNER_MS = 10000L

    fun unlock(c: Controller) = tracked(c) { (c.p.serverSecrets as? LibreVaultSecrets)?.openUnlock() }

    /** Run a vault interaction with the [unlocking] spinner, which stays on until the
     *  secrets become available or [UNLOCK_SPINNER_MS] passes. */
    fun tracked(c: Controller, open: suspend () -> Unit) {
        // Set before launching so the spinner shows at once. The finally clears it even if open()
        // throws or the scope is cancelled.
        unlocking = true
        c.scope.launch {
            try {
                open()
                var waited = 0L
                // Polls every 250 ms, so at most 40 checks within 10000 ms, and stops early once
                // secrets are available. Only delay time is counted, so the time spent in open()
                // adds to the total.
                while (!c.secretsAvailable && waited < UNLOCK_SPINNER_MS) {
                    delay(250)
                    waited += 250
                }
            } finally { unlocking = false }
        }
    }

    /** Record [retry] to run after unlocking, then open LibreVault. */
    fun unlockThen(c: Controller, retry: () -> Unit) {
        // Stored before opening so it is in place when the unlock finishes. A later call
        // overwrites a retry still pending.
        c.retryAfterUnlock = retry
        unlock(c)
    }
}
