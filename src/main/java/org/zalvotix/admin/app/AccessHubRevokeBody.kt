/*
 * Returns enroll.devicePublic with false instead of true, passing a null result through.
 */
package org.zalvotix.admin.app

internal suspend fun AccessHub.revokeBody(): String? = c.enroll.devicePublic(false)
