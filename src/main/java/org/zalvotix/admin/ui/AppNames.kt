package org.zalvotix.admin.ui

/** Friendly, human-facing name for an app id: the catalogue's own title when it has one, else a small
 *  overlay for the special-cased Libre* names, else a generic id prettifier. */
object AppNames {
    private val libre = mapOf(
        "librevault" to "LibreVault", "librevpn" to "LibreVPN", "libresync" to "LibreSync",
        "librepost" to "LibrePost", "libremoney" to "LibreMoney", "librebackup" to "LibreBackup",
    )

    fun of(id: String): String {
        // The catalogue title wins over both rules below.
        AppIcons.title(id)?.let { return it }          // the catalogue's own name
        libre[id]?.let { return it }                    // special-cased Libre* names
        // Length over 5 rules out bare "libre"; "librenotes" becomes "LibreNotes".
        if (id.length > 5 && id.startsWith("libre") && '-' !in id && '_' !in id)
            return "Libre" + id.removePrefix("libre").replaceFirstChar { it.uppercase() }          // libre<thing> → Libre<Thing>
        // "my-cool_app" becomes "My Cool App"; doubled separators leave no empty words.
        return id.split('-', '_', ' ').filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
    }
}
