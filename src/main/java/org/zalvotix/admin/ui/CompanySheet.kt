package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

/**
 * This is a plain top-level var rather than Compose state, so assigning it does not by itself
 * recompose anything.
 */
var CompanyDetailsOpen: String? = null

/**
 * The provider / data-centre sheet. One widget for both, told apart by
 * the [ProviderJob].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompanySheet(
    c: Controller,
    info: ProviderInfo,
    job: ProviderJob,
    close: () -> Unit,
    /**
     * The action this sheet was opened with, if any: its label and what
     * it runs before the sheet closes.
     */
    action: Pair<String, () -> Unit>? = null,
) {
    // The provider's own art, else a server or a globe by job.
    val art = TopicArt.forProvider(
        info.id,
        if (job == ProviderJob.SERVERS) TopicArt.server else TopicArt.globe,
    )

    // With no tagline, the provider's level words stand in as caption, both here and in the
    // TopicBlock below.
    LpSheet(
        title = info.name,
        sub = info.tagline ?: info.level.words,
        onClose = close,
        lead = { ProviderLogo(info.id, 36.dp, info.name) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // Why a link to this provider was refused, if it was.
            LinkRefusedCards(c, info.id)

            // The frame everything reads against.
            TopicBlock(
                title = info.name,
                subtitle = info.tagline ?: info.level.words,
                icon = LpIcons.cloud,
                art = art,
                content = {
                    subRow("What this company does", info.about)
                },
            )

            // Where it is; a flag leads the row when there is one.
            val flags = Flags.has(info.country)
            // The leading slot is null, not an empty lambda, when Flags has no flag for the home
            // country.
            PageRow(
                LpIcons.home,
                "Based in ${info.country}",
                subtitle = null,
                leading = if (flags) {
                    {
                        CountryFlag(
                            info.country,
                            Modifier,
                            22.dp,
                        )
                    }
                } else {
                    null
                },
            )

            // The card appears only when at least one server country is given. Its caption counts
            // every code in serversIn, flagged or not.
            if (info.serversIn.isNotEmpty()) {
                PageCard(
                    LpIcons.globe,
                    "Where its servers are",
                    sub = plural(info.serversIn.size, "country", "countries"),
                ) {
                    // Codes with a flag go in the wrap row and the rest are listed by name below
                    // it, so no country in serversIn is dropped, whether or not it has a flag.
                    val (known, unknown) = Flags.split(info.serversIn)
                    if (known.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            for (code in known) CountryFlag(code, Modifier, 22.dp)
                        }
                    }
                    if (unknown.isNotEmpty()) {
                        Text(
                            Flags.nameList(unknown),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // What the app can do with this provider.
            PageCard(
                LpIcons.bolt,
                "What ${Brand.name} can do",
                tone = Lp.green,
            ) {
                // Only a server host is described with resale in mind; the data-centre job always
                // passes false here.
                Text(
                    ProviderTags.capability(info, resale = job == ProviderJob.SERVERS),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // A server host's caveat, if it has one.
            if (job == ProviderJob.SERVERS) info.caveat?.let {
                // The caveat shows only for the SERVERS job, even when a data-centre provider
                // carries one.
                PageRow(LpIcons.infoCircle, "How it works", it, tone = TileTone.ORANGE)
            }

            // A null result means there is nothing untested to report, and the row is left out.
            ProviderTags.notTestedInfo(info)?.let {
                PageRow(LpIcons.alert, "Not tested yet", it, tone = TileTone.ORANGE)
            }

            CompanyFacts.prices(info.id)?.let {
                PageRow(LpIcons.activity, "Prices", it)
            }

            // Blank privacy text, not just empty text, hides the row.
            if (info.privacy.isNotBlank()) {
                PageRow(LpIcons.shield, "Privacy", info.privacy, tone = TileTone.PURPLE)
            }

            info.freeCredit?.let {
                PageRow(LpIcons.star, "New accounts", it.text, tone = TileTone.GREEN)
            }

            CompanyFacts.site(info)?.let { url ->
                PageRow(
                    LpIcons.external,
                    "${info.name}'s site",
                    null,
                    onClick = { c.openUrl(url, true) },
                )
            }

            // The action this sheet was opened for, if any: runs it, then
            // closes the sheet.
            action?.let { (label, run) ->
                PillButton(
                    label,
                    icon = LpIcons.check,
                    onClick = { run(); close() },
                    style = PillStyle.PRIMARY,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * One country's flag, centred in a fixed-size tile.
 */
@Composable
private fun FlagTile(code: String) {
    // The 42dp box, not the 22dp flag, sets the tile's footprint, so tiles stay the same size.
    Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
        CountryFlag(code, height = 22.dp)
    }
}

/** A titled line under the company's topic; nothing when [text] is null. */
@Composable
private fun subRow(title: String, text: String?) {
    if (text != null) InfoLine(title, text)
}
