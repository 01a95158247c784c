package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate,
    CoroutineScope by CoroutineScope(Dispatchers.IO) {

    private var manager: SerialConnectionManager? = null

    // 接收队列
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

    // Lowers the compression rate, deletes the oversized image in the camera, captures a small
    // image and fetches its information, reporting each step through showUi.
    private suspend fun handlePicTooBig(): KsfRecvData? {

        // 设置压缩率50
        showUi("重新设置压缩率50", 2)
        var ret1: KsfRecvData?
        var succ = false
        for (i in 0 until 2) {
            // Each attempt empties the queue first, so a reply left over from an earlier send
            // cannot be taken as this attempt's answer.
            recvQueue.clear()
            manager?.send {
                KSProtocol.cameraUpZip(50)
            }
            ret1 = this.notifyWaitKt()
            if (ret1 != null && ret1.cmd == 3) {
                val rate = ret1.data?.toIntOrNull() ?: -1
                // Data that is not a number becomes -1, so it is never accepted here.
                if (rate == 6 && ret1.isSuccess()) {
                    // success
                    succ = true
                    showUi("设置压缩率50成功", 1)
                    break
                }
            }
        }
        // Unlike the later steps, failing both attempts is only left unlogged; the sequence still
        // goes on.
        if (succ) {
            Logger.d("rate set 50 ok")
        }
        delay(1000)


        //删除过大
        showUi("删除摄像头内部过大图片", 2)
        succ = false
        for (i in 0 until 3) {
            Logger.d("delete-in-Too-Big  ${i}")
            recvQueue.clear()
            manager?.send {
                KSProtocol.cameraDeleteAll()
            }
            val ret2 = this.notifyWaitKt()
            if (ret2 != null && ret2.cmd == 8) {
                // success
                if (ret2.isSuccess()) {
                    succ = true
                    break
                }
            }
        }
        if (!succ) {
            showUi("删除摄像头内部过大图片失败", 0)
            throw Exception("delete-in-Too-Big error")
        }
        showUi("删除摄像头内部过大图片成功", 1)
        delay(200)


        //拍摄
        showUi("开始拍摄摄像头小图", 2)
        succ = false
        // Capture and info get six attempts, deletion three, compression two.
        for (i in 0 until 6) {
            Logger.d("capture-in-Too-Big  ${i}")

            recvQueue.clear()
            manager?.send {
                KSProtocol.cameraCapture()
            }
            var ret3: KsfRecvData?
            ret3 = this.notifyWaitKt()
            if (ret3 != null && ret3.cmd == 6) {
                if (ret3.isSuccess()) {
                    // success
                    succ = true
                    break
                }
            }
        }
        if (!succ) {
            showUi("拍摄摄像头小图失败", 0)
            throw Exception("capture-in-Too-Big error")
        }
        showUi("拍摄摄像头小图成功", 1)
        delay(200)


        //抓取信息
        showUi("开始抓取摄像头小图信息", 2)
        succ = false
        var ret4: KsfRecvData? = null
        for (i in 0 until 6) {
            Logger.d("info-in-Too-Big  ${i}")

            recvQueue.clear()
            manager?.send {
                KSProtocol.cameraInfo()
            }

            ret4 = this.notifyWaitKt()
            if (ret4 != null && ret4.cmd == 7) {
                if (ret4.isSuccess()) {
                    // success
                    succ = true
                    break
                }
            }
        }
        if (!succ) {
            showUi("抓取摄像头小图信息失败", 0)
            throw Exception("info-in-Too-Big error")
        }
        showUi("抓取摄像头小图信息成功", 1)

        //超过50w
        val size = ret4?.data?.run {
            // The size is the field after the first "::"; a non-numeric field counts as 0 and
            // passes the limit.
            split("::")[1].toIntOrNull() ?: 0
        } ?: 0
        // 500000 matches the 50w in the log text.
        if (size > 500000) {
            throw Exception("info-in-Too-Big  bigger than 50w")
        }
        delay(200)
        // Reaching here means the loop broke on a successful cmd 7 reply, so this is that reply
        // and never null.
        return ret4
    }
}
