/*
 * Carries one classified unlock attempt: its outcome plus optional detail text.
 */
package org.zalvotix.admin.unlock

/**
 * Detail stays empty unless classify stores the last output line or "closed".
 */
class UnlockResult(val outcome: UnlockOutcome, val detail: String = "")
