package org.zalvotix.admin.platform

/** State of a pending allow request. */
enum class AllowState { NONE, WAITING, DECLINED, REFUSED }
