package org.zalvotix.admin.ui

/** The docks of the wide layout ([DesktopLayout]): the side rail and the pane beside it. Each has
 *  its focus hub ([org.zalvotix.admin.fabric.focus.Focus.hub]), made when the body starts. */
internal val dockIds = listOf("rail", "pane")
