package org.zalvotix.admin.app

// Waits 2000 ms through the platform sleep
suspend fun waitTwoSeconds(hub: GetBackInHub) {
    // 2000 ms is two seconds; this returns only once sleep has returned.
    hub.c.p.sleep(2000)
}
