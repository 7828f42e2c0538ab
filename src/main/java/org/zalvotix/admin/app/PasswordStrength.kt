package org.zalvotix.admin.app

/**
 * A plain reading of how strong a password is, by length and variety: how
 * many of lowercase, uppercase, digits and other characters it mixes.
 */
object PasswordStrength {

    enum class Strength(val words: String) {
        TOO_SHORT("Too short. Use at least 8 characters, 12 or more is better."),
        WEAK("Weak. Try a longer password, or a few random words."),
        OKAY("Okay. A few random words makes it stronger."),
        STRONG("Strong."),
    }

    fun of(pw: String): Strength {
        val classes = listOf(
            pw.any { it.isLowerCase() },
            pw.any { it.isUpperCase() },
            pw.any { it.isDigit() },
            pw.any { !it.isLetterOrDigit() },
        ).count { it }
        return when {
            // The checks run in order: under 8 characters is too short whatever the mix, and 16 or
            // more is strong whatever the mix.
            pw.length < 8 -> Strength.TOO_SHORT
            pw.length >= 16 -> Strength.STRONG
            pw.length >= 12 && classes >= 3 -> Strength.STRONG
            // For example, "Abcdef12" (8 characters, 3 classes) reads Okay.
            pw.length >= 12 || classes >= 3 -> Strength.OKAY
            else -> Strength.WEAK
        }
    }
}
