package org.zalvotix.admin.ui

/** Layout flags chosen by the active skin ([SkinLayout]), read from
 *  BrandSkin.current. Each accessor answers one question; a missing or
 *  unknown value reads as the default. */
object Layouts {
    /**
     * A getter, so each read follows the current skin; with no skin or layout, every flag reads
     * false.
     */
    private val l get() = BrandSkin.current?.layout

    /** Section groups in a top bar (nav="top"). */
    val topNav get() = l?.nav == "top"

    /** Tile grid home (dashboard="grid"). */
    val grid get() = l?.dashboard == "grid"

    /** Hero server page (pageHeader="hero"). */
    val hero get() = l?.pageHeader == "hero"

    /** Card-style server page (serverPage="cards"). */
    val serverCards get() = l?.serverPage == "cards"
}
