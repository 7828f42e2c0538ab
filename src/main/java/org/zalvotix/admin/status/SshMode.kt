package org.zalvotix.admin.status

/** SSH mode of a server. */
enum class SshMode { NOT_TRIED, OK, KEY_LOCKED, AUTH_FAILED, HOSTKEY, ERROR, NOTE, PAUSED, WAITING }
