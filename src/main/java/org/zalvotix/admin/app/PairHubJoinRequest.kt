package org.zalvotix.admin.app

import org.zalvotix.admin.model.APP_VERSION
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.InviteRedeemed
import org.zalvotix.admin.vpn.WgKeys

// Redeem the invite. With WireGuard keys, the public key and this device's id
// are sent as well and the call gets a longer timeout.
internal class PairHubJoinRequest(private val hub: PairHub, private val a: String, private val link: AppLink.Join, private val password: String, private val k: WgKeys?) {

    suspend operator fun invoke(): AppResult<InviteRedeemed> {
        // Without keys, the public key and device id go as null with a 30_000 timeout; with keys
        // it is 60_000. The pin is picked by hub.origin(a).
        return hub.api.join(a, link.token, password, hub.deviceName, hub.c.p.device.kind, APP_VERSION, link.pins[hub.origin(a)], k?.publicKey, if (k != null) hub.c.enroll.deviceId() else null, if (k != null) PairHub.REDEEM_PATIENT_MS else 30_000)
    }
}
