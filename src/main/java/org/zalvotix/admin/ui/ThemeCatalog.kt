/*
 * Defines twelve fixed color palettes as Palette instances, built once when the ThemeCatalog
 * object is first accessed. Most colors go through colorFromHex, which adds full opacity to a
 * 24-bit RGB value. The translucent blob colors go through colorFromRgba, which scales 0–255
 * channels into the 0..1 floats Color takes, with an explicit alpha. The nine palettes in the Dark
 * and Black groups set red but leave ink, muted and the other text and status colors to Palette's
 * defaults; the three Light ones set light = true and supply those colors themselves. The all list
 * gathers every palette in one fixed order.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/**
 * A Kotlin object is a singleton whose properties are initialized in textual order on first
 * access. colorFromHex ORs the alpha byte 0xFF into bits 24–31, so 0x5FE0FF becomes 0xFF5FE0FF. It
 * therefore expects a value no larger than 0xFFFFFF, because any higher bits would merge into the
 * alpha byte.
 */
object ThemeCatalog {
    // Opaque color from a 0xRRGGBB value.
    private fun colorFromHex(hex: Long): Color = Color(0xFF000000L or hex)
    /**
     * Each channel is divided by 255f so the division is done in floating point; dividing by the
     * Int 255 would truncate every channel below 255 to 0. Alpha is passed through unchanged and
     * is already on a 0..1 scale. Ocean's blob1 (8, 110, 160, 0.75f) gives about 0.031, 0.431 and
     * 0.627, with alpha 0.75.
     */
    private fun colorFromRgba(r: Int, g: Int, b: Int, al: Float): Color =
        Color((r / 255f), (g / 255f), (b / 255f), al)

    /**
     * This is the only palette whose artSecond (0x7AA8FF) differs from its second (0x3D7DFF);
     * every other palette repeats second there. portalA and portalB are the same color, and
     * portalMode is 0f.
     */
    val OCEAN = Palette(
        id = "ocean", name = "Ocean",
        accent = colorFromHex(0x5FE0FF), second = colorFromHex(0x3D7DFF), primaryFrom = colorFromHex(0x0B7FB0),
        primaryTo = colorFromHex(0x1557B8), card1 = colorFromHex(0x1D4F9A), card2 = colorFromHex(0x12306A),
        card3 = colorFromHex(0x0A1634), bg1 = colorFromHex(0x0A1434), bg2 = colorFromHex(0x0F2152),
        bg3 = colorFromHex(0x060B22),
        blob1 = colorFromRgba(8, 110, 160, 0.75f),
        blob2 = colorFromRgba(28, 64, 168, 0.85f),
        blob3 = colorFromRgba(12, 32, 96, 0.8f),
        artSecond = colorFromHex(0x7AA8FF),
        group = "Dark", savedName = "night-glass",
        portalA = colorFromHex(0x26C7FF), portalB = colorFromHex(0x26C7FF), portalMode = 0f,
        portalBg0 = colorFromHex(0x0C1A48), portalBg1 = colorFromHex(0x173A7C),
        red = colorFromHex(0xFF8A84)
    )

    /**
     * Aurora uses two distinct portal colors with portalMode 4f. Its red, 0xFF8F95, differs from
     * the 0xFF8A84 shared by six of the dark and black palettes.
     */
    val AURORA = Palette(
        id = "aurora", name = "Aurora",
        accent = colorFromHex(0x5EEAD4), second = colorFromHex(0xA3E635), primaryFrom = colorFromHex(0x0B8274),
        primaryTo = colorFromHex(0x0A5C72), card1 = colorFromHex(0x0F5A66), card2 = colorFromHex(0x0B3A4C),
        card3 = colorFromHex(0x07182A), bg1 = colorFromHex(0x07161F), bg2 = colorFromHex(0x0B2A30),
        bg3 = colorFromHex(0x05101A),
        blob1 = colorFromRgba(16, 150, 110, 0.65f),
        blob2 = colorFromRgba(14, 100, 140, 0.9f),
        blob3 = colorFromRgba(10, 60, 80, 0.8f),
        artSecond = colorFromHex(0xA3E635),
        group = "Dark", savedName = "night-aurora",
        portalA = colorFromHex(0x45E3C8), portalB = colorFromHex(0x9BE15D), portalMode = 4f,
        portalBg0 = colorFromHex(0x05202A), portalBg1 = colorFromHex(0x0C3B44),
        red = colorFromHex(0xFF8F95)
    )

