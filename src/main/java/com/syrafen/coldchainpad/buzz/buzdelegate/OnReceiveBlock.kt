/*
 * Runs one business pass on the IO dispatcher, calling doKsfBuz when impl.isKSF holds and doBuz
 * otherwise. Any other exception is printed and shown through impl.showUi. It is then reported to
 * statusCb as a failed end for impl.pos, and a heartbeat follows.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.orhanobut.logger.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnReceiveBlock(private val impl: SerialDexDelegateImpl) {
    suspend fun run() {
        try {
            Logger.d("recv startBuz")
            withContext(Dispatchers.IO) {
                if (impl.isKSF) {
                    impl.doKsfBuz()
                } else {
                    impl.doBuz()
                }
            }
        } catch (e: CancellationException) {
            // A cancelled run is no failed run: the cancellation goes on to the caller.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // A null exception message is shown as an empty string.
            impl.showUi(e.message ?: "", 0)
            impl.statusCb?.end(false, impl.pos)
            impl.sendHeartBeat()
        }
    }
}
