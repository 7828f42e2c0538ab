package org.zalvotix.admin.web

import org.zalvotix.admin.vpn.VaultWebLogin

/**
 * The single state the fill bar shows. Exactly one, always:
 *   [None]     nothing to offer, so no bar at all,
 *   [Unlock]   the vault is locked, so offer to unlock it,
 *   [Pick]     this site has several logins, so the user chooses one,
 *   [Working]  the bar has taken hold of a login and is resolving it,
 *   [Announce]  the bar names a stored login for the page,
 *   [SignedIn]  the login was signed in; [SignedIn.others] are the site's other logins,
 *   [Next]     a sign-in with another step to come, so the bar stays open for the rest,
 *   [NeedCode]  the sign-in is asking for a code,
 *   [Trouble]  the bar took hold of a login it could not fill in, and says why.
 * The reason lives on the variant that has one, so the screen renders whichever it is holding.
 */
sealed interface FillBar {
    /**
     * None and Unlock are objects because they carry no login; every other state names the login,
     * or the logins, it concerns.
     */
    object None : FillBar
    object Unlock : FillBar
    class Pick(val logins: List<VaultWebLogin>) : FillBar
    class Working(val login: VaultWebLogin) : FillBar
    class Announce(val login: VaultWebLogin) : FillBar
    class SignedIn(val login: VaultWebLogin, val others: List<VaultWebLogin>) : FillBar
    class Next(val login: VaultWebLogin) : FillBar
    class NeedCode(val login: VaultWebLogin) : FillBar
    /**
     * Trouble alone carries free text, so the reason for a failed fill always travels with the
     * login that failed.
     */
    class Trouble(val login: VaultWebLogin, val text: String) : FillBar
}
