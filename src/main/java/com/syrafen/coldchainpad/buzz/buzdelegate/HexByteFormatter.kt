/*
 * Formats one byte as two uppercase hex digits, e.g. 10 gives 0A and -1 gives FF.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

val HexByteFormatter: (Byte) -> CharSequence = {
    "%02X".format(it)
}
