package org.zalvotix.admin.app

/** One step of the first run, one line of the page. */
enum class FirstStep { CONNECT, STATUS, SIGN_IN, VAULT }
