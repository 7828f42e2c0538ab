package org.zalvotix.admin.update

/**
 * A small persistent key-value store used by the update flow. Kept as an
 * interface so the code using it stays testable without Android.
 */
interface UpdateStore {
    /**
     * Null means no value is available for the key; callers must handle that case.
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
