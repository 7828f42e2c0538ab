package org.zalvotix.admin.app

/** Which of the restore's three pages is showing. */
enum class RestorePage { PICK, WHERE, NEW }
