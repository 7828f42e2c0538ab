package org.zalvotix.admin.app

/**
 * The keys a server kept for itself, as read back from its escrow items.
 * [at] is when it last kept anything.
 */
class KeptKeys(
    val serverId: String,
    /** What the server calls itself. */
    val name: String,
    val at: Long,
    val items: List<EscrowItem>,
) {
    // Backup places that have a ":repo" item, ordered by index.
    fun places(): List<KeptPlace> =
        items.mapNotNull { EscrowRead.placeOf(it.id)?.let { n -> n to it } }
            .groupBy({ it.first }, { it.second })
            .filterValues { group -> group.any { it.id.endsWith(":repo") } }
            .map { (n, group) ->
                // a place without a Location falls back to a numbered name
                val where = group.firstNotNullOfOrNull { it.fields["Location"] }.orEmpty()
                // Only places with a ":repo" item get here. Location, Type and Host each come from
                // the first item of the group that has them. A missing Type or Host stays empty,
                // and a blank Location uses the numbered name.
                KeptPlace(
                    n,
                    where.ifBlank { "Backup place $n" },
                    group.firstNotNullOfOrNull { it.fields["Type"] }.orEmpty(),
                    group.firstNotNullOfOrNull { it.fields["Host"] }.orEmpty(),
                )
            }
            .sortedBy { it.index }

    // The items recorded for one backup place.
    fun itemsOf(place: Int): List<EscrowItem> =
        items.filter { EscrowRead.placeOf(it.id) == place }
}
