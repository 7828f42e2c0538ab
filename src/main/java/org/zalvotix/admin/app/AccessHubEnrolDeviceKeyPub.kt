/*
 * Returns enroll.devicePublic(true) as is, so a null result passes through.
 */
package org.zalvotix.admin.app

internal suspend fun AccessHub.enrolDeviceKeyPub(): String? = c.enroll.devicePublic(true)
