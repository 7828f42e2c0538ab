package org.zalvotix.admin.app

// Waits 1500 ms through the platform sleep
suspend fun waitOneAndAHalfSeconds(hub: GetBackInHub) {
    // 1500 ms is 1.5 seconds; this returns only once sleep has returned.
    hub.c.p.sleep(1500)
}
