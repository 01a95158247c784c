package com.syrafen.coldchainpad.buzz.buzdelegate

/**
 * A test run starts, and ends with whether the device passed.
 */
interface ISerialDexStatusCallback {
    fun start(pos: Int)
    fun end(success: Boolean, pos: Int)
}
