package org.zalvotix.admin.oneapp

/** An answer to a machines request: its status code and body. */
class MachinesAnswer(val status: Int, val body: String)
