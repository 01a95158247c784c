package com.syrafen.coldchainpad.buzz.buzdelegate

/**
 * Carries a request to the server and answers through the listener.
 */
interface ISerialDexNetCallback {
    fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener)
}
