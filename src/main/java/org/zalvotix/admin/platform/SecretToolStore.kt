/*
 * Stores secrets by running the secret-tool command given at construction, with each entry looked
 * up, saved or cleared under the attributes application=Brand.libsecretApp and key=<key>. Each
 * call goes through run, which returns the exit code and captured stdout.
 */
package org.zalvotix.admin.platform

import org.zalvotix.admin.brand.Brand

class SecretToolStore(private val tool: String) : SecretStore {
  override val description: String
    get() = "Secret Service (secret-tool)"

  override fun get(key: String): String? {
    val (rc, out) = run(listOf(tool, "lookup", "application", Brand.libsecretApp, "key", key))
    // A failing lookup, a timeout (run gives -1) or an empty result all give null.
    return if (rc == 0 && out.isNotEmpty()) out else null
  }

  override fun put(
    key: String,
    value: String,
  ) {
    // The secret reaches the tool through stdin, not argv; any nonzero code, including -1 on
    // timeout, throws.
    val rc =
      run(
        listOf(
          tool,
          "store",
          "--label=${Brand.name} $key",
          "application",
          Brand.libsecretApp,
          "key",
          key,
        ),
        input = value,
      ).first
    if (rc != 0) throw IllegalStateException("secret-tool could not save")
  }

  override fun delete(key: String) {
    run(listOf(tool, "clear", "application", Brand.libsecretApp, "key", key))
  }
}
