package org.zalvotix.admin.bank

/** A private key: whether a passphrase guards it, and its public blob. */
class PrivKey(val encrypted: Boolean?, val publicBlob: ByteArray?)
