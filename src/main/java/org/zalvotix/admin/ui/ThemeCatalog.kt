package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/**
 * Holds every palette as a fixed value; the object and all of its palettes are built once, on
 * first access.
 */
object ThemeCatalog {
    // Opaque color from a 0xRRGGBB value.
    private fun colorFromHex(hex: Long): Color = Color(0xFF000000L or hex)
    /**
     * Channels come in as 0..255 and are divided by 255f so the result stays fractional; dividing
     * by the integer 255 would turn every channel below 255 into 0. Alpha is passed through
     * unchanged and is already on the 0..1 scale. Example: (8, 110, 160, 0.75f) becomes roughly
     * (0.031, 0.431, 0.627, 0.75).
     */
    private fun colorFromRgba(r: Int, g: Int, b: Int, al: Float): Color =
        Color((r / 255f), (g / 255f), (b / 255f), al)

    /**
     * Dark palette: among the status and ink fields only statusError is given, so the others, and
     * isLight, come from Palette's defaults. accentGlow is 0f here, while AURORA and VIOLET use 4f
     * and EMBER uses 1f.
     */
    val OCEAN = Palette(
        id = "ocean", name = "Ocean",
        canvas = colorFromHex(0x5FE0FF), surface1 = colorFromHex(0x3D7DFF), surface2 = colorFromHex(0x0B7FB0),
        surface3 = colorFromHex(0x1557B8), surface4 = colorFromHex(0x1D4F9A), hairline = colorFromHex(0x12306A),
        loud = colorFromHex(0x0A1634), quiet = colorFromHex(0x0A1434), muted = colorFromHex(0x0F2152),
        charcoal = colorFromHex(0x060B22),
        heroGradEnd = colorFromRgba(8, 110, 160, 0.75f),
        heroGradPop = colorFromRgba(28, 64, 168, 0.85f),
        heroGradDeep = colorFromRgba(12, 32, 96, 0.8f),
        onHero = colorFromHex(0x7AA8FF),
        tone = "Dark", particle = "night-glass",
        accentDeep = colorFromHex(0x26C7FF), accentBright = colorFromHex(0x26C7FF), accentGlow = 0f,
        heroGradOn = colorFromHex(0x0C1A48), heroGradOff = colorFromHex(0x173A7C),
        statusError = colorFromHex(0xFF8A84)
    )

    val AURORA = Palette(
        id = "aurora", name = "Aurora",
        canvas = colorFromHex(0x5EEAD4), surface1 = colorFromHex(0xA3E635), surface2 = colorFromHex(0x0B8274),
        surface3 = colorFromHex(0x0A5C72), surface4 = colorFromHex(0x0F5A66), hairline = colorFromHex(0x0B3A4C),
        loud = colorFromHex(0x07182A), quiet = colorFromHex(0x07161F), muted = colorFromHex(0x0B2A30),
        charcoal = colorFromHex(0x05101A),
        heroGradEnd = colorFromRgba(16, 150, 110, 0.65f),
        heroGradPop = colorFromRgba(14, 100, 140, 0.9f),
        heroGradDeep = colorFromRgba(10, 60, 80, 0.8f),
        onHero = colorFromHex(0xA3E635),
        tone = "Dark", particle = "night-aurora",
        accentDeep = colorFromHex(0x45E3C8), accentBright = colorFromHex(0x9BE15D), accentGlow = 4f,
        heroGradOn = colorFromHex(0x05202A), heroGradOff = colorFromHex(0x0C3B44),
        statusError = colorFromHex(0xFF8F95)
    )

