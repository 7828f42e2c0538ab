package org.zalvotix.admin.health

import org.zalvotix.admin.app.VcCopyRow
import org.zalvotix.admin.oneapp.NoticeItem

/** One status document: a snapshot of every source. */
class BsDoc(
    val version: String?,
    val updateAvailable: Boolean,
    val latest: String?,
    val sources: List<BsSource>,
    val alerts: List<BsAlert>,
    val takenAt: Long,
    val devices: Map<String, Boolean> = emptyMap(),
    /** The box's public address, when it has one. */
    val publicEndpoint: String? = null,
    /** The devices linked to this box, when the doc carries them; empty
     *  otherwise. */
    val deviceList: List<BsDevice> = emptyList(),
    /** Vault copies this device holds — null when the doc carries no
     *  vault-copies field. */
    val vaultCopies: List<VcCopyRow>? = null,
    /** This device's server-side vault usage, when present. */
    val vaultServer: VaultServerInfo? = null,
    /** Which of this device's servers the doc is about (null = the one
     *  legacy server). */
    val id: String? = null,
    /** The people on this box (names only); null when the doc carries no
     *  people field. */
    val people: List<BsPerson>? = null,
    /** The key backup status — null when the doc carries no keyring
     *  field. */
    val keyring: BsKeyring? = null,
    /** Notices from the box. */
    val notices: List<NoticeItem> = emptyList(),
) {
    /**
     * A source needs attention when it is not ok, or when it is ok but still carries alerts of its
     * own. Alerts held only on the doc itself are not checked. The list is rebuilt on each read
     * and keeps the order of sources.
     */
    val needAttention: List<BsSource> get() = sources.filter { !it.ok || it.alerts.isNotEmpty() }
    /**
     * Matches the exact name and returns the first hit, so a later source with the same name is
     * never returned; null when nothing matches.
     */
    fun source(name: String): BsSource? = sources.firstOrNull { it.name == name }
}
