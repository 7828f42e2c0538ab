package org.zalvotix.admin.platform

/** Where the agent stands for a sign-in. */
enum class SignIn { OK, AGENT_OFF, KEY_LOCKED }