    val VIOLET = Palette(
        id = "violet", name = "Violet",
        canvas = colorFromHex(0xB79BFF), surface1 = colorFromHex(0xFF9BD6), surface2 = colorFromHex(0x7C4DFF),
        surface3 = colorFromHex(0x4B2BD1), surface4 = colorFromHex(0x4A2A9A), hairline = colorFromHex(0x2C1768),
        loud = colorFromHex(0x150B34), quiet = colorFromHex(0x140A38), muted = colorFromHex(0x231258),
        charcoal = colorFromHex(0x0B0626),
        heroGradEnd = colorFromRgba(150, 60, 200, 0.6f),
        heroGradPop = colorFromRgba(100, 50, 210, 0.92f),
        heroGradDeep = colorFromRgba(60, 24, 130, 0.8f),
        onHero = colorFromHex(0xFF9BD6),
        tone = "Dark", particle = "night-violet",
        accentDeep = colorFromHex(0xA98BFF), accentBright = colorFromHex(0xFF8FD0), accentGlow = 4f,
        heroGradOn = colorFromHex(0x170C3E), heroGradOff = colorFromHex(0x34186F),
        statusError = colorFromHex(0xFF8A84)
    )

    val EMBER = Palette(
        id = "ember", name = "Ember",
        canvas = colorFromHex(0xFFB36B), surface1 = colorFromHex(0xFF7A9A), surface2 = colorFromHex(0xC2410C),
        surface3 = colorFromHex(0x9F1239), surface4 = colorFromHex(0x6A2A4A), hairline = colorFromHex(0x3C1A40),
        loud = colorFromHex(0x1A0D26), quiet = colorFromHex(0x1A0A24), muted = colorFromHex(0x2C1236),
        charcoal = colorFromHex(0x0E0618),
        heroGradEnd = colorFromRgba(214, 90, 70, 0.55f),
        heroGradPop = colorFromRgba(120, 40, 120, 0.9f),
        heroGradDeep = colorFromRgba(70, 22, 80, 0.8f),
        onHero = colorFromHex(0xFF7A9A),
        tone = "Dark", particle = "night-ember",
        accentDeep = colorFromHex(0xFFAE4A), accentBright = colorFromHex(0xFF7A3D), accentGlow = 1f,
        heroGradOn = colorFromHex(0x2C1210), heroGradOff = colorFromHex(0x57230F),
        statusError = colorFromHex(0xFF9A8A)
    )

    val ROSE = Palette(
        id = "rose", name = "Rose",
        canvas = colorFromHex(0xFF9CCF), surface1 = colorFromHex(0xFFB36B), surface2 = colorFromHex(0xC2185B),
        surface3 = colorFromHex(0x8E1A6C), surface4 = colorFromHex(0x802854), hairline = colorFromHex(0x501B36),
        loud = colorFromHex(0x290F1C), quiet = colorFromHex(0x2C111F), muted = colorFromHex(0x461B30),
        charcoal = colorFromHex(0x1A0A12),
        heroGradEnd = colorFromRgba(136, 37, 50, 0.6f),
        heroGradPop = colorFromRgba(122, 31, 77, 0.85f),
        heroGradDeep = colorFromRgba(70, 22, 63, 0.8f),
        onHero = colorFromHex(0xFFB36B),
        tone = "Dark", particle = "night-rose",
        accentDeep = colorFromHex(0xFF8EC4), accentBright = colorFromHex(0xFFB3A7), accentGlow = 0f,
        heroGradOn = colorFromHex(0x301221), heroGradOff = colorFromHex(0x58223D),
        statusError = colorFromHex(0xFF93A3)
    )

    /**
     * canvas and surface2 are the same literals as OCEAN's, written out again rather than shared,
     * so retinting OCEAN does not carry over here.
     */
    val GRAPHITE = Palette(
        id = "graphite", name = "Graphite",
        canvas = colorFromHex(0x5FE0FF), surface1 = colorFromHex(0x9CA3AF), surface2 = colorFromHex(0x0B7FB0),
        surface3 = colorFromHex(0x1D5FA8), surface4 = colorFromHex(0x4D535C), hairline = colorFromHex(0x31353A),
        loud = colorFromHex(0x1A1C1E), quiet = colorFromHex(0x1C1E21), muted = colorFromHex(0x2D3034),
        charcoal = colorFromHex(0x101213),
        heroGradEnd = colorFromRgba(75, 81, 99, 0.45f),
        heroGradPop = colorFromRgba(63, 74, 90, 0.65f),
        heroGradDeep = colorFromRgba(42, 47, 50, 0.6f),
        onHero = colorFromHex(0x9CA3AF),
        tone = "Dark", particle = "night-graphite",
        accentDeep = colorFromHex(0x5FE0FF), accentBright = colorFromHex(0x9CA3AF), accentGlow = 0f,
        heroGradOn = colorFromHex(0x1F2124), heroGradOff = colorFromHex(0x393C42),
        statusError = colorFromHex(0xFF8A84)
    )

