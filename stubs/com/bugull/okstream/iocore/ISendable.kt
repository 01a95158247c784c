// Stand-in for the OkSerial library, which no registry here serves: something to send, asked for
// its bytes when it is written.
package com.bugull.okstream.iocore

fun interface ISendable {
    fun sendBytes(): ByteArray
}
