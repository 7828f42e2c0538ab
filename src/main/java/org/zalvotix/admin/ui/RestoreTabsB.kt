/*
 * Suspending Controller extension that simply delegates to restoreTabs.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller

suspend fun Controller.restoreTabsEffectB() {
    restoreTabs()
}
