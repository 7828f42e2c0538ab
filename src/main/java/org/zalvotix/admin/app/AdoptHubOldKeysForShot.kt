package org.zalvotix.admin.app

/** Change body for the screenshot preview: does nothing and reports no error. */
val oldKeysForShotRun: suspend (List<String>) -> String? = { null }
