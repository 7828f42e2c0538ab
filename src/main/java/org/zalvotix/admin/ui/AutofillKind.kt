package org.zalvotix.admin.ui

/** What a field *is*, so the platform's autofill can file and offer it correctly. */
enum class AutofillKind { PASSWORD, NEW_PASSWORD, EMAIL }
