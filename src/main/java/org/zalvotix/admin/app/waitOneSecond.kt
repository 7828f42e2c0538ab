package org.zalvotix.admin.app

// Waits 1000 ms through the platform sleep
suspend fun waitOneSecond(hub: GetBackInHub) {
    // 1000 ms is one second; this returns only once sleep has returned.
    hub.c.p.sleep(1000)
}
