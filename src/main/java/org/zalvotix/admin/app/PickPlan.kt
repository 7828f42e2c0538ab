package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider

internal suspend fun Wizard.runPickPlan(
        hp: HostingProvider, onQuote: () -> Unit, pl: Plan, pc: Place) {
    try {
        quote = withContext(p.io) { hp.quote(pl, pc, subsidiary) }
        // Providers that take the key with the order need the key list on the buy step.
        if (hp.keyAtOrder) loadKeys()
        // Moving to the buy step comes only after the quote and keys load, so any failure leaves
        // the wizard here.
        step = WStep.BUY
        buyPhase = Phase.IDLE
        buyMessage = ""
        onQuote()
    } catch (failure: HostFailure) {
        // A failure with a link shows its full message beside the link; others get a shortened
        // detail.
        if (failure.link != null) {
            quoteError = failure.message
            quoteLink = failure.link
        } else {
            // Show the part of the failure after its first ": ", or the answer code if that is empty.
            val detail = failure.message?.substringAfter(": ", "")?.take(160).orEmpty()
            val shown = detail.ifBlank { "answer ${failure.code}" }
            quoteError = "${hp.name} would not price that: $shown"
        }
    } catch (e: Exception) {
        quoteError = "Couldn't reach ${hp.name}."
    } finally {
        // Cleared in every path.
        quoteBusy = false
    }
}
