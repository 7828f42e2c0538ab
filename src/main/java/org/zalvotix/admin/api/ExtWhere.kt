package org.zalvotix.admin.api

/** Gdzie ma się pojawić kafelek. */
enum class ExtWhere {
    /**
     * Reordering these constants changes their ordinal and compareTo results.
     */
    HOME,               // główny ekran
    SERVER_OVERVIEW,    // przegląd serwera
}
