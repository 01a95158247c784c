/*
 * Each call returns a fresh, empty HashMap from String to String.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

val ParamsFactory = {
    HashMap<String, String>()
}
