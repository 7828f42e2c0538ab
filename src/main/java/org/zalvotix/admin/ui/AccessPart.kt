package org.zalvotix.admin.ui

/** One row in the access checklist: what was checked, and the verdict. */
class AccessPart(
        val key: String,
        val name: String,
        val ok: Boolean,
        val note: String? = null,
        /** false = the verdict for this row is not known */
        val known: Boolean = true
)
