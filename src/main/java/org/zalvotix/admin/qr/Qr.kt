package org.zalvotix.admin.qr

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

/**
 * QR codes for invite links and VPN configs, made with ZXing's encoder.
 * The bytes go in unchanged (one byte a character, ISO-8859-1), so UTF-8 text
 * reads back as it was written.
 */
object Qr {
    /** Error correction: L recovers about 7% of the code, H about 30%. */
    enum class Ecc(internal val level: ErrorCorrectionLevel) {
        L(ErrorCorrectionLevel.L),
        M(ErrorCorrectionLevel.M),
        Q(ErrorCorrectionLevel.Q),
        H(ErrorCorrectionLevel.H),
    }

    /** The modules of one code, [size] by [size], without the quiet zone. */
    class Code internal constructor(private val matrix: ByteMatrix) {
        val size: Int get() = matrix.width

        fun dark(x: Int, y: Int): Boolean = matrix.get(x, y).toInt() == 1
    }

    /** Throws when the data does not fit in one code. */
    fun encode(data: ByteArray, ecc: Ecc): Code {
        val text = String(data, Charsets.ISO_8859_1)
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1")
        return Code(Encoder.encode(text, ecc.level, hints).matrix)
    }
}
