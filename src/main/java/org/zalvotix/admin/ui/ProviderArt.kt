/*
 * Maps a provider's catalog id to a vector illustration, or to a fallback the caller supplies when
 * the id has none. ProviderArt.of is a plain string switch that picks one of thirteen properties.
 * Each property's getter hands a scene name and a block of p calls to TopicArt.scene, so every
 * read of a property runs that builder again. Each p call takes a path-data string and three
 * numbers. Each scene name is "provider-" followed by the same id that selects it in of, so a new
 * provider needs a branch there and a property with the matching name.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A vector for a provider: its own mark, or the fallback passed in. */
fun TopicArt.forProvider(id: String, fallback: ImageVector? = null): ImageVector? =
    ProviderArt.of(id) ?: fallback

/**
 * Illustrations for the built-in providers, keyed by catalog id. Each one is built with
 * TopicArt's scene builder; an id without art here gets null.
 */

object ProviderArt {

    /**
     * Matching is exact and case-sensitive, so "Hetzner-DNS" or an id with surrounding spaces
     * falls to the else branch and returns null. forProvider then replaces that null with its
     * fallback, which may itself be null.
     */
    fun of(id: String): ImageVector? = when (id) {
        "njalla" -> njalla
        "digitalocean" -> digitalocean
        "hetzner-cloud" -> hetznerCloud
        "contabo" -> contabo
        "porkbun" -> porkbun
        "namecheap" -> namecheap
        "ovh" -> ovh
        "hetzner-dns" -> hetznerDns
        "desec" -> desec
        "any-vps" -> anyVps
        "mullvad" -> mullvad
        "hetzner-storage" -> hetznerStorage
        "backblaze-b2" -> backblazeB2
        else -> null
    }

