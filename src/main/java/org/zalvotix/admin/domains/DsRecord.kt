package org.zalvotix.admin.domains

/**
 * A DS record: key tag, algorithm, digest type and digest.
 */
class DsRecord(val tag: Int, val algorithm: Int, val digestType: Int, val digest: String) {

    /** The record in its presentation form. */
    val text: String get() = "$tag $algorithm $digestType $digest"

    /** The name of the digest type. */
    val digestName: String get() = when (digestType) {
        1 -> "SHA-1"
        2 -> "SHA-256"
        4 -> "SHA-384"
        else -> "type $digestType"
    }

    companion object {
        /** Reads a DS line, joining a digest split over several fields, or returns `null`
         *  when the line doesn't read as one. */
        fun parse(s: String): DsRecord? {
            // Trimming first keeps leading spaces from making an empty first field. For example, "
            // 12345 8 2 AB CD" gives tag 12345 and digest "ABCD".
            val p = s.trim().split(Regex("\\s+"))
            // Tag, algorithm, type and digest need at least four fields.
            if (p.size < 4) return null
            return DsRecord(p[0].toIntOrNull() ?: return null, p[1].toIntOrNull() ?: return null,
                p[2].toIntOrNull() ?: return null, p.drop(3).joinToString(""))
        }
    }
}