    /**
     * accent, second, artSecond and portalA here hold the same hex values as in OBSIDIAN. Each one
     * is a separate colorFromHex call, so editing one palette does not change the other.
     * portalMode is 4f, the same as AURORA.
     */
    val VIOLET = Palette(
        id = "violet", name = "Violet",
        accent = colorFromHex(0xB79BFF), second = colorFromHex(0xFF9BD6), primaryFrom = colorFromHex(0x7C4DFF),
        primaryTo = colorFromHex(0x4B2BD1), card1 = colorFromHex(0x4A2A9A), card2 = colorFromHex(0x2C1768),
        card3 = colorFromHex(0x150B34), bg1 = colorFromHex(0x140A38), bg2 = colorFromHex(0x231258),
        bg3 = colorFromHex(0x0B0626),
        blob1 = colorFromRgba(150, 60, 200, 0.6f),
        blob2 = colorFromRgba(100, 50, 210, 0.92f),
        blob3 = colorFromRgba(60, 24, 130, 0.8f),
        artSecond = colorFromHex(0xFF9BD6),
        group = "Dark", savedName = "night-violet",
        portalA = colorFromHex(0xA98BFF), portalB = colorFromHex(0xFF8FD0), portalMode = 4f,
        portalBg0 = colorFromHex(0x170C3E), portalBg1 = colorFromHex(0x34186F),
        red = colorFromHex(0xFF8A84)
    )

    /**
     * Ember is the only palette with portalMode 1f. Its portal backgrounds are warm browns rather
     * than the blues and purples of the other dark entries.
     */
    val EMBER = Palette(
        id = "ember", name = "Ember",
        accent = colorFromHex(0xFFB36B), second = colorFromHex(0xFF7A9A), primaryFrom = colorFromHex(0xC2410C),
        primaryTo = colorFromHex(0x9F1239), card1 = colorFromHex(0x6A2A4A), card2 = colorFromHex(0x3C1A40),
        card3 = colorFromHex(0x1A0D26), bg1 = colorFromHex(0x1A0A24), bg2 = colorFromHex(0x2C1236),
        bg3 = colorFromHex(0x0E0618),
        blob1 = colorFromRgba(214, 90, 70, 0.55f),
        blob2 = colorFromRgba(120, 40, 120, 0.9f),
        blob3 = colorFromRgba(70, 22, 80, 0.8f),
        artSecond = colorFromHex(0xFF7A9A),
        group = "Dark", savedName = "night-ember",
        portalA = colorFromHex(0xFFAE4A), portalB = colorFromHex(0xFF7A3D), portalMode = 1f,
        portalBg0 = colorFromHex(0x2C1210), portalBg1 = colorFromHex(0x57230F),
        red = colorFromHex(0xFF9A8A)
    )

    /**
     * portalMode is 0f even though portalA and portalB differ. This shows the two portal colors
     * and the mode are set independently, not derived from one another.
     */
    val ROSE = Palette(
        id = "rose", name = "Rose",
        accent = colorFromHex(0xFF9CCF), second = colorFromHex(0xFFB36B), primaryFrom = colorFromHex(0xC2185B),
        primaryTo = colorFromHex(0x8E1A6C), card1 = colorFromHex(0x802854), card2 = colorFromHex(0x501B36),
        card3 = colorFromHex(0x290F1C), bg1 = colorFromHex(0x2C111F), bg2 = colorFromHex(0x461B30),
        bg3 = colorFromHex(0x1A0A12),
        blob1 = colorFromRgba(136, 37, 50, 0.6f),
        blob2 = colorFromRgba(122, 31, 77, 0.85f),
        blob3 = colorFromRgba(70, 22, 63, 0.8f),
        artSecond = colorFromHex(0xFFB36B),
        group = "Dark", savedName = "night-rose",
        portalA = colorFromHex(0xFF8EC4), portalB = colorFromHex(0xFFB3A7), portalMode = 0f,
        portalBg0 = colorFromHex(0x301221), portalBg1 = colorFromHex(0x58223D),
        red = colorFromHex(0xFF93A3)
    )

