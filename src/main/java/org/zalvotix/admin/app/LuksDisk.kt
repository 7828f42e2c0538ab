package org.zalvotix.admin.app

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A disk in plain words, for the lines that ask to upload its key. Taken from the device mapper name
 * when it says what the disk is, falling back to a generic description only when it does not.
 */
class LuksDisk(
    val dev: String,
    val keyFile: String?,
    val mapName: String?,
) {
    /**
     * A trailing "crypt" or "crypted" and its separator are dropped, so "home_crypt" becomes
     * "home" and gives "The home disk".
     */
    private val pretty: String = (mapName ?: "")
        .replace(Regex("[_-]?crypt(ed)?$", RegexOption.IGNORE_CASE), "")
        .replace('_', ' ').replace('-', ' ').trim()

    /**
     * Names that are kernel device names, such as "sda5" from "sda5_crypt", fall back to the
     * device, giving "Disk sda5" for /dev/sda5.
     */
    val title: String
        get() = if (pretty.isBlank() || pretty.matches(Regex("(sd|vd|hd|xvd|nvme|mmcblk|dm).*", RegexOption.IGNORE_CASE)))
            "Disk ${dev.substringAfterLast('/')}"
        else "The $pretty disk"
}
