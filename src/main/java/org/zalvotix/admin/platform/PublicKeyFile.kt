/*
 * Pairs a public key's file path with its text.
 */
package org.zalvotix.admin.platform

class PublicKeyFile(
  val path: String,
  val text: String,
)