    /**
     * accent and primaryFrom match OCEAN's values, while the cards, backgrounds and blobs are
     * neutral greys. It is the last palette in the Dark group.
     */
    val GRAPHITE = Palette(
        id = "graphite", name = "Graphite",
        accent = colorFromHex(0x5FE0FF), second = colorFromHex(0x9CA3AF), primaryFrom = colorFromHex(0x0B7FB0),
        primaryTo = colorFromHex(0x1D5FA8), card1 = colorFromHex(0x4D535C), card2 = colorFromHex(0x31353A),
        card3 = colorFromHex(0x1A1C1E), bg1 = colorFromHex(0x1C1E21), bg2 = colorFromHex(0x2D3034),
        bg3 = colorFromHex(0x101213),
        blob1 = colorFromRgba(75, 81, 99, 0.45f),
        blob2 = colorFromRgba(63, 74, 90, 0.65f),
        blob3 = colorFromRgba(42, 47, 50, 0.6f),
        artSecond = colorFromHex(0x9CA3AF),
        group = "Dark", savedName = "night-graphite",
        portalA = colorFromHex(0x5FE0FF), portalB = colorFromHex(0x9CA3AF), portalMode = 0f,
        portalBg0 = colorFromHex(0x1F2124), portalBg1 = colorFromHex(0x393C42),
        red = colorFromHex(0xFF8A84)
    )

    /**
     * Midnight is the first of three palettes in the Black group. Its blob alphas (0.4–0.6) are
     * lower than those of most Dark palettes, and its card and background colors are close to
     * black.
     */
    val MIDNIGHT = Palette(
        id = "midnight", name = "Midnight",
        accent = colorFromHex(0x5AA9FF), second = colorFromHex(0x7AA8FF), primaryFrom = colorFromHex(0x1D6FE0),
        primaryTo = colorFromHex(0x1347B0), card1 = colorFromHex(0x132141), card2 = colorFromHex(0x0D1529),
        card3 = colorFromHex(0x070B15), bg1 = colorFromHex(0x080C16), bg2 = colorFromHex(0x0D1424),
        bg3 = colorFromHex(0x05070D),
        blob1 = colorFromRgba(17, 23, 69, 0.4f),
        blob2 = colorFromRgba(14, 29, 62, 0.6f),
        blob3 = colorFromRgba(10, 23, 36, 0.55f),
        artSecond = colorFromHex(0x7AA8FF),
        group = "Black", savedName = "night-midnight",
        portalA = colorFromHex(0x3B8CFF), portalB = colorFromHex(0x3B8CFF), portalMode = 0f,
        portalBg0 = colorFromHex(0x090D18), portalBg1 = colorFromHex(0x10192D),
        red = colorFromHex(0xFF8A84)
    )

    /**
     * Onyx has the lowest blob alphas in the catalog, from 0.3 to 0.5. Its accent is a near-white
     * grey instead of a hue.
     */
    val ONYX = Palette(
        id = "onyx", name = "Onyx",
        accent = colorFromHex(0xE5E7EB), second = colorFromHex(0x94A3B8), primaryFrom = colorFromHex(0x4B5563),
        primaryTo = colorFromHex(0x2F3640), card1 = colorFromHex(0x29292B), card2 = colorFromHex(0x1A1A1C),
        card3 = colorFromHex(0x0E0E0E), bg1 = colorFromHex(0x0F0F10), bg2 = colorFromHex(0x181819),
        bg3 = colorFromHex(0x090909),
        blob1 = colorFromRgba(40, 40, 47, 0.3f),
        blob2 = colorFromRgba(34, 34, 42, 0.5f),
        blob3 = colorFromRgba(22, 22, 24, 0.45f),
        artSecond = colorFromHex(0x94A3B8),
        group = "Black", savedName = "night-onyx",
        portalA = colorFromHex(0xCBD5E1), portalB = colorFromHex(0x94A3B8), portalMode = 0f,
        portalBg0 = colorFromHex(0x101011), portalBg1 = colorFromHex(0x1E1E1F),
        red = colorFromHex(0xFF8A84)
    )

