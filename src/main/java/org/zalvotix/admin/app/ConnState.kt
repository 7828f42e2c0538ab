package org.zalvotix.admin.app

/** Connection state. */
enum class ConnState { OFF, LOCKED, CHECKING, OK, UNVERIFIED, FAILED, UNREACHABLE, BUILTIN }
