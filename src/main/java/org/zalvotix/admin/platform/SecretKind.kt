/*
 * Lists the secret kinds: disk and root passwords, SSH and company keys.
 */
package org.zalvotix.admin.platform

enum class SecretKind {
  DISK_PASSWORD,
  ROOT_PASSWORD,
  SSH_KEY,
  COMPANY_KEY,
}
