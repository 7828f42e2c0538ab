package org.zalvotix.admin.app

/** The colour a move's status is shown in. */
enum class MoveTone { GREEN, AMBER, RED, GREY }
