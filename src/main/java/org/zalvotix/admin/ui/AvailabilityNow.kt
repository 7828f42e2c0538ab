package org.zalvotix.admin.ui

/** Whether the app can be seen and used at this moment: its window is not minimised
 *  ([AppVisibility]). Cheap, as the body reads it on every pointer event. */
internal fun availabilityNow(): Boolean = AppVisibility.visible
