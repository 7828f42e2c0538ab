/*
 * Declares what a recovery program reads and calls outside itself: fixed facts about the server
 * and its login, secrets to fetch or keep, and suspending remote steps such as rescue mode, SSH
 * logins, upload, commands and disk unlock.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult

/** Everything the recovery program needs from the outside world. */
interface RecoveryWorld {
    val serverName: String
    val company: String
    val viaApi: Boolean
    val emailsPassword: Boolean
    val panelWords: String
    val knownEncrypted: Boolean
    val sshUser: String
    val script: String
    val rescueProbe: String?
    fun rescueProblem(out: String): String? = null

    fun deviceKey(): DeviceKey
    fun diskPassword(): DiskPw
    fun rootPassword(): String?
    fun keepRootPassword(pw: String): Boolean
    /**
     * Takes the earlier password as nullable, matching rootPassword, which may return null.
     */
    fun restoreRootPassword(old: String?)
    fun newPassword(): String

    suspend fun inRescue(): Boolean
    suspend fun startRescue(): String?
    suspend fun rescueUp(): Boolean
    suspend fun keyLogin(): Boolean
    /**
     * A char array, the same type passwordLogin accepts.
     */
    fun handedPassword(): CharArray?
    suspend fun passwordLogin(pw: CharArray): Boolean?
    suspend fun run(command: String, stdin: String? = null, timeoutMs: Int = 60_000): RunResult
    suspend fun upload(text: String): Boolean
    suspend fun rescueOff(): String?
    suspend fun unlockDisk(pw: String?): UnlockResult
    suspend fun sshBack(): Boolean
    suspend fun sshLogin(): Boolean
    suspend fun webAnswers(): Boolean
    suspend fun resetWebui(): String?
    fun log(text: String)
}
