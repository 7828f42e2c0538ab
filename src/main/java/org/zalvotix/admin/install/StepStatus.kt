package org.zalvotix.admin.install

/**
 * What a step found, checked on the server.
 */
sealed class StepStatus(val label: String) {

    /** Done. [note] is an optional line to show with it. */
    data class Done(val note: String = "") : StepStatus("Done")

    /**
     * Something is there but it is not what we set up.
     *
     * It shows what it found and lets the admin pick what to do with it.
     * [default] is the choice marked as default, or else the first one.
     */
    data class Found(val what: String, val choices: List<StepChoice>) : StepStatus("Found") {
        /**
         * Reading this throws if choices is empty, so a Found that can be shown must carry at
         * least one choice.
         */
        val default: StepChoice
            get() = choices.firstOrNull { it.default } ?: choices.first()
    }

    /** Not set up yet. */
    object ToDo : StepStatus("To do")

    /** Set up, but not right. */
    data class Wrong(val what: String) : StepStatus("Wrong")

    /** Not done by this step. */
    object Skipped : StepStatus("Skipped")
}
