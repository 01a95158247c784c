/*
 * Each call builds a new, empty HashMap with String keys and String values.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

val DatasMapFactory = {
    HashMap<String, String>()
}
