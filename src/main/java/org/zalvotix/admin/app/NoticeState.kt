/*
 * Loading state of notices; Ready also counts its unread items.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.oneapp.NoticeItem

sealed class NoticeState {
    object Loading : NoticeState()
    class Failed(val message: String) : NoticeState()
    class Ready(val items: List<NoticeItem>) : NoticeState() {
        val unread: Int get() = items.count { !it.read }
    }
}
