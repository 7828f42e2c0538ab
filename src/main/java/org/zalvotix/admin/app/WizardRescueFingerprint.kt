package org.zalvotix.admin.app

/** Trimmed first non-blank fingerprint line, or null on failure. */
internal fun rescueFingerprint(wizard: Wizard, known: String): String? =
    runCatching { wizard.c.ssh.fingerprints(known).lineSequence().firstOrNull { it.isNotBlank() }?.trim() }.getOrNull()
