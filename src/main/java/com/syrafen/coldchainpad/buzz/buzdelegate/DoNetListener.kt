/*
 * Turns a network callback into the outcome of a suspended coroutine. Each callback resumes the
 * given continuation: netSuccess resumes with a success text when the DtuResult reports true, and
 * otherwise throws. netError also throws, with a separate message for an unknown host.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.syrafen.coldchainpad.model.po.DtuResult
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class DoNetListener(private val continuation: CancellableContinuation<String>) :ISerialDexNetListener {
    override fun netSuccess(obj: Any?, pos: Int?) {
        // A null obj, or an obj that is not a DtuResult, ends the wait with a "result null"
        // exception.
        val dtuResult = obj as? DtuResult
        if (dtuResult == null) {
            continuation.resumeWithException(Exception("result null"))
            return
        }
        // The comparison is against true, so a null result counts as a failure.
        if (dtuResult.result == true) {
            continuation.resume("上报成功")
        } else {
            // 失败原因：未通过校验的项的名称
            var failReason = ""
            dtuResult.checkList.orEmpty().forEach {
                if (!it.checkResult) {
                    // Each name is followed by two spaces, e.g. failed checks A and B give "A  B
                    // ".
                    failReason += it.name + "  "
                }
            }
            continuation.resumeWithException(Exception("上报失败\n失败原因：$failReason"))
        }
    }

    override fun netError(throwable: Throwable?, pos: Int?) {
        if (throwable is UnknownHostException) {
            continuation.resumeWithException(Exception("上报失败,网络连接故障"))
            } else {
            continuation.resumeWithException(Exception("上报失败 ${throwable!!.message}"))
        }
    }

}
