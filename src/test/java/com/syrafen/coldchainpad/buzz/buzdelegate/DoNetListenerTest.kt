/*
 * Checks the text that DoNetListener derives from each kind of server reply or error, reading it
 * out of the continuation that the listener completes.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.syrafen.coldchainpad.model.po.DtuResult
import com.syrafen.coldchainpad.model.po.DtuResult.CheckItem
import java.net.ConnectException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Test

class DoNetListenerTest {
    /**
     * If the continuation completes normally, its value is the text; if it completes with an
     * exception, the exception's message is the text.
     */
    private fun verdict(call: DoNetListener.() -> Unit): String = runBlocking {
        try {
            suspendCancellableCoroutine { DoNetListener(it).call() }
        } catch (e: Exception) {
            e.message!!
        }
    }

    @Test
    fun eachReplyGivesItsVerdict() {
        assertEquals("上报成功", verdict { netSuccess(DtuResult(true, null), 0) })
        val checks = listOf(CheckItem("A", false), CheckItem("C", true), CheckItem("B", false))
        // Failed checks are named in list order, each followed by two spaces, and passing ones are
        // left out: A and B, not C.
        assertEquals("上报失败\n失败原因：A  B  ", verdict { netSuccess(DtuResult(false, checks), 0) })
        assertEquals("上报失败\n失败原因：", verdict { netSuccess(DtuResult(null, null), 0) })
        // An object that is not a DtuResult is expected to give "result null".
        assertEquals("result null", verdict { netSuccess("上报成功", 0) })
        assertEquals("上报失败,网络连接故障", verdict { netError(UnknownHostException("iothub"), 0) })
        // Other exceptions give the failure text, a space, then their message.
        assertEquals("上报失败 Connection refused", verdict { netError(ConnectException("Connection refused"), 0) })
    }
}
