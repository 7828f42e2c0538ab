package org.zalvotix.admin.model

/**
 * Turns raw device names into something readable.
 *
 * Vaults can hand out generated names like `app-1ZmDT7.org-zalvotix0`; every
 * surface that shows a name runs it through here.
 *
 * The client never generates a name: it only picks a name that is already set and
 * otherwise falls back to something neutral. All functions are pure, so
 * presentation never changes the underlying data.
 */
object DeviceNames {

    /** Is this a phone (Android/iOS client) as opposed to a PC? */
    private fun phoneLike(kind: String?): Boolean =
        kind == "android" || kind == "ios"

    private fun String.capitalized(): String =
        replaceFirstChar { it.uppercase() }

    /**
     * An OS name from a platform key. Both "win" and "windows" (and several macOS
     * spellings) are recognized; unknown keys are shown capitalized, and a missing
     * key becomes "Computer".
     */
    private fun osWord(kind: String?): String = when (kind?.lowercase()) {
        "darwin", "macos", "mac" -> "macOS"
        "windows", "win" -> "Windows"
        "linux" -> "Linux"
        "android" -> "Android"
        "ios" -> "iOS"
        else -> if (kind.isNullOrBlank()) "Computer" else kind.capitalized()
    }

    /**
     * The label for our own device when no vault has named it yet: the model
     * followed by "(phone)" for a phone with a known model, "Phone" otherwise, and
     * "PC · <OS>" for anything that isn't a phone.
     */
    fun forThisDevice(kind: String?, model: String? = null): String =
        if (phoneLike(kind)) {
            val m = model?.trim()
            if (!m.isNullOrEmpty()) "$m (phone)" else "Phone"
        } else {
            "PC · ${osWord(kind)}"
        }

    /**
     * A VPN connection tile's title: "LibreVPN on <model>", or
     * "LibreVPN on this phone" when the model is unknown.
     */
    fun libreVpn(model: String?): String {
        val m = model?.trim()
        return if (!m.isNullOrEmpty()) "LibreVPN on $m" else "LibreVPN on this phone"
    }

    /**
     * The device we invited a person to set up, e.g. "Mom's phone". Without a
     * person's name it falls back to "Phone" or "Computer".
     */
    fun invited(person: String, kind: String? = "android"): String {
        // Only the first letter is raised: "mom" gives "Mom's phone".
        val who = person.trim().capitalized()
        if (who.isEmpty()) return if (phoneLike(kind)) "Phone" else "Computer"
        return "$who's ${if (phoneLike(kind)) "phone" else "computer"}"
    }

    /**
     * True when the string is a generated identifier rather than a name a human
     * typed: it must start with "app-" and consist only of letters, digits, "_"
     * and "." in "-"-separated segments.
     */
    fun looksGenerated(raw: String?): Boolean {
        if (raw == null) return false
        // Matches must cover the whole string, so it has to begin with "app-".
        // "app-1ZmDT7.org-zalvotix0" matches, but "app-a--b" does not, because segments after
        // the first can't be empty.
        return raw.matches(Regex("app-[A-Za-z0-9_.]*(-[A-Za-z0-9_.]+)*")) && raw.startsWith("app-")
    }

    /**
     * Best effort: make a stored name presentable without inventing meaning. Turns
     * e.g. `hand-s-library` into `Hand's library`. Names without "-" or "_" are
     * returned unchanged.
     */
    fun tidy(raw: String): String {
        // Names with no separator are returned as they are, not even capitalized.
        if (!raw.contains('-') && !raw.contains('_')) return raw
        // The "-s" needs a letter before it and "-" or the end after it: "hand-s-library" becomes
        // "hand's library", then "Hand's library". "1-s" stays as it is.
        val joined = raw.replace(Regex("(?<=[A-Za-z])-s(?=-|$)"), "'s")
            .replace('-', ' ')
            .replace('_', ' ')
            .replace(Regex(" +"), " ")
            .trim()
        return joined.capitalized()
    }

    /**
     * Pick a row's title, best first:
     * 1. our own device ("This phone" / "This PC");
     * 2. a non-generated label;
     * 3. a non-generated vault name, tidied;
     * 4. the raw name, tidied, when it isn't generated;
     * 5. the invited owner's device, e.g. "Mom's phone";
     * 6. the raw name as is.
     */
    fun title(
        raw: String,
        label: String? = null,
        vaultName: String? = null,
        owner: String? = null,
        platform: String? = null,
        thisDevice: Boolean = false,
        hereKind: String? = null,
    ): String {
        // Phone or PC is decided by hereKind, not platform.
        if (thisDevice) return "This " + if (phoneLike(hereKind)) "phone" else "PC"
        // A label is trimmed but not tidied, unlike the vault name below.
        label?.trim()?.takeIf { it.isNotEmpty() && !looksGenerated(it) }?.let { return it }
        vaultName?.trim()?.takeIf { it.isNotEmpty() && !looksGenerated(it) }?.let { return tidy(it) }
        // A generated raw name falls through, so it is shown only when there is no owner.
        if (!looksGenerated(raw)) return tidy(raw)
        // A null platform counts as "android", so the title reads "<Owner>'s phone".
        owner?.trim()?.takeIf { it.isNotEmpty() }?.let { return invited(it, platform ?: "android") }
        return raw
    }

    /**
     * A row's second line: the first non-blank line of the note (at most 80
     * characters) above the status, or just the status when there is no note.
     */
    fun rowLine(note: String?, status: String): String {
        // The line is trimmed before take(80), so the 80 characters don't count leading spaces.
        val firstLine = note?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
        return if (firstLine.isNullOrEmpty()) status
        else "${firstLine.take(80)}\n$status"
    }
}
