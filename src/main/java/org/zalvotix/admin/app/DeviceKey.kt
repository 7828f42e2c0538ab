/*
 * A device key is Ok with a line, None, or Unreadable with a reason.
 */
package org.zalvotix.admin.app

sealed interface DeviceKey {
    class Ok(val line: String) : DeviceKey
    object None : DeviceKey
    class Unreadable(val why: String) : DeviceKey
}