    /** Njalla — a small house on a post, with server units and a padlock beside it. */
    val njalla: ImageVector
        get() = TopicArt.scene("provider-njalla") {
            // The ground line runs from x170 to x310 at y150. That is where the post drawn next
            // ends, since its bottom arc closes at y150, so the post stands on the ground.
            p("M170 150h140", 0f, 0.5f, 2f)
            // the post and the house on top of it
            p("M238 98h4a2 2 0 0 1 2 2v48a2 2 0 0 1 -2 2h-4a2 2 0 0 1 -2 -2v-48a2 2 0 0 1 2 -2z", 0.2f, 1f, 2f)
            // The roof triangle has its apex at (240,40) and its base from x206 to x274 at y68.
            // The body below spans x212 to x268, so the roof overhangs it by 6 on each side.
            p("M206 68L240 40L274 68z", 0.28f, 1f, 2f)
            // The body spans y68 to y98, and its bottom at y98 is the top of the post.
            p("M216 68h48a4 4 0 0 1 4 4v22a4 4 0 0 1 -4 4h-48a4 4 0 0 1 -4 -4v-22a4 4 0 0 1 4 -4z", 0.14f, 1f, 2f)
            // The door spans x232 to x248 and y78 to y98, so its bottom sits flush with the body's
            // bottom edge.
            p("M235 78h10a3 3 0 0 1 3 3v14a3 3 0 0 1 -3 3h-10a3 3 0 0 1 -3 -3v-14a3 3 0 0 1 3 -3z", 0f, 0.5f, 2f)
            // two server units
            p("M147 74h44a5 5 0 0 1 5 5v10a5 5 0 0 1 -5 5h-44a5 5 0 0 1 -5 -5v-10a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            // Two half arcs of radius 2.6 draw a full circle centred at (186,84). In path data, a
            // single arc whose end equals its start draws nothing, so the first arc goes 5.2 to
            // the right and the second comes back.
            p("M183.4 84a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            // The unit spans y74 to y94, so this line at y84 is its vertical middle. It runs from
            // x150 to x170, clear of the light at x186.
            p("M150 84h20", 0f, 0.5f, 2f)
            // This is the same unit shape moved down 26, to a top at y100, and its light and line
            // keep the same offsets.
            p("M147 100h44a5 5 0 0 1 5 5v10a5 5 0 0 1 -5 5h-44a5 5 0 0 1 -5 -5v-10a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M183.4 110a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M150 110h20", 0f, 0.5f, 2f)
            // the padlock
            p("M290 104h18a4 4 0 0 1 4 4v14a4 4 0 0 1 -4 4h-18a4 4 0 0 1 -4 -4v-14a4 4 0 0 1 4 -4z", 0.3f, 1f, 2f)
            // Each side of the shackle rises 7, and a half arc of radius 8 joins them. Its feet at
            // x291 and x307 centre it on x299, the middle of the lock body, which spans x286 to
            // x312.
            p("M291 104v-7a8 8 0 0 1 16 0v7", 0f, 1f, 2f)
            // The keyhole circle is centred at (299,114). The slot on the next line starts at
            // y117, just under the circle's bottom at 116.6.
            p("M296.4 114a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M299 117v5", 0f, 0.8f, 2f)
            // a sparkle
            p("M162 36l3 7 7 3 -7 3 -3 7 -3 -7 -7 -3 7 -3z", 0.5f, 1f, 2f)
        }

    /** DigitalOcean — drops above a server unit and the water below. */
    val digitalocean: ImageVector
        get() = TopicArt.scene("provider-digitalocean") {
            // The drop starts at its tip (206,28) and curves down to (180,74). It closes
            // underneath with a half arc of radius 26 that bottoms out at y100, then curves back
            // to the tip.
            p("M206 28C206 28 180 58 180 74a26 26 0 0 0 52 0C232 58 206 28 206 28z", 0.2f, 1f, 2f)
            // This is a quarter arc of radius 10 inside the drop, from (196,76) to (206,86).
            p("M196 76a10 10 0 0 0 10 10", 0f, 0.6f, 2f)
            // the smaller drops
            p("M262 40C262 40 250 56 250 64a12 12 0 0 0 24 0C274 56 262 40 262 40z", 0.14f, 1f, 2f)
            // This drop is built like the big one, with its tip at (150,50) and a half arc of
            // radius 8 centred at (150,66). The next drop uses radius 6 centred at (290,82).
            p("M150 50C150 50 142 60 142 66a8 8 0 0 0 16 0C158 60 150 50 150 50z", 0.1f, 0.8f, 2f)
            p("M290 70C290 70 284 78 284 82a6 6 0 0 0 12 0C296 78 290 70 290 70z", 0.1f, 0.8f, 2f)
            // the server unit
            p("M155 108h130a5 5 0 0 1 5 5v14a5 5 0 0 1 -5 5h-130a5 5 0 0 1 -5 -5v-14a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            // The unit spans x150 to x290 and y108 to y132, so the light centred at (278,120) sits
            // at its mid height.
            p("M275.4 120a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M158 120h34", 0f, 0.5f, 2f)
            // the water
            p("M138 150c10 -6 20 6 30 0s20 6 30 0s20 6 30 0s20 6 30 0s20 6 30 0s20 6 20 0", 0f, 0.5f, 2f)
            // This is the same wave as the line above, 10 lower. One relative cubic advances 30,
            // four smooth repeats add 30 each and a last step adds 20, so the wave runs 170 wide,
            // from x138 to x308.
            p("M138 160c10 -6 20 6 30 0s20 6 30 0s20 6 30 0s20 6 30 0s20 6 30 0s20 6 20 0", 0f, 0.3f, 2f)
        }

    /** Hetzner Cloud — stacked server units beside fir trees. */
    val hetznerCloud: ImageVector
        get() = TopicArt.scene("provider-hetzner-cloud") {
            // the three server units
            p("M144 38h108a6 6 0 0 1 6 6v14a6 6 0 0 1 -6 6h-108a6 6 0 0 1 -6 -6v-14a6 6 0 0 1 6 -6z", 0.14f, 1f, 2f)
            // The top unit spans x138 to x258 and y38 to y64, so y51 is its middle. The light's
            // centre sits 12 in from the right edge.
            p("M243.4 51a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M146 51h34", 0f, 0.5f, 2f)
            // The middle unit keeps the same width but is shifted 8 to the right, spanning x146 to
            // x266 and y72 to y98. Its light and line shift with it.
            p("M151 72h110a5 5 0 0 1 5 5v16a5 5 0 0 1 -5 5h-110a5 5 0 0 1 -5 -5v-16a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M251.4 85a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M154 85h34", 0f, 0.5f, 2f)
            // The bottom unit returns to the top unit's x range and spans y106 to y132.
            p("M143 106h110a5 5 0 0 1 5 5v16a5 5 0 0 1 -5 5h-110a5 5 0 0 1 -5 -5v-16a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M243.4 119a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M146 119h34", 0f, 0.5f, 2f)
            // the ground and the tree trunks
            p("M138 148h172", 0f, 0.5f, 2f)
            // This string holds two subpaths, each started by its own M. The trunks stand at x286,
            // from y148 up to y134, and at x300, from y148 up to y140. The first ends at y134, the
            // base of the tall tree's lowest tier.
            p("M286 148v-14M300 148v-8", 0f, 0.8f, 2f)
            // the tall tree
            p("M286 70L270 100h32zM286 90L266 120h40zM286 112L262 134h48z", 0.16f, 1f, 2f)
            // the small tree
            p("M300 100L292 116h16zM300 112L290 130h20z", 0.1f, 0.8f, 2f)
            // a sparkle
            p("M280 30l3 7 7 3 -7 3 -3 7 -3 -7 -7 -3 7 -3z", 0.5f, 1f, 2f)
        }

    /** Contabo — a tall rack of server units, a dial and a tag. */
    val contabo: ImageVector
        get() = TopicArt.scene("provider-contabo") {
            // The rack spans x146 to x230 and y26 to y152. The four units inside are 22 tall on a
            // 28 pitch, with tops at 34, 62, 90 and 118. Each unit has its light centred at x214
            // and its line from x162 to x196 at its mid height.
            p("M154 26h68a8 8 0 0 1 8 8v110a8 8 0 0 1 -8 8h-68a8 8 0 0 1 -8 -8v-110a8 8 0 0 1 8 -8z", 0.08f, 0.5f, 2f)
            p("M159 34h58a5 5 0 0 1 5 5v12a5 5 0 0 1 -5 5h-58a5 5 0 0 1 -5 -5v-12a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M211.4 45a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M162 45h34", 0f, 0.5f, 2f)
            p("M159 62h58a5 5 0 0 1 5 5v12a5 5 0 0 1 -5 5h-58a5 5 0 0 1 -5 -5v-12a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M211.4 73a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M162 73h34", 0f, 0.5f, 2f)
            p("M159 90h58a5 5 0 0 1 5 5v12a5 5 0 0 1 -5 5h-58a5 5 0 0 1 -5 -5v-12a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M211.4 101a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M162 101h34", 0f, 0.5f, 2f)
            p("M159 118h58a5 5 0 0 1 5 5v12a5 5 0 0 1 -5 5h-58a5 5 0 0 1 -5 -5v-12a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M211.4 129a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M162 129h34", 0f, 0.5f, 2f)
            // the dial
            p("M242 66a32 32 0 1 0 64 0a32 32 0 1 0 -64 0z", 0.1f, 1f, 2f)
            p("M253 66a21 21 0 1 0 42 0a21 21 0 1 0 -42 0z", 0f, 0.5f, 2f)
            p("M267 66a7 7 0 1 0 14 0a7 7 0 1 0 -14 0z", 0.5f, 1f, 2f)
            // The needle runs from (252,38) to the dial's centre at (274,66).
            p("M252 38l22 28", 0f, 1f, 3f)
            // the tag
            p("M254 118h30l12 10 -12 10h-30a5 5 0 0 1 -5 -5v-10a5 5 0 0 1 5 -5z", 0.28f, 1f, 2f)
            // The hole is centred at (260,128), at the same height as the point.
            p("M257.4 128a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M268 124h14M268 132h8", 0f, 0.5f, 2f)
        }

    /** Porkbun — three domain cards fanned out at different angles. */
    val porkbun: ImageVector
        get() = TopicArt.scene("provider-porkbun") {
            // each shape is rotated on its own around its card's pivot
            rot(-12f, 210f, 58f) {
                // Card one spans x166 to x254 and y30 to y86, so its centre is exactly the pivot
                // (210,58). Cards two and three follow the same rule, with pivots (234,74) and
                // (256,102).
                p("M173 30h74a7 7 0 0 1 7 7v42a7 7 0 0 1 -7 7h-74a7 7 0 0 1 -7 -7v-42a7 7 0 0 1 7 -7z", 0.12f, 1f, 2f)
            }
            // Every shape on a card repeats that card's angle and pivot. A part added to a card
            // needs the same three values, or it will not line up with the card.
            rot(-12f, 210f, 58f) {
                p("M175.5 42a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0z", 0.9f, 1f, 2f)
            }
            rot(-12f, 210f, 58f) {
                p("M186 42h30", 0f, 0.6f, 2f)
            }
            rot(-12f, 210f, 58f) {
                p("M178 62h46M178 72h22", 0f, 0.5f, 2f)
            }
            rot(-12f, 210f, 58f) {
                p("M234 72a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.9f, 1f, 2f)
            }
            // Card two is card one moved by (24,16), and its pivot moves by the same amount, from
            // (210,58) to (234,74).
            rot(4f, 234f, 74f) {
                p("M197 46h74a7 7 0 0 1 7 7v42a7 7 0 0 1 -7 7h-74a7 7 0 0 1 -7 -7v-42a7 7 0 0 1 7 -7z", 0.12f, 1f, 2f)
            }
            rot(4f, 234f, 74f) {
                p("M199.5 58a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0z", 0.9f, 1f, 2f)
            }
            rot(4f, 234f, 74f) {
                p("M210 58h30", 0f, 0.6f, 2f)
            }
            rot(4f, 234f, 74f) {
                p("M202 78h46M202 88h22", 0f, 0.5f, 2f)
            }
            rot(4f, 234f, 74f) {
                p("M258 88a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.9f, 1f, 2f)
            }
            // Card three is card two moved by (22,28), and its pivot moves likewise, to (256,102).
            rot(14f, 256f, 102f) {
                p("M219 74h74a7 7 0 0 1 7 7v42a7 7 0 0 1 -7 7h-74a7 7 0 0 1 -7 -7v-42a7 7 0 0 1 7 -7z", 0.3f, 1f, 2f)
            }
            rot(14f, 256f, 102f) {
                p("M221.5 86a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0z", 0.9f, 1f, 2f)
            }
            rot(14f, 256f, 102f) {
                p("M232 86h30", 0f, 0.6f, 2f)
            }
            rot(14f, 256f, 102f) {
                p("M224 106h46M224 116h22", 0f, 0.5f, 2f)
            }
            rot(14f, 256f, 102f) {
                p("M280 116a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.9f, 1f, 2f)
            }
        }

    /** Namecheap — a globe with a tag pointing at it. */
    val namecheap: ImageVector
        get() = TopicArt.scene("provider-namecheap") {
            // The globe is a circle of radius 46 centred at (252,88), spanning x206 to x298 and
            // y42 to y134.
            p("M206 88a46 46 0 1 0 92 0a46 46 0 1 0 -92 0z", 0.08f, 0.5f, 2f)
            // the globe's wireframe
            p("M206 88h92M252 42c-26 20 -26 72 0 92M252 42c26 20 26 72 0 92", 0f, 0.5f, 2f)
            // These curves run from x214 to x290 at y66 and y110, 22 above and 22 below the
            // equator. Each one bows away from the equator.
            p("M214 66c20 -8 58 -8 76 0M214 110c20 8 58 8 76 0", 0f, 0.35f, 2f)
            // the tag and its string
            p("M140 70h40l26 20l-26 20h-40a6 6 0 0 1 -6 -6v-28a6 6 0 0 1 6 -6z", 0.28f, 1f, 2f)
            // The hole is centred at (150,90). The tag's point ends at (206,90), which reaches
            // x206, the globe's leftmost x.
            p("M146 90a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.9f, 1f, 2f)
            p("M164 84h20M164 96h14", 0f, 0.6f, 2f)
            // The string starts at the hole's centre and curves up to (170,52).
            p("M150 90C140 70 150 54 170 52", 0f, 0.8f, 2f)
        }

    /** OVH — two racks of server units beside a jagged outline. */
    val ovh: ImageVector
        get() = TopicArt.scene("provider-ovh") {
            // Five relative cubics, each advancing 36, run the wave 180 wide, from x138 to x318.
            p("M138 150c12 -7 24 7 36 0s24 7 36 0s24 7 36 0s24 7 36 0s24 7 36 0", 0f, 0.5f, 2f)
            // two racks
            p("M144 38h30a6 6 0 0 1 6 6v88a6 6 0 0 1 -6 6h-30a6 6 0 0 1 -6 -6v-88a6 6 0 0 1 6 -6z", 0.08f, 0.5f, 2f)
            p("M192 38h30a6 6 0 0 1 6 6v88a6 6 0 0 1 -6 6h-30a6 6 0 0 1 -6 -6v-88a6 6 0 0 1 6 -6z", 0.08f, 0.5f, 2f)
            // the units in each rack
            p("M149 46h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M163.4 54a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            // This short stroke is drawn from x152 back to x148, 4 long, at the unit's mid height
            // of y54.
            p("M152 54h-4", 0f, 0.5f, 2f)
            p("M149 68h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M163.4 76a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M152 76h-4", 0f, 0.5f, 2f)
            p("M149 90h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M163.4 98a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M152 98h-4", 0f, 0.5f, 2f)
            p("M149 112h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M163.4 120a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M152 120h-4", 0f, 0.5f, 2f)
            // The second argument to p runs 0.3, 0.14 down the first rack and 0.14, 0.3 down this
            // one, so side-by-side units always differ.
            p("M197 46h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M211.4 54a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M200 54h-4", 0f, 0.5f, 2f)
            p("M197 68h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M211.4 76a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M200 76h-4", 0f, 0.5f, 2f)
            p("M197 90h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M211.4 98a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M200 98h-4", 0f, 0.5f, 2f)
            p("M197 112h20a5 5 0 0 1 5 5v6a5 5 0 0 1 -5 5h-20a5 5 0 0 1 -5 -5v-6a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M211.4 120a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M200 120h-4", 0f, 0.5f, 2f)
            // a small plus-marked circle above the racks
            p("M198 24a9 9 0 1 0 18 0a9 9 0 1 0 -18 0z", 0.1f, 0.8f, 2f)
            // The plus arms are 12 long and cross at (207,24). That is the centre of the circle on
            // the previous line, which has radius 9.
            p("M207 18v12M201 24h12", 0f, 0.7f, 2f)
            // the jagged outline with a ringed dot on it
            p("M238 110L234 96L240 84L250 82L254 68L248 60L258 50L270 48L276 38L288 36L294 46L286 56L298 64L302 78L292 88L298 100L284 106L272 98L264 110L254 106L248 116L240 114z", 0.12f, 1f, 2f)
            // The dot of radius 5 and the ring of radius 11 share the centre (272,72).
            p("M267 72a5 5 0 1 0 10 0a5 5 0 1 0 -10 0z", 0.9f, 1f, 2f)
            p("M261 72a11 11 0 1 0 22 0a11 11 0 1 0 -22 0z", 0f, 0.5f, 2f)
            p("M236 128c10 0 14 -8 24 -8s12 6 18 6s8 -5 14 -5", 0f, 0.5f, 2f)
            p("M244 138c8 0 12 -6 20 -6s10 5 16 5", 0f, 0.5f, 2f)
        }

    /** Hetzner DNS — a signpost with three arrows above two server units. */
    val hetznerDns: ImageVector
        get() = TopicArt.scene("provider-hetzner-dns") {
            // the pole and its arrows
            p("M230 28v94", 0f, 1f, 3f)
            // The right arrow spans x230 to x296 and y36 to y60. Its point is at y48, the height
            // of the line on the next line.
            p("M230 36h54l12 12 -12 12h-54z", 0.28f, 1f, 2f)
            p("M240 48h34", 0f, 0.6f, 2f)
            // The left arrow mirrors it, running from the pole at x230 to a point at (158,82). It
            // spans y70 to y94, and its line sits at y82.
            p("M230 70h-60l-12 12 12 12h60z", 0.16f, 1f, 2f)
            p("M178 82h34", 0f, 0.6f, 2f)
            p("M230 100h40l9 9 -9 9h-40z", 0.1f, 0.8f, 2f)
            // The cap is centred on the pole at (230,26) with radius 5, so it covers the pole's
            // top end at y28.
            p("M225 26a5 5 0 1 0 10 0a5 5 0 1 0 -10 0z", 0.9f, 1f, 2f)
            // the two server units
            p("M163 128h62a5 5 0 0 1 5 5v4a5 5 0 0 1 -5 5h-62a5 5 0 0 1 -5 -5v-4a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M215.4 135a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M166 135h34", 0f, 0.5f, 2f)
            // This is the same unit moved 82 to the right, spanning x240 to x312.
            p("M245 128h62a5 5 0 0 1 5 5v4a5 5 0 0 1 -5 5h-62a5 5 0 0 1 -5 -5v-4a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M297.4 135a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M248 135h34", 0f, 0.5f, 2f)
        }

    /** deSEC — a book of records beside a shield with a key. */
    val desec: ImageVector
        get() = TopicArt.scene("provider-desec") {
            // the book: cover, spine, lines and bullets
            p("M146 34h54a8 8 0 0 1 8 8v84a8 8 0 0 1 -8 8h-54a8 8 0 0 1 -8 -8v-84a8 8 0 0 1 8 -8z", 0.12f, 1f, 2f)
            // The spine at x156 runs the book's full height, from y34 to y134.
            p("M156 34v100", 0f, 0.6f, 2f)
            // The four record lines run from x168 to x198 on an 18 pitch, at y54, 72, 90 and 108.
            // Each has a bullet of radius 1.5 centred at x163 at the same height.
            p("M168 54h30", 0f, 0.5f, 2f)
            p("M168 72h30", 0f, 0.5f, 2f)
            p("M168 90h30", 0f, 0.5f, 2f)
            p("M168 108h30", 0f, 0.5f, 2f)
            p("M161.5 54a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z", 0.9f, 1f, 2f)
            p("M161.5 72a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z", 0.9f, 1f, 2f)
            p("M161.5 90a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z", 0.9f, 1f, 2f)
            p("M161.5 108a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z", 0.9f, 1f, 2f)
            // the tabs on the book's edge
            p("M211 48h2a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-2a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.3f, 0.9f, 2f)
            p("M211 70h2a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-2a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.3f, 0.9f, 2f)
            p("M211 92h2a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-2a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.3f, 0.9f, 2f)
            // the shield and the key on it
            p("M262 26L300 40v38c0 28 -16 46 -38 56c-22 -10 -38 -28 -38 -56V40z", 0.1f, 1f, 2f)
            // The key's bow is a circle of radius 9 centred at (254,74). Its right edge at x263 is
            // where the shaft on the next line starts.
            p("M245 74a9 9 0 1 0 18 0a9 9 0 1 0 -18 0z", 0.3f, 1f, 2f)
            // The shaft runs from x263 to x285 at y74. Two teeth hang down from it, 8 long at x277
            // and 6 long at x285.
            p("M263 74h22M277 74v8M285 74v6", 0f, 1f, 2f)
            p("M236 100c6 14 16 22 26 28", 0f, 0.35f, 2f)
        }

    /** Any VPS — three server units with a cable running to a plug. */
    val anyVps: ImageVector
        get() = TopicArt.scene("provider-any-vps") {
            // Each of the three units spans x140 to x250 and is 28 tall, on a 36 pitch with tops
            // at y44, 80 and 116. The lights are centred at x238, and the lines run from x148 to
            // x182 at each mid height.
            p("M145 44h100a5 5 0 0 1 5 5v18a5 5 0 0 1 -5 5h-100a5 5 0 0 1 -5 -5v-18a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M235.4 58a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M148 58h34", 0f, 0.5f, 2f)
            p("M145 80h100a5 5 0 0 1 5 5v18a5 5 0 0 1 -5 5h-100a5 5 0 0 1 -5 -5v-18a5 5 0 0 1 5 -5z", 0.14f, 1f, 2f)
            p("M235.4 94a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M148 94h34", 0f, 0.5f, 2f)
            p("M145 116h100a5 5 0 0 1 5 5v18a5 5 0 0 1 -5 5h-100a5 5 0 0 1 -5 -5v-18a5 5 0 0 1 5 -5z", 0.3f, 1f, 2f)
            p("M235.4 130a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M148 130h34", 0f, 0.5f, 2f)
            // the cable and the plug
            p("M250 94c20 0 14 -26 34 -26", 0f, 0.8f, 2f)
            p("M291 54h12a7 7 0 0 1 7 7v14a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-14a7 7 0 0 1 7 -7z", 0.2f, 1f, 2f)
            // The prongs rise 12 from the plug's top edge at y54, at x292 and x302.
            p("M292 54v-12M302 54v-12", 0f, 1f, 3f)
            p("M291 68h10", 0f, 0.6f, 2f)
        }

    /** Mullvad — a tunnel through a hill, with a dashed road and a moon. */
    val mullvad: ImageVector
        get() = TopicArt.scene("provider-mullvad") {
            // the hill and the tunnel mouth
            p("M146 144C166 62 262 58 296 144z", 0.1f, 1f, 2f)
            // Each side of the tunnel mouth rises 22 from y144, and a half arc of radius 20 closes
            // the top, so the opening spans x206 to x246.
            p("M206 144v-22a20 20 0 0 1 40 0v22", 0.3f, 1f, 2f)
            // the dashed road on either side
            p("M136 158L141.88 156.82M147.77 155.65L153.65 154.47M159.53 153.29L165.42 152.12M171.3 150.94L177.18 149.76M183.07 148.59L188.95 147.41M194.83 146.23L200.72 145.06", 0f, 0.8f, 2f)
            // The right road starts at (246,144), the tunnel's right side, and falls away with the
            // same dash and gap lengths.
            p("M246 144L251.87 145.25M257.74 146.49L263.61 147.74M269.48 148.98L275.35 150.23M281.22 151.47L287.09 152.72M292.96 153.96L298.82 155.21M304.69 156.45L310.56 157.7", 0f, 0.8f, 2f)
            p("M206 144h40", 0f, 0.5f, 2f)
            // These are two half arcs, one of radius 10 centred at (166,144) and one of radius 6
            // centred at (186,144).
            p("M156 144a10 10 0 0 1 20 0M180 144a6 6 0 0 1 12 0", 0.14f, 0.6f, 2f)
            // the moon
            p("M272 34a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.14f, 0.8f, 2f)
            p("M226 98v-8M226 98h-6", 0f, 0.35f, 2f)
            // The dot has radius 3.5 and is centred at (226,128), inside the tunnel opening.
            p("M222.5 128a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0z", 0.9f, 1f, 2f)
        }

    /** Hetzner Storage — a stack of drives beside a disk platter. */
    val hetznerStorage: ImageVector
        get() = TopicArt.scene("provider-hetzner-storage") {
            // four drives
            p("M144 34h92a6 6 0 0 1 6 6v10a6 6 0 0 1 -6 6h-92a6 6 0 0 1 -6 -6v-10a6 6 0 0 1 6 -6z", 0.14f, 1f, 2f)
            // The drives are 22 tall on a 28 pitch. The second and fourth span x146 to x250,
            // shifted 8 right of the first and third, which span x138 to x242.
            p("M152 62h92a6 6 0 0 1 6 6v10a6 6 0 0 1 -6 6h-92a6 6 0 0 1 -6 -6v-10a6 6 0 0 1 6 -6z", 0.3f, 1f, 2f)
            p("M144 90h92a6 6 0 0 1 6 6v10a6 6 0 0 1 -6 6h-92a6 6 0 0 1 -6 -6v-10a6 6 0 0 1 6 -6z", 0.14f, 1f, 2f)
            p("M152 118h92a6 6 0 0 1 6 6v10a6 6 0 0 1 -6 6h-92a6 6 0 0 1 -6 -6v-10a6 6 0 0 1 6 -6z", 0.14f, 1f, 2f)
            // their lights
            p("M187.4 45a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            // Each light sits at its drive's mid height (45, 73, 101 or 129) and moves 8 right
            // with the shifted drives. The label lines below shift the same way.
            p("M195.4 73a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M187.4 101a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            p("M195.4 129a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0z", 0.9f, 1f, 2f)
            // their label lines
            p("M150 45h30", 0f, 0.5f, 2f)
            p("M158 73h30", 0f, 0.5f, 2f)
            p("M150 101h30", 0f, 0.5f, 2f)
            p("M158 129h30", 0f, 0.5f, 2f)
            // the platter and its arm
            p("M242 90a34 34 0 1 0 68 0a34 34 0 1 0 -68 0z", 0.1f, 1f, 2f)
            p("M254 90a22 22 0 1 0 44 0a22 22 0 1 0 -44 0z", 0f, 0.5f, 2f)
            p("M270 90a6 6 0 1 0 12 0a6 6 0 1 0 -12 0z", 0.5f, 1f, 2f)
            p("M254 52l24 28", 0f, 1f, 3f)
        }

    /** Backblaze B2 — a cloud raining into three buckets. */
    val backblazeB2: ImageVector
        get() = TopicArt.scene("provider-backblaze-b2") {
            // the cloud and the dashed rain
            p("M160 80C142 80 140 54 160 52C160 32 190 26 204 40C220 28 250 36 248 58C270 58 272 80 250 80z", 0.12f, 1f, 2f)
            // Each rain column is made of 4-long dashes with 4-long gaps, starting at y88, 8 below
            // the cloud's bottom at y80. This left column slants left, the middle one is vertical
            // at x204 and the right one slants right.
            p("M180 88L177.94 91.43M175.88 94.86L173.83 98.29M171.77 101.72L169.71 105.15", 0f, 0.6f, 2f)
            p("M204 88L204 92M204 96L204 100M204 104L204 108", 0f, 0.6f, 2f)
            p("M228 88L230.06 91.43M232.12 94.86L234.17 98.29M236.23 101.72L238.29 105.15", 0f, 0.6f, 2f)
            // the buckets
            p("M146 110h44l-5 30h-34z", 0.14f, 1f, 2f)
            // The rim is a half ellipse with radii 22 and 4 across the top edge, rising to y106.
            p("M146 110a22 4 0 0 1 44 0", 0f, 0.8f, 2f)
            // The band is 17.6 long and centred at x168, the bucket's middle.
            p("M159.2 122h17.6", 0f, 0.5f, 2f)
            // The buckets sit on a 46 pitch, which leaves 2 between neighbouring buckets.
            p("M192 110h44l-5 30h-34z", 0.3f, 1f, 2f)
            p("M192 110a22 4 0 0 1 44 0", 0f, 0.8f, 2f)
            p("M205.2 122h17.6", 0f, 0.5f, 2f)
            p("M238 110h44l-5 30h-34z", 0.14f, 1f, 2f)
            p("M238 110a22 4 0 0 1 44 0", 0f, 0.8f, 2f)
            p("M251.2 122h17.6", 0f, 0.5f, 2f)
            // The ground at y150 lies 10 below the bucket bottoms at y140.
            p("M138 150h172", 0f, 0.5f, 2f)
        }
}
