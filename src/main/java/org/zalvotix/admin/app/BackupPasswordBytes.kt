/*
 * Exposes the crypto random byte generator as an (Int) -> ByteArray function.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.platform.Crypto

internal class BackupPasswordBytes(private val receiver: Crypto) : (Int) -> ByteArray {
    override fun invoke(p1: Int): ByteArray = receiver.randomBytes(p1)
}
