package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair

/**
 * One station: init with its params, hand in the callbacks, open the port, close it when done.
 */
interface ISerialDexDelegate {
    fun init(params: HashMap<String, String>?)
    fun open()
    fun close()
    fun setUiCb(cb: ISerialDexUiValueCallback?)
    fun delieveUiValue(callback: ISerialDexUiValueCallback)
    fun delieveNetEvent(callback: ISerialDexNetCallback)
    fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback)
    fun manualResult(value: Pair<String, String>?, pos: Int?)
}
