package org.zalvotix.admin.platform

import org.zalvotix.admin.model.OvhKeys

/**
 * Legacy-app interop boundary, so the common layer never touches platform
 * paths directly.
 */
interface LegacyKeys {
    /**
     * Read the ovh-console consumer keys, or null if the legacy file is absent or
     * unusable.
     */
    fun ovhConsoleKeys(): OvhKeys?
}
