/*
 * Lists six setup steps, each with a display title; declaration order fixes their ordinals.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.brand.Brand

enum class AutoStep(val title: String) {
    /**
     * This title is built from Brand.name when the enum initialises.
     */
    LOGIN("${Brand.name}'s login"),
    LIBREVAULT("LibreVault on the server"),
    ROOT("Root login"),
    UNLOCK("Unlock key"),
    JOIN_BACKUP("Adding it to the LibreBackup"),
    STANDBY("Standby copies of the vault")
}
