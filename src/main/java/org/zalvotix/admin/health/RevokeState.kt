/*
 * Names the outcomes RevokeView.state picks from a revoke result.
 */
package org.zalvotix.admin.health

enum class RevokeState {
  CHECKING, WILL_REMOVE, NOTHING, REFUSED, OLD_SERVER, DONE, FAILED, UNREACHABLE,
}
