package org.zalvotix.admin.status

/** A key fingerprint cut short for a row: without its "SHA256:" prefix, the first 16 characters, then an ellipsis. */
fun Fmt.shortFp(fp: String): String = fp.removePrefix("SHA256:").take(16) + "\u2026"
