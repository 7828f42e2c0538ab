/*
 * Keeps an empty list of server presets and finds one by alias.
 */
package org.zalvotix.admin.model

/** No bundled server presets. */
object Seed {

    class Preset(
        val alias: String,
        val name: String,
        val provider: Provider,
        val icon: String = "server",
    )

    /** Always empty. */
    val presets: List<Preset> = emptyList()

    /**
     * Returns the first exact alias match; since the list is empty, this is always null.
     */
    fun preset(alias: String): Preset? = presets.firstOrNull { it.alias == alias }
}
