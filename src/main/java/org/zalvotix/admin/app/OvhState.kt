package org.zalvotix.admin.app

/**
 * Everything the OVH card can be showing.
 */
enum class OvhState {
    NO_KEEPER,
    KEEPER_LOCKED,
    KEY_ELSEWHERE,
    NEED_APP,
    READY,
    WAITING,
    CHECKING,
    CONNECTED,
    EXPIRED,
    UNREACHABLE,
}
