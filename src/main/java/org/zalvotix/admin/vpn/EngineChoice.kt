package org.zalvotix.admin.vpn

/**
 * A null installedAs short-circuits, so isVpnApp is never consulted without one.
 */
object EngineChoice {

    /**
     * True when [installedAs] is set and [ControlCaller.isVpnApp] accepts it for [facts] and [cert].
     */
    fun remote(installedAs: String?, facts: CallerFacts, cert: String = VpnControl.VPN_CERT): Boolean =
        installedAs != null && ControlCaller.isVpnApp(installedAs, facts, cert)
}
