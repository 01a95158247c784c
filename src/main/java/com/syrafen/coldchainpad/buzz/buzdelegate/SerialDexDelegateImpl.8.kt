package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.widget.Toast
import android_serialport_api.SerialPortFinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate,
    CoroutineScope {
    /**
     * Forwards to MainScope, so coroutines started here use the main dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = delegate.coroutineContext
    private val delegate = MainScope()

    private var manager: SerialConnectionManager? = null

    private val recvQueue : LinkedBlockingQueue<KsfRecvData> = LinkedBlockingQueue<KsfRecvData>()
    private val heartbeatStack : LinkedBlockingDeque<KsfHBData> = LinkedBlockingDeque<KsfHBData>()


    private var uiCb : ISerialDexUiValueCallback? = null
    private var netCb : ISerialDexNetCallback? = null
    internal var statusCb : ISerialDexStatusCallback? = null

    internal val pos: Int = 0

    private var slaveAddress : Byte = 0
    private var heartBeatTask : HeartBeatTask? = null

    private val options = Options.CreateBuilder()
        .bufferWriteTime(20)
        .maxRetryCount(3)
        .retryRootWriteDelay(100)
        .build()


    private var receiver: BroadcastReceiver = Receiver()



    override fun open() {
        // Any earlier connection is closed first, so calling open again does not keep the old port
        // open.
        manager?.close()
        val devicePaths = SerialPortFinder().allDevicesPath
        var usbName :String?= null
        // The first path containing "ttyUSB" is used, and all other serial devices are ignored.
        for (s in devicePaths) {
            if (s.contains("ttyUSB")) {
                usbName = s
                break
            }
        }
        if (usbName == null) {
            Toast.makeText(MApp.app, "串口号未知,请先插入串口工具后重新打开app", Toast.LENGTH_SHORT).show()
            return
        }
        // Falls back to 460800 when BAUNDRATE is absent. A value that is not a number makes toInt
        // throw.
        val bandrate = getParams()["BAUNDRATE"]?.toInt()?:460800
        manager = SerialConnectionManager(options,usbName ,bandrate)
        manager?.open()
        manager?.registerReceiver(this)
        LocalBroadcastManager.getInstance(MApp.app)
            .registerReceiver(receiver, IntentFilter("com.syrafen.serialcamera"))
        // The heartbeat starts only after the port is open and both receivers are registered.
        sendHeartBeat()
    }

    override fun close() {
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(receiver)
        // The heartbeat thread is fully stopped before the manager is closed and set to null, so
        // it never sends on a closed connection.
        stopHeartBeat()
        manager?.unRegisterReceiver(this)
        manager?.close()
        manager = null
    }

    fun stopHeartBeat() {
        val task = heartBeatTask?:return
        // The field is cleared before interrupting, so a later sendHeartBeat creates a new task.
        // The loop below blocks the caller, checking every 100 ms until the thread has exited.
        heartBeatTask = null
        task.interrupt()
        while (task.isAlive) {
            Thread.sleep(100)
        }
    }

    fun sendHeartBeat() {
        val task = this.heartBeatTask
        when {
            task == null -> {
                heartBeatTask = HeartBeatTask()
                heartBeatTask?.start()
            }
            else ->{
                task.interrupt()
                while (task.isAlive) {
                    Thread.sleep(100)
                }
            }

        }

    }


    override fun delieveUiValue(callback: ISerialDexUiValueCallback) {
        this.uiCb = callback
    }

    override fun delieveNetEvent(callback: ISerialDexNetCallback) {
        this.netCb = callback
    }

    override fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback) {
        this.statusCb = statusCallback
    }


    /**
     * 从第一个 0x00 起的内容全部丢弃
     */
    fun ByteArray.trimAfterZero(): ByteArray {
        // For example, 41 42 00 43 gives 41 42. With no zero byte, the same array instance is
        // returned.
        val zeroIndex = indexOf(0x00.toByte())
        return if (zeroIndex >= 0) {
            // 保留从开头到第一个 0x00 的范围（不包含 0x00）
            copyOfRange(0, zeroIndex)
        } else {
            // 没有 0x00，原样返回
            this
        }
    }


    /**
     * 将 ByteArray 转换为十六进制字符串
     * @param sperator 分隔符
     * @return 十六进制字符串，例如 "FF 00 AB"
     */
    fun ByteArray.toHexString(sperator: String = " "): String =
        joinToString(sperator) { "%02X".format(it.toInt() and 0xFF) }


    fun deleteImg(context: Context,fileName: String) {
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) dir.mkdirs()

        val file = File(dir,fileName)
        // The result of delete is ignored, so a missing file is not reported.
        file.delete()

    }

    /**
     * 保存 Bitmap 到 app 内部存储
     *
     * @param context    调用方 Context
     * @param bitmap     要保存的 Bitmap
     * @param fileName   保存的文件名（例如 "photo_123.jpg" 或 "avatar.png"）
     * @param compressFormat     压缩/保存格式（默认 PNG）
     * @param quality    0..100（对 JPEG/WEBP 有效，PNG 忽略）
     * @return File 保存后的文件对象
     */
    fun saveBitmapToInternal(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 50
    ): File {
        // 1) 应用私有目录（不可被其他应用直接访问）
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs() // 如果目录不存在则创建
        }
        // 2) 构造文件
        val file = File(dir, fileName)
        // 3) 写入文件
        FileOutputStream(file).use { fos ->
            bitmap.compress(compressFormat, quality, fos)
            fos.flush()
        }
        return file
    }


    suspend fun notifyWaitKt(timeout : Long = 2) : KsfRecvData? {
        return suspendCancellableCoroutine {
            if (!it.isActive) {
                return@suspendCancellableCoroutine
            }
           // Waits up to timeout seconds, 2 by default, and resumes with null if nothing arrives.
           it.resume(recvQueue.poll(timeout, TimeUnit.SECONDS))
        }
    }


    suspend fun doNet(methodName:String, datas :HashMap<String,String>) : String {
        return suspendCancellableCoroutine {
            if (!isActive) {
                return@suspendCancellableCoroutine
            }
            // After resuming with the exception, the safe call below does nothing because netCb is
            // null.
            if (null == netCb) {
                it.resumeWithException(Exception("netCallback null"))
            }
            netCb?.net(methodName,datas,pos,NetListener(it))
            it.invokeOnCancellation(DoNetCancel)
        }
    }



    data class KsfHBData constructor(
        val time : Long
    )


    private inner class HeartBeatTask : Thread() {
        override fun run() {
            val HB_DURATION = 200L
            var lastUnlinkCount = 0L
            heartbeatStack.clear()
            while (!Thread.currentThread().isInterrupted) {
                try {
                    manager?.send(ISendable { heartBeatCmd(slaveAddress) })
                    Thread.sleep(HB_DURATION)
                    // Only the newest reply within the 200 ms window counts, and the deque is
                    // cleared so older replies do not carry into the next window.
                    val lastHbData = heartbeatStack.pollLast()
                    heartbeatStack.clear()
                    if (lastHbData == null) {
                        System.currentTimeMillis()
                        lastUnlinkCount += 1
                        LocalBroadcastManager.getInstance(MApp.app)
                            .sendBroadcast(Intent("com.syrafen.serialcamera").apply { putExtra("HeartBeat", false) })
                        continue
                    }
                    LocalBroadcastManager.getInstance(MApp.app)
                        .sendBroadcast(Intent("com.syrafen.serialcamera").apply { putExtra("HeartBeat", true) })
                    // 连续多次未收到心跳后重新连上时，通知重新开始业务
                    if (lastUnlinkCount > 6) {
                        lastUnlinkCount = 0
                        Logger.d("send StartBuz")
                        LocalBroadcastManager.getInstance(MApp.app)
                            .sendBroadcast(Intent("com.syrafen.serialcamera").apply { putExtra("StartBuz", true) })
                        continue
                    }
                    lastUnlinkCount = 0
                } catch (e: InterruptedException) {
                    Logger.d("in interrupt exception")
                    // Sleep throws InterruptedException and clears the interrupt flag, so the flag
                    // is set again here; otherwise the while check would never see the interrupt
                    // and the loop would not end.
                    Thread.currentThread().interrupt()
                }
            }
            Logger.d("heartbeat task end")
        }
    }


    data class KsfRecvData constructor(
        val isSuccess: Boolean,
        val cmd : Int,
        val data : String? = null,
        val extraProperty : Int? = null
    )


}
