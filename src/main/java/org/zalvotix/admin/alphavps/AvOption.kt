package org.zalvotix.admin.alphavps

/** One radio option on an order form: its input name, value and the label shown. */
data class AvOption(val name: String, val value: String, val label: String)
