package org.zalvotix.admin.app

internal enum class GrowPhase { CHECKING, READY, OLD, FAILED }
