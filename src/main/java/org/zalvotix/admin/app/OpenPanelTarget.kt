package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.openPanelTarget(s: Server, clean: String, via: String?) {
        // Drops any '#' fragment from the target; an empty path opens the root.
        val path = clean.substringBefore('#').ifEmpty { "/" }
        // path is never empty here: a target of "#top" opens "/".
        backupPanel.open(s, path, via)
    }
