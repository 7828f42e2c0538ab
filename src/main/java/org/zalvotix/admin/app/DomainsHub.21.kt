package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.provider.ProviderCatalogue

class DomainsHub {
    companion object

    internal val controller = Controller()

    /** The host each domain is being moved to. */
    internal val moveTarget = HashMap<String, String>()

    /** Picks a domain's move up again where it waits on the registrar to change the nameservers. */
    fun resumeWait(d: String, hostId: String) {
        // A domain that already has a move in progress is left alone, so a second resume never
        // replaces its state.
        if (moves[d] != null) return
        val h = host(hostId) ?: return
        controller.scope.launch {
            // A failed nameserver lookup still resumes the wait, just with no current nameservers.
            val ns = try {
                withContext(controller.p.io) { nsLookup(h, d) }
            } catch (e: Exception) { emptyList() }
            // Checked again because another move for this domain may have started while the lookup
            // was suspended.
            if (moves[d] != null) return@launch
            // Purge is set only when the domain is registered through the namecheap host and is
            // moving to a different host.
            val reg = host("namecheap") is NamecheapHost &&
                (inventory["namecheap"] ?: emptyList()).any { it.name == d && it.registered } &&
                hostId != "namecheap"
            moveTarget[d] = hostId
            moves[d] = DnsMoveState(d, hostId, MovePhase.SET_NAMESERVERS,
                "Waiting for your registrar. This can take a few hours.",
                currentNs = ns, purge = reg, resumed = true)
            watchMove(d)
        }
    }

    /**
     * A pasted key applies only when its selector matches the key's selector.
     */
    internal fun useDkimPaste(k: DkimKey, it: DkimKey) = it.selector == k.selector

    /** Maps a copy step to the progress ticks shown for a domain. */
    private fun tickHandler(d: String): (String) -> Unit = { step ->
        when (step) {
            "write" -> setTicks(d, 1, 1..2)
            "verify" -> setTicks(d, 3, 3..3)
            "read" -> setTicks(d, 0, 0..0)
            else -> {}
        }
    }

    /** The catalogue's base id of a provider id. */
    private fun companyId(x: String): String = ProviderCatalogue.baseId(x)

    /** A record value made comparable: trimmed, unquoted, without a trailing dot, in lower case. */
    private fun norm(v: String): String = v.trim().trim('"').trimEnd('.').lowercase(Locale.ROOT)

    private fun recordLabel(r: RRset): CharSequence = "${r.type} ${r.name}"

    val buy = DomainBuy(this)

    val security = DomainSecurity(this)

    val dnsApps = DnsForApps(this)

    class CopyResult(
        val total: Int,
        val applied: Int,
        val dropped: List<String>,
        val verified: Boolean,
        val problem: String?,
    ) {
        fun sentence(ok: Boolean): String {
            // With nothing dropped, the suffix is empty and the sentence ends at the copy count.
            val skipped = if (dropped.isEmpty()) ""
                else " ${dropped.joinToString(", ")} records cannot be held there and were not copied."
            return if (ok) "$applied of $total records were copied and read back from the new list.$skipped"
            else buildString {
                append("Only $applied of $total records could be copied")
                if (problem != null) append(" (${problem})")
                append(", and the new list did not read back as the old one.")
                append(skipped)
            }
        }
    }

    val moves = mutableStateMapOf<String, DnsMoveState>()

    val plans = DomainPlans(this)

    class RdapFacts(val registrar: String?, val expires: String?)

    /** The copy did not leave two lists that match. */
    private class CopyFailed(val result: CopyResult) : Exception()
}