    /**
     * First of the three "Black" tone palettes, which keep hero gradient alphas lower (0.4 to 0.6
     * here, 0.3 to 0.5 for ONYX) than the "Dark" palettes, whose alphas run from 0.45 to 0.92.
     */
    val MIDNIGHT = Palette(
        id = "midnight", name = "Midnight",
        canvas = colorFromHex(0x5AA9FF), surface1 = colorFromHex(0x7AA8FF), surface2 = colorFromHex(0x1D6FE0),
        surface3 = colorFromHex(0x1347B0), surface4 = colorFromHex(0x132141), hairline = colorFromHex(0x0D1529),
        loud = colorFromHex(0x070B15), quiet = colorFromHex(0x080C16), muted = colorFromHex(0x0D1424),
        charcoal = colorFromHex(0x05070D),
        heroGradEnd = colorFromRgba(17, 23, 69, 0.4f),
        heroGradPop = colorFromRgba(14, 29, 62, 0.6f),
        heroGradDeep = colorFromRgba(10, 23, 36, 0.55f),
        onHero = colorFromHex(0x7AA8FF),
        tone = "Black", particle = "night-midnight",
        accentDeep = colorFromHex(0x3B8CFF), accentBright = colorFromHex(0x3B8CFF), accentGlow = 0f,
        heroGradOn = colorFromHex(0x090D18), heroGradOff = colorFromHex(0x10192D),
        statusError = colorFromHex(0xFF8A84)
    )

    val ONYX = Palette(
        id = "onyx", name = "Onyx",
        canvas = colorFromHex(0xE5E7EB), surface1 = colorFromHex(0x94A3B8), surface2 = colorFromHex(0x4B5563),
        surface3 = colorFromHex(0x2F3640), surface4 = colorFromHex(0x29292B), hairline = colorFromHex(0x1A1A1C),
        loud = colorFromHex(0x0E0E0E), quiet = colorFromHex(0x0F0F10), muted = colorFromHex(0x181819),
        charcoal = colorFromHex(0x090909),
        heroGradEnd = colorFromRgba(40, 40, 47, 0.3f),
        heroGradPop = colorFromRgba(34, 34, 42, 0.5f),
        heroGradDeep = colorFromRgba(22, 22, 24, 0.45f),
        onHero = colorFromHex(0x94A3B8),
        tone = "Black", particle = "night-onyx",
        accentDeep = colorFromHex(0xCBD5E1), accentBright = colorFromHex(0x94A3B8), accentGlow = 0f,
        heroGradOn = colorFromHex(0x101011), heroGradOff = colorFromHex(0x1E1E1F),
        statusError = colorFromHex(0xFF8A84)
    )

