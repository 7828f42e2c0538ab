/*
 * Enumerates hosting provider kinds; ProviderAccount defaults to OVH.
 */
package org.zalvotix.admin.model

enum class ProviderType { NONE, OVH, ALPHAVPS, OTHER, CONTABO, NJALLA, HETZNER, UPCLOUD }
