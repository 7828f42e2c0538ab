package org.zalvotix.admin.install

/**
 * The steps, in one place.
 *
 * The server rows are added from [ServerChecks.all].
 */
object Steps {

    /**
     * Listing order only; the order steps are set up in is kept apart in setupOrder.
     */
    val all: List<InstallStep> = listOf(
        ReachStep,
        CompanyStep,
        BuyStep, PickStep, KeyStep, ReinstallStep, EncryptStep, UnlockStep, InstallLpStep, PairStep, LookStep, HardenStep,
        SshVpnStep, DomainStep, DevicesStep, BackupsStep, ConnectStep, BackupServerInstallStep, HostingCompanyStep,
        DomainCompanyStep, WebAddressStep,
    ) + ServerChecks.all

    /**
     * If two steps share an id, the later one in all wins, so a ServerChecks row hides an earlier
     * step.
     */
    val byId = all.associateBy { it.id }

    /**
     * The order in which the steps are set up.
     */
    val setupOrder: List<InstallStep> = listOf(
        ReachStep,
        KeyStep, EncryptStep, UnlockStep, UnlockSavedStep, BackupServerInstallStep, InstallLpStep, PairStep, HardenStep, SshVpnStep, KeyHygieneStep, WebAddressStep, HostingCompanyStep, DevicesStep, VpnSavedStep, BackupsStep, ConnectStep,
    )
}
