/*
 * Keeps secrets in a KWallet by running the given command-line tool with Brand.name after -f,
 * reading with -r and writing with -w, the value passed on input.
 */
package org.zalvotix.admin.platform

import org.zalvotix.admin.brand.Brand

/** KDE/KWallet via the CLI 工具（-r 读 / -w 写）。 */
class KWalletStore(private val tool: String, private val wallet: String = "kdewallet") : SecretStore {
    override val description = "KWallet"
    override fun get(key: String): String? {
        val (rc, out) = run(listOf(tool, "-f", Brand.name, "-r", key, wallet))
        val v = out.trimEnd('\n')
        // A zero exit code is not enough: empty output or the tool's read-failure text also gives
        // null.
        return if (rc == 0 && v.isNotEmpty() && !v.startsWith("Failed to read") && !v.contains("does not exist")) v else null
    }
    override fun put(key: String, value: String) {
        val (rc, _) = run(listOf(tool, "-f", Brand.name, "-w", key, wallet), input = value)
        if (rc != 0) error("KWallet could not save")
    }
    /**
     * Deleting writes an empty value, which get then reports as null; the exit code is ignored.
     */
    override fun delete(key: String) { run(listOf(tool, "-f", Brand.name, "-w", key, wallet), input = "") }
}
