/*
 * Handles uncaught coroutine failures: it logs them, prints the stack trace and has impl send a
 * heartbeat.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.orhanobut.logger.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class StartBuzExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val impl: SerialDexDelegateImpl
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * Unlike OnReceiveBlock, this handler shows no UI message and reports no end status.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.d("recv startBuz error")
        exception.printStackTrace()
        impl.sendHeartBeat()
    }
}
