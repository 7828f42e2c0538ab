package org.zalvotix.admin.ui

import org.json.JSONObject

// Moved here from Widgets.kt as written. Its style table P (SVC_BY_PROTO, GRP_CHIP) exists nowhere in this
// program and nothing calls Glyph, so this file stays out of the build (excluded.txt); see the README.

/** Service / protocol / group chip styles; chip height 18dp. */
object Glyph {
    const val SVC_H = 18
    const val GRP_H = 18

    /**
     * An unknown protocol gets a fresh grey default object on each call, never null.
     */
    fun svc(p: String): JSONObject = P.SVC_BY_PROTO[p]
        ?: JSONObject().apply { put("gl", "srv"); put("fg", 0xFF999999L); put("sb", 0xFFF5F5F5L) }

    /**
     * Unknown groups fall back to the same grey default as unknown protocols.
     */
    fun grp(g: String): JSONObject = P.GRP_CHIP[g]
        ?: JSONObject().apply { put("gl", "srv"); put("fg", 0xFF999999L); put("sb", 0xFFF5F5F5L) }
}
