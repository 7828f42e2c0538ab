package org.zalvotix.admin.alphavps

/**
 * What a plan's order form offers: the operating systems ([images]), the places
 * ([regions]), the billing cycles and whether it has a label (hostname) field.
 */
data class OrderForm(
    val images: List<AvOption>,
    val regions: List<AvLocation>,
    val cycles: List<String>,
    val labelField: Boolean,
) {
    /** The operating systems offered. */
    val oses: List<AvOption> get() = images

    /** The Debian 12 option, or null when the form has none. */
    val debian: AvOption? get() = images.firstOrNull { debian12.containsMatchIn(it.label) }

    /** The places offered. */
    val locations: List<AvLocation> get() = regions

    private companion object {
        val debian12 = Regex("""(?i)\bDebian\s*12\b""")
    }
}
