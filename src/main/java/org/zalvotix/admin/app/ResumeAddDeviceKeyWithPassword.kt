/*
 * Calls addDeviceKeyWithPassword with both of its arguments null.
 */
package org.zalvotix.admin.app

suspend fun Controller.resumeAddDeviceKeyWithPassword() = addDeviceKeyWithPassword(null, null)
