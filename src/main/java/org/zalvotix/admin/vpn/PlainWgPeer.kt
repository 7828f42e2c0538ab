package org.zalvotix.admin.vpn

/** One WireGuard interface whose config names the phone's key: whether that key is a live
 *  peer there, and the interface's own public key if it could be read. */
class PlainWgPeer(val iface: String, val live: Boolean, val serverPublicKey: String?)
