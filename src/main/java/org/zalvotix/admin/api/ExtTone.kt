package org.zalvotix.admin.api

/** Ton statusu: dobry, ostrzeżenie, zły, informacja. */
enum class ExtTone { GOOD, WARN, BAD, INFO }
