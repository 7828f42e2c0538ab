package org.zalvotix.admin.ui

/** One glyph per native caption control. */
private object CaptionGlyph {
    /**
     * Each control gets a distinct code, 0 through 3.
     */
    const val MINIMISE = 0
    const val MAXIMISE = 1
    const val RESTORE  = 2
    const val CLOSE    = 3
}