    /**
     * canvas, surface1, onHero and accentDeep repeat VIOLET's literals; each palette has to be
     * edited on its own.
     */
    val OBSIDIAN = Palette(
        id = "obsidian", name = "Obsidian",
        canvas = colorFromHex(0xB79BFF), surface1 = colorFromHex(0xFF9BD6), surface2 = colorFromHex(0x6D3DF0),
        surface3 = colorFromHex(0x4A22B8), surface4 = colorFromHex(0x29173D), hairline = colorFromHex(0x1A0F26),
        loud = colorFromHex(0x0E0814), quiet = colorFromHex(0x0F0915), muted = colorFromHex(0x180F21),
        charcoal = colorFromHex(0x09060C),
        heroGradEnd = colorFromRgba(52, 22, 65, 0.4f),
        heroGradPop = colorFromRgba(37, 18, 59, 0.6f),
        heroGradDeep = colorFromRgba(17, 13, 33, 0.55f),
        onHero = colorFromHex(0xFF9BD6),
        tone = "Black", particle = "night-obsidian",
        accentDeep = colorFromHex(0xA98BFF), accentBright = colorFromHex(0xA98BFF), accentGlow = 0f,
        heroGradOn = colorFromHex(0x100A17), heroGradOff = colorFromHex(0x1E132A),
        statusError = colorFromHex(0xFF8A84)
    )

    /**
     * Light palette: the surface slots run the other way from the dark ones, from a dark canvas
     * (0x095F8C) down to a white surface4 (0xFFFFFF), so each slot keeps its name while its
     * brightness flips. It sets isLight and the ink, status, badge, positive, negative and
     * heroText fields that the dark palettes leave to Palette's defaults. heroGradOn and
     * heroGradOff repeat the muted and charcoal literals as separate values, so editing one leaves
     * the other as it is.
     */
    val DAYLIGHT = Palette(
        id = "daylight", name = "Daylight",
        canvas = colorFromHex(0x095F8C), surface1 = colorFromHex(0x3B63C4), surface2 = colorFromHex(0x0A74A3),
        surface3 = colorFromHex(0x1557B8), surface4 = colorFromHex(0xFFFFFF), hairline = colorFromHex(0xF1F6FC),
        loud = colorFromHex(0xE4EDF8), quiet = colorFromHex(0xF6F9FE), muted = colorFromHex(0xE7F0FA),
        charcoal = colorFromHex(0xD9E6F5),
        heroGradEnd = colorFromRgba(120, 190, 235, 0.55f),
        heroGradPop = colorFromRgba(150, 175, 240, 0.5f),
        heroGradDeep = colorFromRgba(190, 215, 245, 0.7f),
        onHero = colorFromHex(0x3B63C4),
        tone = "Light", particle = "night-daylight",
        isLight = true,
        accentDeep = colorFromHex(0x2A9FD6), accentBright = colorFromHex(0x2A9FD6), accentGlow = 0f,
        heroGradOn = colorFromHex(0xE7F0FA), heroGradOff = colorFromHex(0xD9E6F5),
        ink = colorFromHex(0x0F1B33),
        inkMuted = colorFromHex(0x333E53),
        inkFaint = colorFromHex(0x4E586B),
        statusOk = colorFromHex(0x126835),
        statusWarn = colorFromHex(0x8A4B00),
        statusError = colorFromHex(0xB3202F),
        badge = colorFromHex(0x6D28D9),
        badgeDeep = colorFromHex(0x5B21B6),
        errorText = colorFromHex(0xB3202F),
        positive = colorFromHex(0x157A3E),
        positiveDeep = colorFromHex(0x105F30),
        negative = colorFromHex(0xC0263A),
        negativeDeep = colorFromHex(0xA11F31),
        heroText = colorFromHex(0x0F1B33)
    )

