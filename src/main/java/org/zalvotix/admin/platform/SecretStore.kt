/*
 * Defines a string-keyed secret store with get, put, delete and a description.
 */
package org.zalvotix.admin.platform

interface SecretStore {
  val description: String

  fun get(key: String): String?

  fun put(
    key: String,
    value: String,
  )

  fun delete(key: String)
}
