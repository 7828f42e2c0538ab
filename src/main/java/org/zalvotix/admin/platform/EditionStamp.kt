/*
 * Wraps a VaultTransport and passes every call except ask straight through to it. In ask, a null
 * from who sends the request on unchanged. Otherwise the request is copied with an EditionInfo
 * made from the pair and the deliberate flag, then sent on. Any non-null reply goes to saw. A
 * refusal that carries an allow token opens that approval on the inner transport.
 */
package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EditionInfo
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/** A decorator that stamps every vault request with the operator's edition choice. */
public class EditionStamp(
    private val inner: VaultTransport,
    private val now: () -> Long,
    private val deliberate: () -> Boolean,
    private val saw: (VaultReply, Boolean) -> Unit,
    private val who: () -> Pair<String, String>?,
) : VaultTransport {
    override fun present(): Boolean = inner.present()

    override fun installed(): Boolean = inner.installed()

    override fun openAllow(token: String): Boolean = inner.openAllow(token)

    override fun startQuietly(): Boolean = inner.startQuietly()

    override fun openUnlock(why: String): Boolean = inner.openUnlock(why)

    override fun background(block: () -> Unit) = inner.background(block)

    override fun ask(method: String, request: VaultRequest): VaultReply? {
        val edition = who() ?: return inner.ask(method, request)
        // Read only once, so the stamp and the saw callback always get the same flag.
        val deliberate = deliberate()
        val stamped = request.copy(
            edition = EditionInfo(
                edition.first,
                edition.second,
                deliberate,
            ),
        )
        val reply = inner.ask(method, stamped)
        if (reply != null) saw(reply, deliberate)
        // a refusal that carries an allow token: open the approval for it
        if (reply?.notAllowed == true && reply.allowToken != null) {
            inner.openAllow(reply.allowToken)
        }
        return reply
    }
}
