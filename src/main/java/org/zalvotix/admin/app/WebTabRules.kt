package org.zalvotix.admin.app

/**
 * Small pure rules for links: where one opens, what it is called, and
 * whether it may be kept as a favourite.
 */
object WebTabRules {
    enum class Route { TAB, BROWSER, SYSTEM }

    /**
     * Non-web schemes go to the system. A web link opens in a tab only when
     * the user has not chosen the browser, tabs are available, and the window
     * is wide or the link comes from inside a page.
     */
    fun route(url: String, webIn: String, canTab: Boolean, wide: Boolean, inPage: Boolean = false): Route {
        // A link with no colon yields an empty scheme, so it goes to the system too.
        val scheme = url.substringBefore(':', "").lowercase()
        return when {
            scheme !in setOf("http", "https") -> Route.SYSTEM
            // The user picked the browser, so it always wins.
            webIn == "browser" -> Route.BROWSER
            canTab && (wide || inPage) -> Route.TAB
            else -> Route.BROWSER
        }
    }

    /**
     * True for mail, phone, message and map links that are handed to another app.
     */
    fun isAppLink(url: String): Boolean {
        if (url.substringBefore(':', "").lowercase() !in setOf("mailto", "tel", "sms", "smsto", "geo")) return false
        return url.none { it.isWhitespace() } // a link with whitespace in it is not handed off
    }

    /**
     * The link's host without a leading "www.", or the whole link when no host is found.
     */
    fun nameFor(url: String): String =
        url.substringAfter("://", url)
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@').substringBefore(':').removePrefix("www.")
            .ifBlank { url }

    // Query keys and fragments that look like they carry a secret.
    private val tokenName = Regex("(token|secret|pass|pwd|key|auth|session|code|sig|jwt|otp|credential)", RegexOption.IGNORE_CASE)

    /**
     * Returns the URL as a favourite should keep it, with a secret-looking
     * query or fragment dropped, or null when it may not be kept at all.
     */
    fun savable(url: String?): String? {
        if (url == null) return null
        val u = url.trim()
        // Only "://" marks a scheme here, so mail or phone links without it are never kept.
        val scheme = u.substringBefore("://", "").lowercase()
        if (scheme !in setOf("http", "https") || u.length > 500) return null
        // Credentials in the authority part: never kept.
        if (u.substringAfter("://").substringBefore('/').substringBefore('?').contains('@')) return null
        val query = u.substringAfter("://").substringAfter('?', "").substringBefore('#')
        val frag = u.substringAfter("://").substringAfter('#', "")
        val base = u.substringBefore('?').substringBefore('#')
        val queryOk = query.isEmpty() || query.split('&').none {
            // A key that looks secret, or any value longer than 60 characters, fails the whole
            // query.
            tokenName.containsMatchIn(it.substringBefore('=')) || it.substringAfter('=', "").length > 60
        }
        val fragOk = frag.isEmpty() || !tokenName.containsMatchIn(frag) && frag.length <= 60
        // A bad query drops the fragment as well; a bad fragment alone keeps the query.
        return if (queryOk && fragOk) u else if (queryOk) u.substringBefore('#') else base
    }

    fun cycle(ids: List<String?>, active: String?, delta: Int): String? =
        if (ids.isEmpty()) null else ids[(ids.indexOf(active).coerceAtLeast(0) + delta).mod(ids.size)]
}
