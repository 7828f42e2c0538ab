package org.zalvotix.admin.app

/**
 * Enumerate, probe and rewrite the box's LUKS volumes.
 */
interface DiskRenewOps {
    suspend fun disks(): List<LuksDisk>?
    suspend fun opens(dev: String, pw: String): Boolean        // does this open the disk at all?
    suspend fun slots(dev: String): List<Int>?                 // the keyslots that hold a key
    suspend fun opensSlot(dev: String, slot: Int, pw: String): Boolean  // does THIS typed key sit in THIS slot?
    suspend fun opensSlotWithKeyFile(dev: String, slot: Int, keyFile: String): Boolean  // does the key file open THIS slot?
    /**
     * Adds [newPw] as a further key on [dev], with the existing passphrase [old] as authority.
     */
    suspend fun addKey(dev: String, old: String, newPw: String): Boolean
    /**
     * [pw] is the key to take off; [keeping] is the key meant to stay.
     */
    suspend fun removeKey(dev: String, pw: String, keeping: String): Boolean
    // Kill one slot on its own, authorised by [auth].
    suspend fun killSlot(dev: String, slot: Int, auth: String): Boolean
    /**
     * Save the kept passphrase with its [origin]; [pending] marks it as
     * kept but not yet proven.
     */
    suspend fun saveVault(pw: String, origin: String, pending: Boolean): Boolean
}
