package org.zalvotix.admin.app

/** This device's public key. */
suspend fun EnrollHub.addDeviceKeyPublic(): String? = devicePublic(true)
