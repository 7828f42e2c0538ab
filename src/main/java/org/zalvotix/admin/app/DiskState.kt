package org.zalvotix.admin.app

/** One LUKS disk and its slots, as the wizard reads them. */
class DiskState(
    val disk: LuksDisk,
    /** Opens with the TYPED passphrase (passphrase disks only). */
    val pwOpens: Boolean,
    val slots: List<Slot>,
) {
    /** Use the renew flow: a typed-passphrase disk that still opens on it. */
    val renew: Boolean get() = disk.keyFile == null && pwOpens
    /**
     * Only slots of kind EXTRA, in the order of [slots]; empty when there are none.
     */
    val extras: List<Slot> get() = slots.filter { it.kind == SlotKind.EXTRA }
}
