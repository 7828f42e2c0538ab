package org.zalvotix.admin.app

/** How a renewal attempt ended. */
enum class RenewOutcome {
  NONE,
  DONE,
  DONE_OLD_REMAINS,
  ROLLED_BACK,
  ROLLBACK_FAILED,
}