    /**
     * Obsidian pairs the Violet accent and second values with near-black cards and backgrounds.
     * Its portalA and portalB are the same color.
     */
    val OBSIDIAN = Palette(
        id = "obsidian", name = "Obsidian",
        accent = colorFromHex(0xB79BFF), second = colorFromHex(0xFF9BD6), primaryFrom = colorFromHex(0x6D3DF0),
        primaryTo = colorFromHex(0x4A22B8), card1 = colorFromHex(0x29173D), card2 = colorFromHex(0x1A0F26),
        card3 = colorFromHex(0x0E0814), bg1 = colorFromHex(0x0F0915), bg2 = colorFromHex(0x180F21),
        bg3 = colorFromHex(0x09060C),
        blob1 = colorFromRgba(52, 22, 65, 0.4f),
        blob2 = colorFromRgba(37, 18, 59, 0.6f),
        blob3 = colorFromRgba(17, 13, 33, 0.55f),
        artSecond = colorFromHex(0xFF9BD6),
        group = "Black", savedName = "night-obsidian",
        portalA = colorFromHex(0xA98BFF), portalB = colorFromHex(0xA98BFF), portalMode = 0f,
        portalBg0 = colorFromHex(0x100A17), portalBg1 = colorFromHex(0x1E132A),
        red = colorFromHex(0xFF8A84)
    )

    /**
     * This is the first palette with light = true, and it overrides every text and status color
     * that the dark palettes inherit from defaults. strong equals ink, and red equals redText.
     * card1 is pure white, while the backgrounds and portal backgrounds are pale blues.
     */
    val DAYLIGHT = Palette(
        id = "daylight", name = "Daylight",
        accent = colorFromHex(0x095F8C), second = colorFromHex(0x3B63C4), primaryFrom = colorFromHex(0x0A74A3),
        primaryTo = colorFromHex(0x1557B8), card1 = colorFromHex(0xFFFFFF), card2 = colorFromHex(0xF1F6FC),
        card3 = colorFromHex(0xE4EDF8), bg1 = colorFromHex(0xF6F9FE), bg2 = colorFromHex(0xE7F0FA),
        bg3 = colorFromHex(0xD9E6F5),
        blob1 = colorFromRgba(120, 190, 235, 0.55f),
        blob2 = colorFromRgba(150, 175, 240, 0.5f),
        blob3 = colorFromRgba(190, 215, 245, 0.7f),
        artSecond = colorFromHex(0x3B63C4),
        group = "Light", savedName = "night-daylight",
        light = true,
        portalA = colorFromHex(0x2A9FD6), portalB = colorFromHex(0x2A9FD6), portalMode = 0f,
        portalBg0 = colorFromHex(0xE7F0FA), portalBg1 = colorFromHex(0xD9E6F5),
        ink = colorFromHex(0x0F1B33),
        muted = colorFromHex(0x333E53),
        faint = colorFromHex(0x4E586B),
        green = colorFromHex(0x126835),
        amber = colorFromHex(0x8A4B00),
        red = colorFromHex(0xB3202F),
        violet = colorFromHex(0x6D28D9),
        violetText = colorFromHex(0x5B21B6),
        redText = colorFromHex(0xB3202F),
        okFrom = colorFromHex(0x157A3E),
        okTo = colorFromHex(0x105F30),
        dangerFrom = colorFromHex(0xC0263A),
        dangerTo = colorFromHex(0xA11F31),
        strong = colorFromHex(0x0F1B33)
    )

