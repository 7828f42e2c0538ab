package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.CompanyMail
import org.zalvotix.admin.app.MailPolicy
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderInfo

/**
 * One reading of a provider: the pills a card shows under the logo and the
 * longer text behind them, covering the free-credit offer and whether this
 * app knows that provider's mail settings.
 */
object ProviderTags {
    /** The word a preview card carries. The badge and the detail text both read this. */
    const val NOT_TESTED = "Not tested yet"

    /** The word a card with a free-credit offer carries. */
    const val FREE_CREDIT = "Free credit"

    /** Every fact this provider carries, turned into the pills a card shows. */
    fun pills(p: ProviderInfo): List<Pair<String, Color>> = listOfNotNull(
        // Written out as a word, not signalled by a colour alone.
        if (p.preview && !p.ready) NOT_TESTED to Lp.Amber else null,
        p.freeCredit?.let { FREE_CREDIT to Lp.Green },
        CompanyMail.of(p.id)?.let { fact ->
            fact.policy.word to
                if (fact.policy == MailPolicy.OPEN) Lp.Green else Lp.Amber
        },
    )

    /** The notes on testing, free credit and mail, or null when there are none. */
    fun info(p: ProviderInfo): String? {
        val parts = mutableListOf<String>()
        // Notes follow the order of the pills: testing first, then free credit, then mail.
        notTestedInfo(p)?.let(parts::add)
        p.freeCredit?.let { credit ->
            parts += "${credit.text}. ${p.name} sets this offer. It varies, and it " +
                "can change or end at any time. ${Brand.name} only connects you to " +
                "${p.name} and does not handle the credit. Checked ${credit.checked} " +
                "at ${credit.url}."
        }
        // A provider CompanyMail has no fact for gets neither a mail note nor a mail pill.
        CompanyMail.of(p.id)?.let { fact ->
            val what = when (fact.policy) {
                // The when lists every MailPolicy without an else, so a new policy will not
                // compile until it has wording here.
                MailPolicy.OPEN -> "lets email out"
                MailPolicy.ON_REQUEST -> "blocks email from new servers until you ask it to allow it"
                MailPolicy.BLOCKED -> "blocks email from its servers"
            }
            parts += "${p.name} $what. Read on ${fact.checked} at ${fact.url}. " +
                "Companies change this, so ${Brand.name} always checks the server " +
                "itself once it exists, and that answer wins."
        }
        // Notes are split by a blank line. With none, the join yields an empty string, which is
        // returned as null so callers can drop the section.
        return parts.joinToString("\n\n").ifBlank { null }
    }

    /** The note a preview card needs, or null when the provider has been tested. */
    fun notTestedInfo(p: ProviderInfo): String? =
        if (p.preview && !p.ready)
            "${Brand.name} has not tried its connection to ${p.name} on a real " +
            "account yet. It follows the company's published guide, so expect " +
            "rough edges, and check what the app does before you rely on it."
        else null

    /**
     * A dialog body followed by this provider's notes, or null when there is
     * nothing to say.
     */
    fun withInfo(base: String?, p: ProviderInfo): String? =
        listOfNotNull(base, info(p)).joinToString("\n\n").ifBlank { null }
}
