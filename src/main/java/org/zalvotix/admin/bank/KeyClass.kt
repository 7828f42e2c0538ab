package org.zalvotix.admin.bank

/**
 * What kind of SSH key a fingerprint is, classified for display.
 */
enum class KeyClass(val title: String) { ZALVOTIX("ZalvoTix"), DEVICE("Known device"), OTHER("Not ZalvoTix"), UNKNOWN("Unknown") }
