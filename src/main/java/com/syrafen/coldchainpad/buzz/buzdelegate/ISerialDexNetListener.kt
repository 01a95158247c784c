/*
 * Receives the outcome of one server request for the device at pos.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

interface ISerialDexNetListener {
    fun netSuccess(obj: Any?, pos: Int?)
    fun netError(throwable: Throwable?, pos: Int?)
}
