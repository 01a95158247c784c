/*
 * Error callback that takes a nullable Throwable and does nothing with it.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

val DoNetErrorIgnore: (Throwable?) -> Unit = {
}
