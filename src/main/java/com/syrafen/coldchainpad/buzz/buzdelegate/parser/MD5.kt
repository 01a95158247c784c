package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import java.security.MessageDigest

object MD5 {
    /**
     * The 16 middle hex characters of the MD5 digest of text, null when it can't be computed.
     */
    fun md5_16(text: String): String? = try {
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.substring(8, 24)
    } catch (e: Exception) {
        null
    }
}