    /**
     * Mint sets the same green, amber, red, violet, violetText, redText, ok and danger values as
     * DAYLIGHT and SAND. Only ink, muted, faint and strong differ among the three light palettes,
     * and strong again repeats ink.
     */
    val MINT = Palette(
        id = "mint", name = "Mint",
        accent = colorFromHex(0x085C4F), second = colorFromHex(0x4D9A2A), primaryFrom = colorFromHex(0x0B7A68),
        primaryTo = colorFromHex(0x0A5C72), card1 = colorFromHex(0xFFFFFF), card2 = colorFromHex(0xEEF8F4),
        card3 = colorFromHex(0xDCEFE8), bg1 = colorFromHex(0xF2FBF7), bg2 = colorFromHex(0xDFF3EC),
        bg3 = colorFromHex(0xCFE9E0),
        blob1 = colorFromRgba(110, 215, 185, 0.5f),
        blob2 = colorFromRgba(120, 200, 215, 0.45f),
        blob3 = colorFromRgba(180, 230, 215, 0.7f),
        artSecond = colorFromHex(0x4D9A2A),
        group = "Light", savedName = "night-mint",
        light = true,
        portalA = colorFromHex(0x2BB59A), portalB = colorFromHex(0x2BB59A), portalMode = 0f,
        portalBg0 = colorFromHex(0xDFF3EC), portalBg1 = colorFromHex(0xCFE9E0),
        ink = colorFromHex(0x0E2A26),
        muted = colorFromHex(0x324B47),
        faint = colorFromHex(0x4D6460),
        green = colorFromHex(0x126835),
        amber = colorFromHex(0x8A4B00),
        red = colorFromHex(0xB3202F),
        violet = colorFromHex(0x6D28D9),
        violetText = colorFromHex(0x5B21B6),
        redText = colorFromHex(0xB3202F),
        okFrom = colorFromHex(0x157A3E),
        okTo = colorFromHex(0x105F30),
        dangerFrom = colorFromHex(0xC0263A),
        dangerTo = colorFromHex(0xA11F31),
        strong = colorFromHex(0x0E2A26)
    )

    /**
     * Sand follows the same override pattern as the other light palettes, with warm brown ink and
     * orange accents. Its portal backgrounds reuse its bg2 and bg3 values, as DAYLIGHT and MINT do
     * with theirs.
     */
    val SAND = Palette(
        id = "sand", name = "Sand",
        accent = colorFromHex(0x8A3D10), second = colorFromHex(0xC2410C), primaryFrom = colorFromHex(0xB45309),
        primaryTo = colorFromHex(0x9A3412), card1 = colorFromHex(0xFFFFFF), card2 = colorFromHex(0xF9F1E2),
        card3 = colorFromHex(0xEFE4CF), bg1 = colorFromHex(0xFCF6EA), bg2 = colorFromHex(0xF4EAD7),
        bg3 = colorFromHex(0xEBDFC7),
        blob1 = colorFromRgba(240, 190, 120, 0.5f),
        blob2 = colorFromRgba(235, 160, 120, 0.4f),
        blob3 = colorFromRgba(245, 220, 170, 0.7f),
        artSecond = colorFromHex(0xC2410C),
        group = "Light", savedName = "night-sand",
        light = true,
        portalA = colorFromHex(0xD98A3D), portalB = colorFromHex(0xD98A3D), portalMode = 0f,
        portalBg0 = colorFromHex(0xF4EAD7), portalBg1 = colorFromHex(0xEBDFC7),
        ink = colorFromHex(0x2B2118),
        muted = colorFromHex(0x4C4238),
        faint = colorFromHex(0x655B51),
        green = colorFromHex(0x126835),
        amber = colorFromHex(0x8A4B00),
        red = colorFromHex(0xB3202F),
        violet = colorFromHex(0x6D28D9),
        violetText = colorFromHex(0x5B21B6),
        redText = colorFromHex(0xB3202F),
        okFrom = colorFromHex(0x157A3E),
        okTo = colorFromHex(0x105F30),
        dangerFrom = colorFromHex(0xC0263A),
        dangerTo = colorFromHex(0xA11F31),
        strong = colorFromHex(0x2B2118)
    )

    /**
     * Object properties initialize in textual order, so this list must stay below the twelve
     * palette declarations. If it were moved above them, the entries would still be null when the
     * list is built. It holds the palettes in declaration order, so OCEAN is at index 0 and SAND
     * at 11, and a new palette shows up here only if it is added to this list.
     */
    val all: List<Palette> = listOf(
        OCEAN, AURORA, VIOLET, EMBER, ROSE, GRAPHITE, MIDNIGHT, ONYX, OBSIDIAN, DAYLIGHT, MINT, SAND
    )
}