    /**
     * Laid out like DAYLIGHT: the status, badge, errorText, positive and negative colors are the
     * same literals in all three light palettes, and heroText matches ink (0x0E2A26). A change
     * meant for every light theme has to be made in each of them.
     */
    val MINT = Palette(
        id = "mint", name = "Mint",
        canvas = colorFromHex(0x085C4F), surface1 = colorFromHex(0x4D9A2A), surface2 = colorFromHex(0x0B7A68),
        surface3 = colorFromHex(0x0A5C72), surface4 = colorFromHex(0xFFFFFF), hairline = colorFromHex(0xEEF8F4),
        loud = colorFromHex(0xDCEFE8), quiet = colorFromHex(0xF2FBF7), muted = colorFromHex(0xDFF3EC),
        charcoal = colorFromHex(0xCFE9E0),
        heroGradEnd = colorFromRgba(110, 215, 185, 0.5f),
        heroGradPop = colorFromRgba(120, 200, 215, 0.45f),
        heroGradDeep = colorFromRgba(180, 230, 215, 0.7f),
        onHero = colorFromHex(0x4D9A2A),
        tone = "Light", particle = "night-mint",
        isLight = true,
        accentDeep = colorFromHex(0x2BB59A), accentBright = colorFromHex(0x2BB59A), accentGlow = 0f,
        heroGradOn = colorFromHex(0xDFF3EC), heroGradOff = colorFromHex(0xCFE9E0),
        ink = colorFromHex(0x0E2A26),
        inkMuted = colorFromHex(0x324B47),
        inkFaint = colorFromHex(0x4D6460),
        statusOk = colorFromHex(0x126835),
        statusWarn = colorFromHex(0x8A4B00),
        statusError = colorFromHex(0xB3202F),
        badge = colorFromHex(0x6D28D9),
        badgeDeep = colorFromHex(0x5B21B6),
        errorText = colorFromHex(0xB3202F),
        positive = colorFromHex(0x157A3E),
        positiveDeep = colorFromHex(0x105F30),
        negative = colorFromHex(0xC0263A),
        negativeDeep = colorFromHex(0xA11F31),
        heroText = colorFromHex(0x0E2A26)
    )

    /**
     * Same light layout; heroGradOn and heroGradOff again copy muted (0xF4EAD7) and charcoal
     * (0xEBDFC7), and heroText matches ink.
     */
    val SAND = Palette(
        id = "sand", name = "Sand",
        canvas = colorFromHex(0x8A3D10), surface1 = colorFromHex(0xC2410C), surface2 = colorFromHex(0xB45309),
        surface3 = colorFromHex(0x9A3412), surface4 = colorFromHex(0xFFFFFF), hairline = colorFromHex(0xF9F1E2),
        loud = colorFromHex(0xEFE4CF), quiet = colorFromHex(0xFCF6EA), muted = colorFromHex(0xF4EAD7),
        charcoal = colorFromHex(0xEBDFC7),
        heroGradEnd = colorFromRgba(240, 190, 120, 0.5f),
        heroGradPop = colorFromRgba(235, 160, 120, 0.4f),
        heroGradDeep = colorFromRgba(245, 220, 170, 0.7f),
        onHero = colorFromHex(0xC2410C),
        tone = "Light", particle = "night-sand",
        isLight = true,
        accentDeep = colorFromHex(0xD98A3D), accentBright = colorFromHex(0xD98A3D), accentGlow = 0f,
        heroGradOn = colorFromHex(0xF4EAD7), heroGradOff = colorFromHex(0xEBDFC7),
        ink = colorFromHex(0x2B2118),
        inkMuted = colorFromHex(0x4C4238),
        inkFaint = colorFromHex(0x655B51),
        statusOk = colorFromHex(0x126835),
        statusWarn = colorFromHex(0x8A4B00),
        statusError = colorFromHex(0xB3202F),
        badge = colorFromHex(0x6D28D9),
        badgeDeep = colorFromHex(0x5B21B6),
        errorText = colorFromHex(0xB3202F),
        positive = colorFromHex(0x157A3E),
        positiveDeep = colorFromHex(0x105F30),
        negative = colorFromHex(0xC0263A),
        negativeDeep = colorFromHex(0xA11F31),
        heroText = colorFromHex(0x2B2118)
    )

    /**
     * Must stay below every palette it lists: object properties initialise in source order, so
     * moving this list above them would capture null entries. Callers iterating all see the
     * palettes in this order, and a palette declared above but left out here is reachable by its
     * own name only, not through this list.
     */
    val all: List<Palette> = listOf(
        OCEAN, AURORA, VIOLET, EMBER, ROSE, GRAPHITE, MIDNIGHT, ONYX, OBSIDIAN, DAYLIGHT, MINT, SAND
    )
}
