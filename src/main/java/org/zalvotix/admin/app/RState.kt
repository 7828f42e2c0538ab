package org.zalvotix.admin.app

/** Whether something is available, unavailable or only for information. */
enum class RState { AVAILABLE, UNAVAILABLE, INFO }
