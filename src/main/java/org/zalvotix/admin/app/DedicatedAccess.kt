/*
 * Whether dedicated access is unknown, allowed or needs more rights.
 */
package org.zalvotix.admin.app

enum class DedicatedAccess { UNKNOWN, ALLOWED, NEEDS_RIGHTS }
