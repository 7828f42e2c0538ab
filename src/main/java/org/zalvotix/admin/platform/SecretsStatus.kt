/*
 * Reports the secret store's state: usable, locked, or its tool not installed.
 */
package org.zalvotix.admin.platform

enum class SecretsStatus { AVAILABLE, LOCKED, NOT_INSTALLED }
