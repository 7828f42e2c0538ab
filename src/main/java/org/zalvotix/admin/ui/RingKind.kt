package org.zalvotix.admin.ui

/**
 * What a ring is drawn for: the tunnel or the portal.
 */
enum class RingKind { TUNNEL, PORTAL }
