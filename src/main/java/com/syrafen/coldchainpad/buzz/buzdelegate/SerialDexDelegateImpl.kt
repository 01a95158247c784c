/*
 * Drives a serial-attached camera test: it opens the first ttyUSB port, turns every incoming frame
 * into a KsfRecvData entry in recvQueue, and runs a fixed test sequence that sends command frames
 * and waits on that queue. A HeartBeatTask thread pings the device every 200 ms and broadcasts the
 * link status. After a long run of missed replies followed by one answered reply, it broadcasts
 * StartBuz, and the local receiver registered in open launches a run. doKsfBuz and doBuz are two
 * variants of the sequence with different command builders and reply codes; both stop the
 * heartbeat, collect values into datasMap, save the camera image, upload the map through the
 * network callback and restart the heartbeat. onReceive and the running sequence share recvQueue,
 * picSize, imageData and the streaming flag, so init must run before open, and each step clears
 * the queue before it sends.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Pair
import android.widget.Toast
import android_serialport_api.SerialPortFinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getJmlHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getPwmValue
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Delegating to MainScope means launch here runs on the main dispatcher under a SupervisorJob.
 * pos identifies this device in the start and end status callbacks.
 */
class SerialDexDelegateImpl(
    internal val pos: Int,
    private val imgName: String
) : IActionReceiver,
    ISerialDexDelegate,
    CoroutineScope by MainScope(){


    // bugull manager

    private var manager: SerialConnectionManager? =  null
    /**
     * Receives every status line from showUi; delieveUiValue and setUiCb both overwrite it.
     */
    private var uiCb: ISerialDexUiValueCallback?  = null
    /**
     * doNet forwards the upload through this callback; when it is null, doNet fails with an
     * exception instead.
     */
    private var netCb : ISerialDexNetCallback? = null

    /**
     * Non-null while a heartbeat thread is recorded; stopHeartBeat clears it, so a later
     * sendHeartBeat starts a fresh thread.
     */
    private var heartBeatTask : HeartBeatTask? = null
    /**
     * Third byte of every command frame and of every accepted reply; onReceive drops frames whose
     * byte 2 differs. Only init sets it, so before init frames are compared with 0.
     */
    private var slaveAddress: Byte = 0

    /**
     * Replaces the whole parameter map, including the lazily created defaults, so keys missing
     * from the argument are gone afterwards; a null argument leaves the map empty. Must run before
     * open, which reads the baud rate, and before any command frame is built.
     */
    override fun init(params : HashMap<String, String>?) {
        Logger.d("camera init")
        this.params.clear();
        params?.let{
            this.params.putAll(it)
        }
        // KSF devices use slave address 0xEE, JMLCAM uses 1
        if (this.params["DTU_TYPE"] == "JMLCAM") {
            isKSF = false
            slaveAddress = 1
        } else {
            isKSF = true
            slaveAddress = -18
        }
    }

    /**
     * Read by onReceive when an image stream completes: true reports completion under code 25 and
     * false under 9, the codes that doKsfBuz and doBuz wait for.
     */
    var isKSF = false


    /**
     * Gets start(pos) at the beginning of a run and end(true, pos) only after a successful upload.
     */
    var statusCb: ISerialDexStatusCallback? = null


    /**
     * Transport settings handed to every SerialConnectionManager that open creates.
     */
    private val options = Options.CreateBuilder()
        .bufferWriteTime(20)
        .maxRetryCount(3)
        .retryRootWriteDelay(100)
        .build()


    /**
     * Distinct gyro angles seen during the rotation check; as a set it ignores a repeated angle,
     * so three different readings are needed to pass.
     */
    private val gyroSet = HashSet<Int>()
    /**
     * Collects the raw bytes of one image stream, frame header and trailer included; a fresh
     * stream replaces it at the first stream frame.
     */
    private var imageData : java.io.ByteArrayOutputStream? = null
    /**
     * While true, onReceive treats every chunk as image payload and skips all frame parsing.
     */
    private var inImageStreaming = false
    /**
     * Filled from an image-info reply (byte 9 and bytes 16 to 19); picSize decides when the stream
     * buffer counts as complete.
     */
    private var picId : Byte? = null
    private var picSize  : Int? = null


    /**
     * Listens on the local action that HeartBeatTask broadcasts; only intents with StartBuz=true
     * start a run, and HeartBeat intents are ignored here. Registered in open and unregistered in
     * close.
     */
    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if ( intent.getBooleanExtra("StartBuz",false)) {
                Logger.d( "recv startBuz")
                // A failure of the run is logged by this handler instead of reaching the
                // scope.
                launch(
                    StartBuzExceptionHandler(CoroutineExceptionHandler, this@SerialDexDelegateImpl)
                ) {
                    OnReceiveBlock(this@SerialDexDelegateImpl).run()
                }
            }
        }
    }

    /**
     * One heartbeat reply stamped with its arrival time; HeartBeatTask uses only its presence.
     */
    data class KsfHBData constructor(
        val time : Long
    )

    /**
     * onReceive pushes into this deque while the HeartBeatTask thread drains it; the blocking
     * deque lets both threads use it without other locking.
     */
    private val heartbeatStack  = LinkedBlockingDeque<KsfHBData>()

    // 接收队列
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    /**
     * The defaults exist only until init runs, because init clears the map before copying the
     * caller's entries. Each run copies these entries into datasMap, so they are uploaded with the
     * results.
     */
    private val params : HashMap<String,String> by lazy {
        hashMapOf(
            "IOTHUB_IP" to "",
            "CLIENT_ID" to "",
            "TOKEN" to "",
            "SERIAL_NUM" to "",
            "CHIP_NAME" to "S812"
        )
    }
    /**
     * Report sent by doNet at the end of a run. Both sequences clear it and refill it from params,
     * then add the angles, SN, versions, Pwm and Picture, so the defaults listed here are dropped
     * at the first run.
     */
    private val datasMap : HashMap<String, String> by lazy {
        hashMapOf(
            "DATA_BODY_SUM"  to "0",
            "DATA_FOOD_SUM" to "0",
            "DATA_HEART_SUM" to "0",
            "DATA_BODY_SUM" to "0"
        )
    }


    /**
     * Any previous connection is closed first, so a second call leaves a single manager. Without a
     * ttyUSB device a toast is shown and nothing is registered or started.
     */
    override fun open() {
        manager?.close()
        val devicePaths = SerialPortFinder().allDevicesPath
        var usbName :String?= null
        // Takes the first path containing ttyUSB in the order SerialPortFinder lists them; other
        // adapters are ignored.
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
        // BAUNDRATE from params overrides the default of 460800; a non-numeric value makes toInt
        // throw.
        val bandrate = params["BAUNDRATE"]?.toInt()?:460800
        manager = SerialConnectionManager(options,usbName ,bandrate)
        manager?.open()
        // From here on, received data reaches onReceive, and the heartbeat started below depends
        // on that to see replies.
        manager?.registerReceiver(this)
        LocalBroadcastManager.getInstance(MApp.app)
            .registerReceiver(receiver, IntentFilter("com.syrafen.serialcamera"))
        // Starts the link watch; StartBuz is broadcast only after more than six silent cycles are
        // followed by an answered one.
        sendHeartBeat()
    }

    /**
     * Tears down in the reverse order of open: first the broadcast receiver, so no new run is
     * launched, then the heartbeat thread (blocking until it ends), then the serial receiver and
     * the port.
     */
    override fun close() {
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(receiver)
        stopHeartBeat()
        manager?.unRegisterReceiver(this)
        manager?.close()
        manager = null
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until the thread has ended; the field is
     * cleared first. With no task recorded, it returns at once.
     */
    fun stopHeartBeat() {
        val task = heartBeatTask?:return
        heartBeatTask = null
        task.interrupt()
        while (task.isAlive) {
            Thread.sleep(100)
        }
    }

    /**
     * Starts a HeartBeatTask only when none is recorded. When one is recorded, it is interrupted
     * and awaited instead, and the field still refers to that ended thread; a new thread starts
     * only after stopHeartBeat has cleared the field.
     */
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


    /**
     * Removes a saved image from filesDir/33images, the directory saveBitmapToInternal writes to.
     * A missing file is not an error, because the result of delete is ignored; the directory is
     * created even when only deleting.
     */
    fun deleteImg(context: Context,fileName: String) {
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) dir.mkdirs()

        val file = File(dir,fileName)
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
            // The FileOutputStream opened above truncates any earlier file of the same name; use
            // closes it after this flush, also when compress throws.
            fos.flush()
        }
        // Callers here pass MApp.app and imgName, so each run replaces the image of the previous
        // one.
        return file
    }


    /**
     * Blocks the calling thread in poll for up to timeout seconds and yields the next parsed
     * reply, or null on timeout. The sequences run on the main dispatcher, so the main thread
     * waits that long. Example: the default 2 gives null after two silent seconds; the image
     * stream waits with 20.
     */
    suspend fun notifyWaitKt(timeout : Long = 2) : KsfRecvData? {
        return suspendCancellableCoroutine {
            // An already cancelled continuation is left unresumed; suspendCancellableCoroutine
            // then hands the cancellation to the caller.
            if (!it.isActive) {
                return@suspendCancellableCoroutine
            }
           it.resume(recvQueue.poll(timeout, TimeUnit.SECONDS))
        }
    }


    /**
     * Turns the callback-based netCb.net into a suspend call: DoNetListener receives the
     * continuation, so the call finishes only when the continuation is resumed there.
     */
    suspend fun doNet(methodName:String, datas :HashMap<String,String>) : String {
        return suspendCancellableCoroutine {
            // This reads the delegate's own MainScope, not the continuation; once that scope is
            // cancelled, the continuation is left unresumed.
            if (!isActive) {
                return@suspendCancellableCoroutine
            }
            // With no callback registered, the continuation fails with an exception; the net call
            // below then does nothing, because netCb is null.
            if (null == netCb) {
                it.resumeWithException(Exception("netCallback null"))
            }
            netCb?.net(methodName,datas,pos,DoNetListener(it))
            // DoNetErrorIgnore runs if the waiting coroutine is cancelled before a reply arrives.
            it.invokeOnCancellation(DoNetErrorIgnore)
        }
    }




    /**
     * Runs on its own thread, so its sleeps block no coroutine. Each 200 ms cycle sends one
     * heartbeat frame, then checks whether onReceive pushed any heartbeat reply meanwhile.
     */
    private inner class HeartBeatTask : Thread() {
        override fun run() {
            val HB_DURATION = 200L
            var lastUnlinkCount = 0L
            // Replies left from an earlier task are dropped, so the first cycle judges only fresh
            // ones.
            heartbeatStack.clear()
            while (!Thread.currentThread().isInterrupted) {
                try {
                    manager?.send(ISendable { heartBeatCmd(slaveAddress) })
                    Thread.sleep(HB_DURATION)
                    // Takes any reply that arrived during the sleep, and clear discards the rest,
                    // so a cycle counts as answered if at least one reply came.
                    val lastHbData = heartbeatStack.pollLast()
                    heartbeatStack.clear()
                    // Each silent cycle adds one to the counter and broadcasts HeartBeat=false;
                    // only an answered cycle resets the counter.
                    if (lastHbData == null) {
                        lastUnlinkCount += 1
                        LocalBroadcastManager.getInstance(MApp.app)
                            .sendBroadcast(Intent("com.syrafen.serialcamera").apply { putExtra("HeartBeat", false) })
                        continue
                    }
                    LocalBroadcastManager.getInstance(MApp.app)
                        .sendBroadcast(Intent("com.syrafen.serialcamera").apply { putExtra("HeartBeat", true) })
                    // 连续多次未收到心跳后重新连上时，通知重新开始业务
                    if (lastUnlinkCount > 6) {
                        // Example: seven silent cycles make the count 7, so the next answered
                        // cycle broadcasts StartBuz and resets it. After six silent cycles, the
                        // count simply resets without StartBuz.
                        lastUnlinkCount = 0
                        Logger.d("send StartBuz")
                        LocalBroadcastManager.getInstance(MApp.app)
                            .sendBroadcast(Intent("com.syrafen.serialcamera").apply { putExtra("StartBuz", true) })
                        continue
                    }
                    lastUnlinkCount = 0
                } catch (e: InterruptedException) {
                    Logger.d("in interrupt exception")
                    // sleep clears the interrupt flag when it throws; setting it again lets the
                    // loop condition end the thread.
                    Thread.currentThread().interrupt()
                }
            }
            Logger.d("heartbeat task end")
        }
    }


    /**
     * One parsed reply as onReceive queues it. cmd is the code the sequences match on: 2 for 0x02
     * info replies, 194 for 0xC2, 22 to 25 for the KSF image replies, and 3 or 6 to 9 otherwise.
     * data is the payload as text, and extraProperty tells apart sub-replies of one cmd, for
     * example 3 for the SN and 0x15 for the system version.
     */
    data class KsfRecvData constructor(
        val isSuccess: Boolean,
        val cmd : Int,
        val data : String? = null,
        val extraProperty : Int? = null
    )

    override fun setUiCb(cb: ISerialDexUiValueCallback?) {
        uiCb = cb
    }

    /**
     * Frames for handlePicTooBig; like every builder here, they read the current slaveAddress, so
     * they must be built after init.
     */
    private fun rateCommand(): ByteArray {
        return setRateCmd(50, slaveAddress)
    }
    private fun deleteImageCommand (): ByteArray {
        return deleteImgCmd (slaveAddress)
    }
    private fun captureImageCommand (): ByteArray {
        return captureImgCmd(slaveAddress)
    }

    private fun infoCommand(): ByteArray {
        return infoCmd(slaveAddress)
    }


    /**
     * Called by the serial manager for each received chunk; outside a stream, the code treats a
     * chunk as one whole frame. A frame has AA 5A, the slave address and a command byte at index
     * 3; the 0x02 and 0xC2 replies add a little-endian length at 4..7 and a two-byte sub-command
     * at 8..9. Each recognised reply becomes one KsfRecvData in recvQueue, except heartbeats,
     * which go to heartbeatStack.
     */
    override fun onReceive(serialData: SerialData?) {
        if (serialData == null) return
        if (serialData.rawData == null) return
        val datas = serialData.rawData
        // During a stream no header is checked, and every chunk is appended until the buffer holds
        // exactly picSize plus 11 bytes. Example: picSize 1000 completes at 1011 buffered bytes.
        // Chunks that arrive while picSize is null are dropped.
        if (inImageStreaming) {
            picSize?.let { imgSize ->
                imageData?.write(datas)
                // header of 11 bytes plus the picture payload
                if (imageData?.size() == imgSize + 11) {
                    Logger.d("33")
                    recvQueue.put(KsfRecvData(true, if (isKSF) 25 else 9 ))
                    inImageStreaming = false
                }
            }
            return
        }

        // Frames shorter than four bytes, with another sync pair than AA 5A, or for a different
        // slave address produce no queue entry, so the waiting step simply times out.
        if (datas.size < 4) return
        if (datas[0] != 0xAA.toByte()) return
        if (datas[1] != 0x5A.toByte()) return
        if (datas[2] != slaveAddress) return
        inImageStreaming = false
        when (datas[3]) {
            0x01.toByte() -> {
                //heartbeat
                heartbeatStack.push(KsfHBData(System.currentTimeMillis()))
            }
            0x02.toByte() -> {
                //info
                if (datas.size >= 8 ) {
                    Logger.d(ByteUtils.byteToHex(datas))
                    // Little-endian 32-bit length; for example, 0A 00 00 00 gives 10. The range
                    // check below keeps every slice inside the frame, since the largest end index
                    // is contentLength plus 7.
                    val contentLength = (datas[4].toInt() and 0xFF) + (datas[5].toInt() and 0xFF) * 256 +
                            (datas[6].toInt() and 0xFF) * 256 * 256 + (datas[7].toInt() and 0xFF) * 256 * 256 * 256
                    if (datas.size >= 10 && contentLength in 0..(datas.size - 8)) {
                        //sn
                        if (datas[8] == 0x03.toByte() && datas[9] == 0x00.toByte()) {
                            // Takes contentLength minus 2 bytes after the sub-command:
                            // contentLength 10 gives indices 10..17, eight bytes, while 0 or 1
                            // gives an empty range. The SN is then cut at its first zero byte.
                            val contentByte = datas.sliceArray(IntRange(10, contentLength + 10 - 2 -1))
                            Logger.d(datas.toHexString(" "))
                            Logger.d(contentByte.decodeToString())
                            recvQueue.put(KsfRecvData(true, 2, contentByte.trimAfterZero().decodeToString(), 3))
                        }
                        //sdkVersion
                        if (datas[8] == 0x02.toByte() && datas[9] == 0x00.toByte()) {
                            val contentByte = datas.sliceArray(IntRange(10, contentLength + 10 - 2 -1))
                            // Unlike the SN, this text is decoded without cutting at zero, so
                            // trailing zero bytes stay in the string.
                            recvQueue.put(KsfRecvData(true, 2, contentByte.decodeToString(), 2))
                        }

                        //pwm
                        if (datas.size > 10 && datas[8] == 0x0F.toByte() && datas[9] == 0x00.toByte()) {
                            // Only the single byte at index 10 is used, read as unsigned, 0..255.
                            val pwm = datas[10].toInt() and 0xFF
                            Logger.d("get pwd:$pwm")
                            recvQueue.put(KsfRecvData(true, 2, "$pwm", 15))
                        }

                        //systemVersion
                        if (datas[8] == 0x15.toByte() && datas[9] == 0x00.toByte()) {
                            val contentByte = datas.sliceArray(IntRange(10, contentLength + 10 - 2 -1))
                            recvQueue.put(KsfRecvData(true, 2, contentByte.decodeToString(), 21))
                        }
                        if (datas.size > 11 && datas[8] == 0x16.toByte() && datas[9] == 0x00.toByte()) {
                            // Byte 10 is the low byte and byte 11 the high byte; byte 11 is not
                            // masked, so 2C 01 gives 300 while FF FF gives -1.
                            val degree = (datas[10].toInt() and 0xFF) or (datas[11].toInt() shl 8)
                            Logger.d("jml-degree:$degree")
                            recvQueue.put(KsfRecvData(true, 2, degree.toString() ,  22))
                        }
                    }
                }
            }
            0x03.toByte() -> {
                //move
                if (datas.size >= 10) {
                    // data is byte 8 as signed decimal text, and success means byte 9 is zero; the
                    // rate steps accept only byte 8 equal to 6. A frame shorter than 10 bytes is
                    // queued as success with no data.
                    recvQueue.put(KsfRecvData(datas[9].toInt() == 0x00, 3, datas[8].toString() ))
                } else {
                    recvQueue.put(KsfRecvData(true, 3))
                }

            }
            0x08.toByte() -> {
                //setID
                if (datas.size >= 9 && datas[8] == 0x00.toByte()) {
                    recvQueue.put(KsfRecvData(true, 8))
                } else recvQueue.put(KsfRecvData(false, 8))
            }

            // Queued as success without reading any payload.
            0x06.toByte() -> {
                //capture
                recvQueue.put(KsfRecvData(true, 6))
            }
            0x07.toByte() -> {
                // 0x13 is 19, so the frame must reach index 19 before the id at 9 and the
                // little-endian size at 16..19 are read. Example: size bytes 20 A1 07 00 give
                // 500000. Shorter frames queue nothing.
                if (datas.size > 0x13) {
                    picId = datas[9]
                    picSize = (datas[16].toInt() and 0xFF) + (datas[17].toInt() and 0xFF) * 256 +
                            (datas[18].toInt() and 0xFF) * 256 * 256 + (datas[19].toInt() and 0xFF) * 256 * 256 * 256
                    // Queued as "id::size" for the sequences to split on ::. The id is a signed
                    // byte, so 0x80 appears as -128.
                    recvQueue.put(KsfRecvData(true, 7, "$picId::$picSize"))
                }
            }
            0x09.toByte() -> {
                //stream
                inImageStreaming = true
                imageData = ByteArrayOutputStream()
                // The same frame is fed back through onReceive, now in streaming mode, so its
                // bytes, header included, start the fresh buffer.
                onReceive(serialData)
            }

            0x18.toByte() ->{
                //delayrod
                if (datas.size >= 9 && datas[8] == 0x00.toByte()) {
                    recvQueue.put(KsfRecvData(true, 24))
                } else recvQueue.put(KsfRecvData(false, 24))
            }
            // Queued as code 22 without reading any payload; doKsfBuz's capture step waits for
            // this code.
            0x16.toByte() -> {
                //vk
                recvQueue.put(KsfRecvData(true, 22))
            }

            // Same layout as 0x07, queued under code 23 for doKsfBuz's info step.
            0x17.toByte() -> {
                if (datas.size > 0x13) {
                    picId = datas[9]
                    picSize = (datas[16].toInt() and 0xFF) + (datas[17].toInt() and 0xFF) * 256 +
                            (datas[18].toInt() and 0xFF) * 256 * 256 + (datas[19].toInt() and 0xFF) * 256 * 256 * 256
                    recvQueue.put(KsfRecvData(true, 23, "$picId::$picSize"))
                }
            }
            // Same as 0x09; the completion code comes from isKSF, not from which of the two stream
            // frames started it.
            0x19.toByte() -> {
                //stream
                inImageStreaming = true
                imageData = ByteArrayOutputStream()
                onReceive(serialData)
            }

            0xC2.toByte() ->{
                Logger.d(ByteUtils.byteToHex(datas, " "))
                if (datas.size > 8) {
                    val contentLength = (datas[4].toInt() and 0xFF) + (datas[5].toInt() and 0xFF) * 256 +
                            (datas[6].toInt() and 0xFF) * 256 * 256 + (datas[7].toInt() and 0xFF) * 256 * 256 * 256
                    if (datas.size >= 10 && contentLength in 0..(datas.size - 8)) {
                        // Sub-command A1 carries angle data and D4 carries the app version; other
                        // sub-commands queue nothing.
                        if ((datas[8].toInt() and 0xff == 0xa1 || datas[8].toInt() and 0xff == 0xd4) && datas[9] == 0x00.toByte()) {
                            if (datas[8].toInt() and 0xff == 0xd4) {
                                //appversion
                                val appVer = getTargetByteArray(datas.sliceArray(IntRange(10, contentLength + 10 - 2 -1))).decodeToString()
                                Logger.d("appVer:$appVer")
                                recvQueue.put(KsfRecvData(true, 194, appVer, 0xd4))
                            } else if (datas.size > 13) {
                                // Bytes 10..11 are the angle (high byte unmasked, as in the 0x02
                                // case), 12 the direction, and 13 is printed in hex, so 0x1F
                                // becomes "1f". From index 14 come contentLength minus 6 bytes of
                                // version text. The four parts are joined with ::, and doKsfBuz
                                // requires exactly four.
                                val degree = (datas[10].toInt() and 0xFF) or (datas[11].toInt() shl 8)
                                val direction = datas[12].toInt() and 0xFF
                                val sa = (datas[13].toInt() and 0xFF).toString(16)
                                val ver  = getTargetByteArray(datas.sliceArray(IntRange(14, contentLength + 14 - 6 -1))).decodeToString()
                                Logger.d("degree:$degree,direction:$direction,sa:$sa,ver:$ver")
                                recvQueue.put(KsfRecvData(true, 194, "$degree::$direction::$sa::$ver", 0xa1))
                            }
                        }
                    } else Logger.d("rawsize:${datas.size},cl:$contentLength")
                }
            }
            else -> {}
        }
    }
    /**
     * Same result as trimAfterZero, as a plain method: the bytes before the first zero, or the
     * input array itself when it has no zero.
     */
    fun getTargetByteArray (data: ByteArray): ByteArray {
        val at = data.indexOf(0x00.toByte())
        if (at < 0) return data
        return data.copyOfRange(0, at)
    }
    override fun manualResult(value: Pair<String, String>?,  pos: Int?) {
    }



    /**
     * Switches to the main dispatcher before calling uiCb. The text and status code form the first
     * pair and an empty string the second; null content is sent as an empty string.
     */
    suspend fun  showUi (content: String?, statusCode: Int) {
        withContext(Dispatchers.Main) {
            uiCb?.delieveUiValue(Pair(Pair(content ?: "", statusCode), ""), pos)
        }
    }

    /**
     * Runs ShowImgBlock on the main dispatcher after the image has been saved.
     */
    suspend fun showImg () {
        withContext(Dispatchers.Main) {
            ShowImgBlock().run()
        }
    }


    // Builders of the KSF command frames; each takes the delegate whose slave address it uses.
    companion object {
        private val ksfHdInfoCmd: (SerialDexDelegateImpl) -> ByteArray = {
            getKsfHdInfo(it.slaveAddress)
        }

        private val snCmd: (SerialDexDelegateImpl) -> ByteArray = {
            getSnCmd(it.slaveAddress)
        }

        /**
         * Sub-command 0x15 asks for the reply that onReceive tags with extraProperty 21; 0x02
         * below asks for the one tagged 2.
         */
        private val getVersionCmd21: (SerialDexDelegateImpl) -> ByteArray = {
            versionCmd(0x15, it.slaveAddress)
        }

        private val getKsfAppVersionCmd: (SerialDexDelegateImpl) -> ByteArray = {
            getKsfAppVersion(it.slaveAddress)
        }

        private val getVersionCmd2: (SerialDexDelegateImpl) -> ByteArray = {
            versionCmd(0x02, it.slaveAddress)
        }

        private val getPwmValueCmd: (SerialDexDelegateImpl) -> ByteArray = {
            getPwmValue(it.slaveAddress)
        }

        /**
         * deleteKsfImgFirst and deleteKsfImgSecond build identical frames.
         */
        private val deleteKsfImgFirst: (SerialDexDelegateImpl) -> ByteArray = {
            deleteKsfImgCmd(it.slaveAddress)
        }

        private val captureKsfImg: (SerialDexDelegateImpl) -> ByteArray = {
            captureKsfImgCmd(it.slaveAddress)
        }

        private val infoKsf: (SerialDexDelegateImpl) -> ByteArray = { self ->
            infoKsfCmd(self.slaveAddress)
        }

        /**
         * Example: imgId 3 and imgSize 300000 (0x493E0) give the payload 03 00 00 00 00 E0 93 04
         * 00.
         */
        private fun imgStreamKsf(imgId: Int, imgSize: Int): (SerialDexDelegateImpl) -> ByteArray = { self ->
            imgStreamKsfCmd(
                byteArrayOf(
                    imgId.toByte(), // id
                    0, // 0
                    0, // 1
                    0, // 2
                    0, // 3
                    (imgSize and 0xFF).toByte(), // 0 - size, little-endian
                    ((imgSize shr 8) and 0xFF).toByte(), // 1
                    ((imgSize shr 16) and 0xFF).toByte(), // 2
                    ((imgSize shr 24) and 0xFF).toByte() // 3
                ),
                self.slaveAddress
            )
        }

        private val deleteKsfImgSecond: (SerialDexDelegateImpl) -> ByteArray = {
            deleteKsfImgCmd(it.slaveAddress)
        }
    }


    /**
     * Frame builders for doBuz; each reads the address of the delegate passed in.
     */
    private fun getJmlHdInfoCommand(self: SerialDexDelegateImpl): ByteArray {
        return getJmlHdInfo(self.slaveAddress)
    }

    private fun getSnCommand(self: SerialDexDelegateImpl): ByteArray {
        return getSnCmd(self.slaveAddress)
    }

    /**
     * 21 equals 0x15, so this builds the same frame as getVersionCmd21.
     */
    private fun getVersionCommand21(self: SerialDexDelegateImpl): ByteArray {
        return versionCmd(21.toByte(), self.slaveAddress)
    }

    private fun getVersionCommand2(self: SerialDexDelegateImpl): ByteArray {
        return versionCmd(0x02.toByte(), self.slaveAddress)
    }

    /**
     * doBuz applies rate 70 before capture; handlePicTooBig later sets 50.
     */
    private fun getRateCommand70(self: SerialDexDelegateImpl): ByteArray {
        return setRateCmd(70, self.slaveAddress)
    }

    private fun getPwmValueCommand(self: SerialDexDelegateImpl): ByteArray {
        return getPwmValue(self.slaveAddress)
    }

    /**
     * This makes the same deleteImgCmd call as getDeleteImgCommandSecond.
     */
    private fun getDeleteImgCommandFirst(self: SerialDexDelegateImpl): ByteArray {
        return deleteImgCmd(self.slaveAddress)
    }

    private fun getCaptureImgCommand(self: SerialDexDelegateImpl): ByteArray {
        return captureImgCmd(self.slaveAddress)
    }

    private fun getInfoCommand(self: SerialDexDelegateImpl): ByteArray {
        return infoCmd(self.slaveAddress)
    }

    // Payload: image id, four zero bytes, then the image size as little-endian 32-bit value.
    private fun getImgStreamCommand(imgId: Int, imgSize: Int, self: SerialDexDelegateImpl): ByteArray {
        // Example: imgId 3 and imgSize 1000 (0x3E8) give 03 00 00 00 00 E8 03 00 00.
        val data = byteArrayOf(
            imgId.toByte(),
            0x0,
            0x0,
            0x0,
            0x0,
            (imgSize and 0xFF).toByte(),
            (imgSize shr 8 and 0xFF).toByte(),
            (imgSize shr 16 and 0xFF).toByte(),
            (imgSize shr 24 and 0xFF).toByte()
        )
        return imgStreamCmd(data, self.slaveAddress)
    }

    private fun getDeleteImgCommandSecond(self: SerialDexDelegateImpl): ByteArray {
        return deleteImgCmd(self.slaveAddress)
    }


    /**
     * Runs the device test sequence over the serial port: gyro check, SN, system/app/SDK versions,
     * heater PWM check, camera image delete, capture, info and stream, then uploads the results.
     */
    suspend fun doKsfBuz() {
        // Holds the latest reply of the SN, delete, capture, info and stream steps; the gyro and
        // version steps use their own locals.
        var data: KsfRecvData? = null

        // The report starts as a copy of params, so everything passed to init travels with the
        // results.
        datasMap.clear()
        datasMap.putAll(params)
        // No heartbeat frames are sent while the test runs; the thread is stopped before the first
        // command and restarted only after a successful upload.
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")
        showUi("串口通信正常", 1)
        delay(1000)
        showUi("请转动摄像头", 1)
        gyroSet.clear()
        val startMillis = System.currentTimeMillis()
        var i = 0
        // Each attempt clears the queue, sends the angle query and waits up to 2 s. If the camera
        // never answers, each attempt takes about 2.1 s, so the 30 s limit ends the loop after
        // roughly 15 attempts; the 200-attempt limit matters only with fast replies.
        while (true) {
            recvQueue.clear() //清除队列
            manager?.send(ISendable {
                ksfHdInfoCmd(this@SerialDexDelegateImpl)
            })
            val data = notifyWaitKt()
            val recvData = data?.data
            // Accepts only the A1 reply of 0xC2 (cmd 194), whose first ::-separated part is the
            // angle; a non-numeric angle is stored as 0.
            if (data?.isSuccess == true && (data.cmd == 0xC2 && data.extraProperty == 0xA1) && recvData != null) {
                val datasList = recvData.split("::")
                if (datasList.size == 4) {
                    val key = datasList[0].toIntOrNull() ?: 0
                    gyroSet.add(key)
                    //收集到三个不同的角度后退出循环
                    if (gyroSet.size >= 3) break
                }
            }
            //200次或超过30s还没读取到有效的陀螺仪数值，则失败
            val diff = System.currentTimeMillis() - startMillis
            if (i == 200 || diff > 30000) {
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
            if (++i >= 201) break
        }
        showUi("陀螺仪检测通过.", 1)

        //获取仪表角度1、角度2、角度3
        datasMap["angle1"] = gyroSet.elementAtOrNull(0)?.toString() ?: ""
        datasMap["angle2"] = gyroSet.elementAtOrNull(1)?.toString() ?: ""
        datasMap["angle3"] = gyroSet.elementAtOrNull(2)?.toString() ?: ""
        showUi("开始获取SN号", 1)

        // The previous run's saved image is removed before the camera steps start.
        deleteImg(MApp.app, imgName)

        //获取SN,重试2次
        for(i in 0..1){
            Logger.d("getSn1 $i")
            recvQueue.clear()
            manager?.send(ISendable {
                snCmd(this@SerialDexDelegateImpl)
            })
            data =
                notifyWaitKt()
            if (data?.cmd == 0x02 && data.isSuccess && data.extraProperty == 0x03) {
                break
            }
            //获取不到成功时continue，第2次仍失败则结束流程
            if(i == 1) {
                showUi("获取SN失败,请稍后重试", 0)
                throw Exception("get sn failed")
            }
        }
        val sn = data?.data
        datasMap["Gsm_Imei"] = sn ?: ""
        datasMap["MAC"] = sn ?: ""
        showUi("获取SN成功,SN号:${data?.data}", 1)

        //SN为空、过短或为出厂默认值时结束流程
        if(sn.isNullOrEmpty() || sn.trim().length < 6 || sn.trim() == "0123456789abcdef"){
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,$sn,请重新写入", 0)
            throw Exception("get sn failed")
        }else if (sn.isNotEmpty()) {
            delay(200)
        } else {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }

        //获取系统版本 (扩展标识 0x15)，重试3次
        var systemData:KsfRecvData? = null
        // In effect three attempts, because the miss at i == 2 throws.
        for (i in 0..5) {
            recvQueue.clear()
            manager?.send(ISendable {
                getVersionCmd21(this@SerialDexDelegateImpl)
            })
            val data =
                notifyWaitKt()

            // Only a reply tagged 0x15 is accepted as
            // the system version.
            if (data?.cmd == 0x02 && data.isSuccess && (data.extraProperty == 0x15)) {
                systemData = data
                break
            }
            if(i==2){
                showUi("获取系统版本失败,请稍后重试", statusCode = 0)
                throw Exception("get system-version failed")
            }
        }
        datasMap["Linux_Ver"] = systemData?.data ?: ""
        datasMap["VERSION"] = datasMap["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${systemData?.data}", statusCode = 1)
        delay(200)

        //获取APP版本
        var appData:KsfRecvData? = null
        // Six attempts, accepting only the D4 reply of 0xC2.
        for (i in 0..5) {
            recvQueue.clear()
            manager?.send(ISendable {
                getKsfAppVersionCmd(this@SerialDexDelegateImpl)
            })
            val data =
                notifyWaitKt()

            if (data?.cmd == 0xc2 && data.isSuccess && data.extraProperty == 0xd4) {
                appData = data
                break
            }
            if (i == 5) {
                showUi("获取App版本失败,请稍后重试", statusCode = 0)
                throw Exception("get app-version failed")
            }
        }
        datasMap["App_Ver"] = appData?.data ?: ""
        showUi("获取App版本成功:${appData?.data}", statusCode = 1)
        delay(200)


        //获取SDK版本
        var sdkData:KsfRecvData? = null
        for (i in 0..2) {
            recvQueue.clear()
            manager?.send(ISendable {
                getVersionCmd2(this@SerialDexDelegateImpl)
            })
            val data =
                notifyWaitKt()
            if (data?.cmd == 0x02 && data.isSuccess && data.extraProperty == 0x02) {
                sdkData = data
                break
            }
            if(i == 2){
                showUi("获取SDK版本失败,请稍后重试", 0)
                throw Exception("get sdk failed")
            }
        }

        datasMap["Software_Ver"] = sdkData?.data ?: ""
        showUi("获取SDK版本成功:${sdkData?.data}", 1)

        showUi("开始检测加热丝pwm占空比", statusCode = 2)
        // Two attempts. Only cmd 2 and success are checked, not extraProperty, and a missing or
        // non-numeric value counts as 100 and fails. Example: a reading of 35 passes, while 41
        // twice throws on the second attempt.
        for(i in 0..1){
            recvQueue.clear()
            manager?.send(ISendable {
                getPwmValueCmd(this@SerialDexDelegateImpl)
            })

            val pwmResult =
                notifyWaitKt()
            val pwm = if(pwmResult?.cmd == 0x02 && pwmResult.isSuccess) {
                pwmResult.data?.toIntOrNull() ?: 100
            }else{
                100
            }
            if(pwm <= 40){
                datasMap["Pwm"] = pwmResult?.data?.toIntOrNull()?.toString() ?: "-1"
                showUi("加热丝pwm占空比检测通过，值:${pwmResult?.data?.toIntOrNull() ?: -1}", 1)
                break
            }
            if(i==1){
                throw Exception("加热丝pwm占空比检测失败，值:${pwmResult?.data?.toIntOrNull() ?: -1}")
            }
        }

        showUi("开始删除摄像头图片", statusCode = 2)
        //删除图片
        for(i in 0..5){
            Logger.d("delete1  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                deleteKsfImgFirst(this@SerialDexDelegateImpl)
            })
            data =
                notifyWaitKt()
            if (data?.cmd == 0x18 && data?.isSuccess == true) {
                showUi("删除成功", 1)
                break
            }
            if(i==5){
                showUi("删除失败", 0)
                throw Exception("delete1 error")
            }
        }
        delay(200)

        //拍摄图片
        showUi("开始拍摄图片", statusCode = 2)
        // Waits for code 22, which onReceive queues for any 0x16 frame.
        for(i in 0..5){
            Logger.d("capture  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                captureKsfImg(this@SerialDexDelegateImpl)
            })

            data =
                notifyWaitKt()
            if (data?.cmd == 0x16 && data?.isSuccess == true) {
                showUi("图片拍摄成功", 1)
                break
            }
            if(i==5){
                showUi("图片拍摄失败", 0)
                throw Exception("capture error")
            }
        }
        delay(200)

        //获取图片信息
        showUi("开始获取图片信息", statusCode = 2)
        data = null
        // Waits for code 23 from a 0x17 frame, whose data is "id::size".
        for(i in 0..5){
            Logger.d("info  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                infoKsf(this@SerialDexDelegateImpl)
            })

            data =
                notifyWaitKt()
            if (data?.cmd == 0x17 && data?.isSuccess == true) {
                showUi("获取图片信息成功", 2)
                break
            }
            if(i==5){
                showUi("获取图片信息失败", 0)
                throw Exception("info error")
            }
        }
        delay(200)

        Logger.d("${data?.data}  ${data?.cmd}")
        // Example: "5::48213" gives picId 5 and picSize 48213; any other shape ends the run with
        // an exception.
        val picInfoContent = data?.data ?: throw Exception("info data error")
        //图片信息格式 ID::大小
        val picInfos = picInfoContent.split("::")
        if (picInfos.size != 2) throw Exception("picInfos size !=2")
        val picId = picInfos[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = picInfos[1].toIntOrNull() ?: throw Exception("picSize error")
        datasMap["Picture"] = "$picSize"
        showUi("图片信息内容：ID:$picId,大小:$picSize", statusCode = 1)

        //获取图片流
        showUi("开始获取图片流", statusCode = 2)

        Logger.d("streaming  0")
        recvQueue.clear()
        // One attempt with a 20 s wait; onReceive buffers the stream and queues code 25 once
        // picSize plus 11 bytes have arrived.
        manager?.send(ISendable {
            imgStreamKsf(picId, picSize)(this@SerialDexDelegateImpl)
        })
        data =
            notifyWaitKt(20)

        if (data?.cmd == 0x19 && data?.isSuccess == true) {
            showUi("获取图片流成功", 1)
        } else {
            // Reset so that later chunks are parsed as frames again instead of being appended.
            inImageStreaming = false
            showUi("获取图片流失败", 0)
            throw Exception("streaming error")
        }

        val imgeDataArray =
            imageData?.toByteArray() ?: throw Exception("imageData null error")

        //去掉帧头9字节和帧尾2字节
        val picData = imgeDataArray.sliceArray(0 + 9 until imgeDataArray.size - 2)
        // BitmapFactory returns null for bytes it cannot decode, and passing that null to
        // saveBitmapToInternal throws, which ends the run.
        val bmObj = BitmapFactory.decodeByteArray(picData, 0, picData.size)
        deleteImg(MApp.app, imgName)
        saveBitmapToInternal(MApp.app, bmObj, imgName)

        //图片显示到界面上
        showImg()

        //清理图片
        showUi("开始清理摄像头内部测试图片", statusCode = 2)
        // Cleanup uses the same frame and reply code as the first delete.
        for(i in 0..5){
            Logger.d("delete2  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                deleteKsfImgSecond(this@SerialDexDelegateImpl)
            })
            data =
                notifyWaitKt()
            if (data?.cmd == 0x18 && data?.isSuccess == true) {
                showUi("清理成功", 1)
                break
            }
            if(i==5){
                showUi("清理失败", 0)
                throw Exception("delete2 error")
            }
        }
        delay(100)

        //全部成功后上位机传给服务器
        showUi("摄像头流程结束，开始上报服务器", 2)
        // Suspends until the network callback resumes DoNetListener; the text it returns is shown
        // as the final status.
        val netRet = doNet("dtuResultUp2", datasMap)
        showUi(netRet, 1)
        // end(true) and the heartbeat restart are reached only when every step above has
        // succeeded.
        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()
    }

    /**
     * Sequence variant built from the member frame builders. Angles come from 0x02/0x16 replies,
     * and the delete, capture, info and stream replies use codes 8, 6, 7 and 9. The compression
     * rate is set to 70, and an image over 500000 bytes is replaced through handlePicTooBig before
     * streaming.
     */
    suspend fun doBuz() {
        // The report map is rebuilt from params on every run, so values from a previous
        // device do not carry over.
        datasMap.apply {
            clear()
            putAll(params)
            Logger.d(this)
        }
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")
        showUi("串口通信正常", 1)
        delay(1000)
        // 陀螺仪检测：需收到至少3个不同的角度值
        showUi("请转动摄像头", 1)
        gyroSet.clear()
        val startMillis = System.currentTimeMillis()
        // return@run leaves repeat as soon as three distinct angles are collected; every later
        // step uses the same run and repeat pattern for early exit.
        run {
            repeat(201) { i ->
                recvQueue.clear()
                manager?.send { getJmlHdInfoCommand(this@SerialDexDelegateImpl) }
                val gyroData = notifyWaitKt()
                // Accepts cmd 2 with extraProperty 22, the 0x16 branch of onReceive; unlike
                // doKsfBuz, a non-numeric value is skipped rather than counted as 0.
                if ((gyroData?.takeIf { it.cmd == 2 && it.isSuccess }?.extraProperty ?: -1) == 22) {
                    gyroData!!.data?.toIntOrNull()?.let {
                        gyroSet.add(it)
                        if (gyroSet.size >= 3) {
                            showUi("陀螺仪检测通过.", 1)
                            return@run
                        }
                    }
                }
                // i == 200 is the last of the 201 repetitions, so this throw also covers running
                // out of attempts.
                if (i == 200 || System.currentTimeMillis() - startMillis > 30 * 1000L) {
                    throw Exception("陀螺仪检测失败.")
                }
                delay(100)
            }
        }
        datasMap["angle1"] = gyroSet.elementAtOrNull(0)?.toString() ?: ""
        datasMap["angle2"] = gyroSet.elementAtOrNull(1)?.toString() ?: ""
        datasMap["angle3"] = gyroSet.elementAtOrNull(2)?.toString() ?: ""
        showUi(
            "角度1:${datasMap["angle1"]};角度2:${datasMap["angle2"]};角度3:${datasMap["angle3"]};",
            1
        )

        showUi("开始获取SN号", 1)
        val snData: KsfRecvData?
        var snKsfRecv: KsfRecvData? = null
        run {
            repeat(2) {
                Logger.d("getSn1 $it")
                recvQueue.clear()
                manager?.send { getSnCommand(this@SerialDexDelegateImpl) }
                snKsfRecv =
                    notifyWaitKt()?.takeIf { it.cmd == 2 && it.isSuccess && it.extraProperty == 3 }
                if (snKsfRecv != null) return@run
            }
        }
        if (snKsfRecv == null) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }
        snData = snKsfRecv
        datasMap["Gsm_Imei"] = snData!!.data ?: ""
        datasMap["MAC"] = snData.data ?: ""
        showUi("获取SN成功,SN号:${snData.data}", 1)
        //SN 为空、少于6位或为出厂默认值时，需要重新写入SN
        snData.data?.takeIf { p ->
            p.isNotEmpty() && p.trim().length >= 6 && p.trim() != "0123456789abcdef"
        } ?: run {
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,${snData.data},请重新写入", 0)
            throw Exception("get sn failed")
        }
        if (snData.data.isNullOrEmpty()) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }

        delay(200)
        val systemData: KsfRecvData?
        var systemVersionKsfRecv: KsfRecvData? = null
        run {
            repeat(3) {
                // Logs the system-version frame as hex before each attempt.
                Logger.d("System $it ${ByteUtils.byteToHex(versionCmd(0X15.toByte(), slaveAddress))}")
                recvQueue.clear()
                manager?.send { getVersionCommand21(this@SerialDexDelegateImpl) }
                systemVersionKsfRecv =
                    notifyWaitKt()?.takeIf { it.cmd == 2 && it.isSuccess && it.extraProperty == 0X15 }
                if (systemVersionKsfRecv != null) return@run

            }
        }
        if (systemVersionKsfRecv == null) {
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        systemData = systemVersionKsfRecv
        datasMap["Linux_Ver"] = systemData!!.data ?: ""
        datasMap["VERSION"] = datasMap["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${systemData.data}", 1)
        delay(200)

        val sdkData: KsfRecvData?
        var sdkKsfRecv: KsfRecvData? = null
        run {
            repeat(3) {
                recvQueue.clear()
                manager?.send { getVersionCommand2(this@SerialDexDelegateImpl) }
                sdkKsfRecv =
                    notifyWaitKt()?.takeIf { it.cmd == 2 && it.isSuccess && it.extraProperty == 2 }
                if (sdkKsfRecv != null) return@run
            }
        }
        if (sdkKsfRecv == null) {
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }
        sdkData = sdkKsfRecv
        datasMap["Software_Ver"] = sdkData!!.data ?: ""
        showUi("获取SDK版本成功:${sdkData.data}", 1)
        //设置压缩率为 70
        run {
            // Two attempts; if neither reply is accepted, the run still continues, and the log
            // line below is written in either case.
            repeat(2) {
                recvQueue.clear()
                manager?.send { getRateCommand70(this@SerialDexDelegateImpl) }
                notifyWaitKt()?.takeIf {
                    // Elvis binds tighter than ==, so a reply without data counts as -1 and is not
                    // accepted.
                    it.cmd == 3 && it.data?.toIntOrNull() ?: -1 == 0X06 && it.isSuccess
                }?.let {
                    showUi("设置压缩率为70", 1)
                    return@run
                }
            }
        }
        Logger.d("rate set 70 ok")

        showUi("开始检测加热丝pwm占空比", 2)
        run {
            repeat(2) {
                recvQueue.clear()
                manager?.send { getPwmValueCommand(this@SerialDexDelegateImpl) }
                val pwmResult = notifyWaitKt()
                // The first failing reading does not throw here; the second attempt's reading
                // decides.
                pwmResult?.takeIf {
                    it.cmd == 2 && (it.data?.toIntOrNull()
                        ?: 100) <= 40 && it.isSuccess
                }?.let {
                    datasMap["Pwm"] = "${it.data?.toIntOrNull() ?: -1}"
                    showUi("加热丝pwm占空比检测通过，值:${it.data?.toIntOrNull() ?: -1}", 1)
                    return@run
                }
                if (it == 1) {
                    throw Exception("加热丝pwm占空比检测失败，值:${pwmResult?.data?.toIntOrNull() ?: -1}")
                }

            }
        }

        //删除测试图片
        showUi("开始删除摄像头图片", 2)
        run {
            repeat(6) {
                Logger.d("delete1  $it")
                recvQueue.clear()
                // Accepts code 8, the 0x08 branch, which is success only when byte 8 of the reply
                // is zero.
                manager?.send { getDeleteImgCommandFirst(this@SerialDexDelegateImpl) }
                notifyWaitKt()?.takeIf {   it.cmd == 8 && it.isSuccess }?.let {
                    return@run
                }
            }
            // Reached only when all six attempts missed, because a success returns from run first.
            showUi("删除失败", 0)
            throw Exception("delete1 error")
        }

        showUi("删除成功", 1)

        delay(200)


        //拍照
        showUi("开始拍摄图片", 2)
        run {
            repeat(6) {
                Logger.d("capture  $it")
                recvQueue.clear()
                manager?.send { getCaptureImgCommand(this@SerialDexDelegateImpl) }
                notifyWaitKt()?.takeIf {  it.cmd == 6 && it.isSuccess }?.let {
                    return@run

                }
            }
            showUi("图片拍摄失败", 0)
            throw Exception("capture error")
        }

        showUi("图片拍摄成功", 1)

        delay(200)

        showUi("开始获取图片信息", 2)
        var infoKsfRecv: KsfRecvData? = null
        run {
            repeat(6) {
                Logger.d("info  $it")
                recvQueue.clear()
                manager?.send { getInfoCommand(this@SerialDexDelegateImpl) }
                notifyWaitKt()?.takeIf { it.cmd==7&& it.isSuccess}?.let {
                    infoKsfRecv = it
                    return@run
                }
            }
            showUi("获取图片信息失败", 0)
            throw Exception("info error")
        }
        showUi("获取图片信息成功", 2)
        var info = infoKsfRecv
        // Only the size is read here, to choose the oversize path; a missing or non-numeric size
        // counts as 0.
        val picInfoSizeStr = info?.data?.split("::")?.get(1)
        val picSize = picInfoSizeStr?.toIntOrNull() ?: 0
        delay(200)
        // Example: an info size of 612000 exceeds 500 * 1000 and triggers handlePicTooBig, whose
        // reply replaces info for the rest of the run.
        if (picSize > 500 * 1000) {
            showUi("图片大小过大,大小:${picInfoSizeStr?.toIntOrNull()}，进行调整", 0)
            Logger.d("${info?.data}  ${info?.cmd}")
            info = handlePicTooBig()
        }
        Logger.d("${info?.data}  ${info?.cmd}")
        val picInfoContent = info?.data ?: throw Exception("info data error")
        val picInfoS = picInfoContent.split("::")
        picInfoS.takeIf {
            it.size == 2
        } ?: throw Exception("picInfos size !=2")
        val picId =
            picInfoS[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize1 =
            picInfoS[1].toIntOrNull() ?: throw Exception("picSize error")
        datasMap["Picture"] = picSize1.toString()
        showUi("图片信息内容：ID:$picId,大小:$picSize1", 1)


        showUi("开始获取图片流", 2)
        // A count of 1 means one attempt with a 20 s wait, and a failed attempt throws.
        var streamingCount = 1
        run {
            repeat(streamingCount) {
                Logger.d("streaming  $it")
                recvQueue.clear()
                manager?.send { getImgStreamCommand(picId, picSize1,  this@SerialDexDelegateImpl) }
                // The outer it is the attempt index; inside takeIf, it names the reply.
                if (notifyWaitKt(if (it == 0) 20 else 1)?.takeIf { it.cmd == 9 && it.isSuccess } == null) {
                    inImageStreaming = false
                } else {
                    showUi("获取图片流成功", 1)
                    return@run
                }
                if (it == 0) {
                    showUi("获取图片流失败", 0)
                    throw Exception("streaming error")
                }
            }
        }


        // 9..size-3 drops the first nine and the last two bytes. Example: a 1011-byte buffer for
        // picSize 1000 yields indices 9..1008, exactly 1000 bytes.
        val imageBytes = imageData?.toByteArray() ?: throw Exception("imageData null error")
        // 跳过前9个字节和末尾2个字节
        val picData = imageBytes.sliceArray(9..imageBytes.size - 3)
        // 将byteArray转换为Bitmap
        val bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.size)
        deleteImg(MApp.app, imgName)
        saveBitmapToInternal(MApp.app, bitmap, imgName)
        showImg()

        showUi("开始清理摄像头内部测试图片", 2)
        run {
            repeat(6) {
                Logger.d("delete2  $it")
                recvQueue.clear()
                manager?.send { getDeleteImgCommandSecond(this@SerialDexDelegateImpl) }
                notifyWaitKt()?.takeIf { it.cmd == 8 && it.isSuccess }?.let {
                    return@run
                }
            }
            showUi("清理失败", 0)
            throw Exception("delete2 error")
        }

        showUi("清理成功", 1)
        delay(100)
        showUi("摄像头流程结束，开始上报服务器", 2)

        val netRet = doNet("dtuResultUp2", datasMap)
        showUi(netRet, 1)

        statusCb?.end(true, pos)
        Logger.d("end")
        // The heartbeat stopped at the start is resumed here. An exception above skips end();
        // OnReceiveBlock then ends the run and resumes it.
        sendHeartBeat()
    }



    // Lowers the compression rate, deletes the oversized image in the camera, captures a small
    // image and fetches its information, reporting each step through showUi.
    private suspend fun handlePicTooBig(): KsfRecvData? {

        // 设置压缩率50
        showUi("重新设置压缩率50", 2)
        // Two attempts at rate 50; failure is not fatal and only decides whether the log line
        // below is written.
        var rateData: KsfRecvData?
        var succ = false
        for (i in 0 until 2) {
            recvQueue.clear()
            manager?.send {
                rateCommand()
            }
            rateData = this.notifyWaitKt()
            if (rateData != null && rateData.cmd == 3) {
                val rate = rateData.data?.toIntOrNull() ?: -1
                if (rate == 6 && rateData.isSuccess) {
                    // success
                    succ = true
                    showUi("设置压缩率50成功", 1)
                    break
                }
            }
        }
        if (succ) {
            Logger.d("rate set 50 ok")
        }
        delay(1000)


        //删除过大
        showUi("删除摄像头内部过大图片", 2)
        succ = false
        // Three delete attempts, then six capture attempts and six info attempts; if any of these
        // phases fails, it throws and ends the run.
        for (i in 0 until 3) {
            Logger.d("delete-in-Too-Big  ${i}")
            recvQueue.clear()
            manager?.send {
                deleteImageCommand()
            }
            val deleteData = this.notifyWaitKt()
            if (deleteData != null && deleteData.cmd == 8) {
                // success
                if (deleteData.isSuccess) {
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
        for (i in 0 until 6) {
            Logger.d("capture-in-Too-Big  ${i}")

            recvQueue.clear()
            manager?.send {
                captureImageCommand()
            }
            var captureData: KsfRecvData?
            captureData = this.notifyWaitKt()
            if (captureData != null && captureData.cmd == 6) {
                if (captureData.isSuccess) {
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
        var infoData: KsfRecvData? = null
        for (i in 0 until 6) {
            Logger.d("info-in-Too-Big  ${i}")

            recvQueue.clear()
            manager?.send {
                infoCommand()
            }

            infoData = this.notifyWaitKt()
            if (infoData != null && infoData.cmd == 7) {
                if (infoData.isSuccess) {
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
        val size = infoData?.data?.run {
            // The second ::-separated part is the new size. Example: "4::480000" passes, while a
            // size still above 500000 throws, so the caller continues only with an image of at
            // most that size.
            split("::")[1].toIntOrNull() ?: 0
        } ?: 0
        if (size > 500000) {
            throw Exception("info-in-Too-Big  bigger than 50w")
        }
        delay(200)
        return infoData
    }
}
