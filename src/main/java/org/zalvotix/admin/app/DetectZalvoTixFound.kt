/*
 * Tries each address in order and stops at the first one whose public branding endpoint looks like
 * ZalvoTix.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.platform.HttpResult

internal fun detectZalvoTixFound(urls: List<String>, controller: Controller): Boolean {
    for (u in urls) {
        try {
            // Trailing slashes are trimmed so that "host/" does not produce a double slash.
            val r: HttpResult = controller.p.http.get(
                u.trimEnd('/') + "/api/branding/public",
                true,
                5000,
            )
            if (r.code == 200 && Controller.looksLikeZalvoTix(r.body)) return true
        } catch (e: Exception) {
            // Any failure counts as no ZalvoTix at this address.
        }
    }
    // This is also the result for an empty list.
    return false
}
