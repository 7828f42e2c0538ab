package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/**
 * Parsed skin: art per UI slot plus colors, fonts and layout. null = fall back to the
 * built-in default.
 */
data class SkinData(
    val container: SkinArt? = null,
    val containerBody: Color? = null,  // solid backing color for the container
    val containerBlur: Float = 0f,  // blur radius applied to the backdrop behind the container
    val row: SkinArt? = null,
    val rowHover: SkinArt? = null,
    val rowWarn: SkinArt? = null,
    val rowError: SkinArt? = null,
    val chip: SkinArt? = null,
    val chipHover: SkinArt? = null,
    val backdrop: String? = null,   // app backdrop image
    val backdropDim: Float = 0f,   // darkening amount for the backdrop; 0 = none
    val buttonPrimary: SkinArt? = null,  // primary buttons
    val buttonSecondary: SkinArt? = null,  // secondary buttons
    val tab: SkinArt? = null,
    val tabSelected: SkinArt? = null,
    val header: SkinArt? = null,
    val fontBody: SkinFont? = null,   // body text family
    val fontTitle: SkinFont? = null,  // title/heading family
    val titleAccent: List<Color> = emptyList(),  // gradient stops for title text
    val rowSelected: SkinArt? = null,  // selected row fill
    val backdropMotion: Boolean = true,
    val layout: SkinLayout = SkinLayout(),
) {
    /**
     * Data-class equality against an all-defaults instance, so any field moved off its default
     * makes the skin non-empty, including backdropMotion = false or a non-zero containerBlur. A
     * new field's default must mean "no skin", or isEmpty changes meaning.
     */
    val isEmpty: Boolean get() = this == SkinData()

    /** Every image referenced by this skin, including the backdrop. */
    val images: List<String>
        get() = listOfNotNull(container, row, rowHover, rowWarn, rowError, chip, chipHover, buttonPrimary, buttonSecondary, tab, tabSelected, header, rowSelected).map { it.image } + listOfNotNull(backdrop)

    /** Every font file referenced by this skin. */
    val fonts: List<String>
        get() = listOfNotNull(fontBody, fontTitle).flatMap { listOfNotNull(it.regular, it.semibold, it.bold) }
}
