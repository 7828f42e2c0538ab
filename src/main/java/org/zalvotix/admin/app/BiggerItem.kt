package org.zalvotix.admin.app

/**
 * One row in the disk-usage explainer: a thing using disk space, how big it is, why it grows and what can be done.
 * [autoSetting] / [keepSetting] are setting keys; empty means that action isn't offered.
 * [canSwitch]/[canKeep] only allow an action when [DiskCli] accepts its key.
 */
class BiggerItem(
    val id: String,
    val title: String,
    val line: String,
    /** what this is using now, in bytes */
    val bytes: Long,
    /** why it grows */
    val why: String,
    /** what trimming it would give back, in bytes */
    val savingBytes: Long,
    val suggestedDaily: Int,
    /** a copy of this lives somewhere else, so a loss does not cost the only copy */
    val hasCopyElsewhere: Boolean,
    /** we may trim it; when false, [blockedWhy] says why not */
    val canDo: Boolean = false,
    val blockedWhy: String = "",
    val auto: Boolean = false,
    /** the setting key that switches this off. blank = we cannot switch it off */
    val autoSetting: String = "",
    /** the setting key that caps how much stays here. blank = no cap to set */
    val keepSetting: String = "",
    /** how many to keep, newest first */
    val keepNewest: Int = 0,
    val mode: String = "",
    val setting: String = "",
    /** the unit of [keepNewest], shown to the user */
    val keepUnit: String = "",
) {
    /**
     * Re-read on every access, as a getter; true only when DiskCli.settingKey accepts autoSetting.
     */
    val canSwitch: Boolean get() = DiskCli.settingKey(autoSetting)
    /**
     * Also needs keepNewest above zero, so with the default 0 the keep action is never offered,
     * even when keepSetting is accepted.
     */
    val canKeep: Boolean get() = DiskCli.settingKey(keepSetting) && keepNewest > 0
}
