package com.syrafen.coldchainpad.utils

import com.syrafen.coldchainpad.buzz.buzdelegate.HexByteFormatter

object ByteUtils {
    /**
     * The hex of each byte, e.g. "AA5A" or, with separator " ", "AA 5A".
     */
    fun byteToHex(bytes: ByteArray, separator: String = ""): String =
        bytes.joinToString(separator, transform = HexByteFormatter)
}
