package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair

/**
 * Each step shown: ((text, status), extra) for the device at pos; status 0 failed, 1 passed, 2 running.
 */
interface ISerialDexUiValueCallback {
    fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int)
}
