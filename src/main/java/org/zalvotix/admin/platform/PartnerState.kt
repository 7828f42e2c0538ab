/*
 * Names the three states a partner can be in, with NONE first.
 */
package org.zalvotix.admin.platform

enum class PartnerState { NONE, HERE, HOLDS }
