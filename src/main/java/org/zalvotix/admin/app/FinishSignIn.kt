package org.zalvotix.admin.app

/**
 * Finish a sign-in by connecting with the codes it produced, and say so when
 * they could not be saved.
 */
internal suspend fun OvhHub.finishSignIn(t: OvhCodes.CodeSet, endpoint: String) {
    // Missing codes are passed as empty strings. A failure only sets message and is not thrown.
    val ok = connectWithCodes(t.key ?: "", t.secret ?: "", t.consumer ?: "", endpoint)
    if (!ok) {
        message = "The keys were made, but could not be saved. Make sure LibreVault is ready and sign in again."
    }
}
