package org.zalvotix.admin.api

/** How risky an action is: [CHANGE] or [DANGER]. */
enum class ExtDanger { CHANGE, DANGER }
