package org.zalvotix.admin.app

/** A join [code] together with its [until] value. */
class NewJoinCode(
    val code: String,
    val until: String,
)
