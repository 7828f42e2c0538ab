package org.zalvotix.admin.app

/** One step of a recovery, with its state and up to two actions. */
class RecoverStep(
    val id: String,
    val title: String,
    val detail: String,
    val state: RState,
    val action: CheckAction? = null,
    val second: CheckAction? = null,
)
