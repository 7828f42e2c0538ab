/*
 * Lists the four roles a key can take: OWN, YOURS, NOT_NEEDED and UNKNOWN.
 */
package org.zalvotix.admin.bank

enum class KeyRole { OWN, YOURS, NOT_NEEDED, UNKNOWN }
