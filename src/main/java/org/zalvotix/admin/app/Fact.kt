package org.zalvotix.admin.app

/** One line of a report; ok = null means no verdict. */
class Fact(val text: String, val ok: Boolean?)
