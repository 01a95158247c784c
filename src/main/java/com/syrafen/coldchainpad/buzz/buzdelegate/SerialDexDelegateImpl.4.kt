package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Device self-check and camera capture sequence run over the serial link.
class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {


    override var statusCb: ISerialDexStatusCallback? = null
    override val pos: Int = 0

    private var manager: SerialConnectionManager? = null
    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming: Boolean = false
    private var slaveAddress: Byte = 0
    private val gyroSet = HashSet<Int>()
    private val imgName: String
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()


    private suspend fun doBuz() {
        // The report map is rebuilt from getParams() on every run, so values from a previous
        // device do not carry over.
        getDatasMap().apply {
            clear()
            putAll(getParams())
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
        val m1 = System.currentTimeMillis()
        run {
            repeat(201) { i ->
                recvQueue.clear()
                // The queue is emptied before each send so replies left over from earlier commands
                // are dropped.
                manager?.send { doBuzLambda12(this@SerialDexDelegateImpl) }
                val rZ = notifyWaitKt()
                // Any reply that is not a successful cmd 2 becomes -1 and can never equal 22. Only
                // distinct integer angles count, so repeating the same reading does not advance
                // the set.
                if ((rZ?.takeIf { it.cmd == 2 && it.isSuccess }?.extraProperty ?: -1) == 22) {
                    rZ!!.data?.toIntOrNull()?.let {
                        gyroSet.add(it)
                        if (gyroSet.size >= 3) {
                            showUi("陀螺仪检测通过.", 1)
                            return@run
                        }
                    }
                }
                // The attempt limit is checked after the angle is recorded, so a third angle
                // arriving on attempt 200 still passes. Whichever comes first, 201 attempts or 30
                // s, ends the check.
                if (i == 200 || System.currentTimeMillis() - m1 > 30 * 1000L) {
                    throw Exception("陀螺仪检测失败.")
                }
                delay(100)
            }
        }
        // HashSet iteration order is not arrival order, so angle1..angle3 need not be in the order
        // the angles were read. The loop only exits with at least 3 entries.
        getDatasMap()["angle1"] = gyroSet.elementAtOrNull(0)?.toString() ?: ""
        getDatasMap()["angle2"] = gyroSet.elementAtOrNull(1)?.toString() ?: ""
        getDatasMap()["angle3"] = gyroSet.elementAtOrNull(2)?.toString() ?: ""
        showUi(
            "角度1:${getDatasMap()["angle1"]};角度2:${getDatasMap()["angle2"]};角度3:${getDatasMap()["angle3"]};",
            1
        )

        showUi("开始获取SN号", 1)
        val rK: KsfRecvData?
        var snKsfRecv: KsfRecvData? = null
        run {
            repeat(2) {
                Logger.d("getSn1 $it")
                recvQueue.clear()
                manager?.send { doBuzLambda13(this@SerialDexDelegateImpl) }
                snKsfRecv =
                    notifyWaitKt()?.takeIf { it.cmd == 2 && it.isSuccess && it.extraProperty == 3 }
                if (snKsfRecv != null) return@run
            }
        }
        if (snKsfRecv == null) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }
        rK = snKsfRecv
        // The same SN is stored under both Gsm_Imei and MAC.
        getDatasMap()["Gsm_Imei"] = rK!!.data ?: ""
        getDatasMap()["MAC"] = rK.data ?: ""
        showUi("获取SN成功,SN号:${rK.data}", 1)
        //SN 为空、少于6位或为出厂默认值时，需要重新写入SN
        rK.data?.takeIf { p ->
            p.isNotEmpty() && p.trim().length >= 6 && p.trim() != "0123456789abcdef"
        } ?: run {
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,${rK.data},请重新写入", 0)
            throw Exception("get sn failed")
        }
        if (rK.data.isNullOrEmpty()) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }

        delay(200)
        val rV: KsfRecvData?
        var systemVersionKsfRecv: KsfRecvData? = null
        run {
            repeat(3) {
                Logger.d("System $it ${ByteUtils.byteToHex(versionCmd(0X15.toByte(), slaveAddress))}")
                recvQueue.clear()
                manager?.send { doBuzLambda14(this@SerialDexDelegateImpl) }
                systemVersionKsfRecv =
                    notifyWaitKt()?.takeIf { it.cmd == 2 && it.isSuccess && it.extraProperty == 0X15 }
                if (systemVersionKsfRecv != null) return@run

            }
        }
        if (systemVersionKsfRecv == null) {
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        rV = systemVersionKsfRecv
        getDatasMap()["Linux_Ver"] = rV!!.data ?: ""
        getDatasMap()["VERSION"] = getDatasMap()["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${rV.data}", 1)
        delay(200)

        val rS: KsfRecvData?
        var sdkKsfRecv: KsfRecvData? = null
        run {
            repeat(3) {
                recvQueue.clear()
                manager?.send { doBuzLambda15(this@SerialDexDelegateImpl) }
                sdkKsfRecv =
                    notifyWaitKt()?.takeIf { it.cmd == 2 && it.isSuccess && it.extraProperty == 2 }
                if (sdkKsfRecv != null) return@run
            }
        }
        if (sdkKsfRecv == null) {
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }
        rS = sdkKsfRecv
        getDatasMap()["Software_Ver"] = rS!!.data ?: ""
        showUi("获取SDK版本成功:${rS.data}", 1)
        //设置压缩率为 70
        run {
            repeat(2) {
                recvQueue.clear()
                manager?.send { doBuzLambda16(this@SerialDexDelegateImpl) }
                notifyWaitKt()?.takeIf {
                    // Parsed as (data?.toIntOrNull() ?: -1) == 0X06, because the elvis operator
                    // binds tighter than ==, so missing or non-numeric data never matches.
                    it.cmd == 3 && it.data?.toIntOrNull() ?: -1 == 0X06 && it.isSuccess
                }?.let {
                    showUi("设置压缩率为70", 1)
                    return@run
                }
            }
        }
        // Reached even when neither attempt got a matching reply; this step never throws.
        Logger.d("rate set 70 ok")

        showUi("开始检测加热丝pwm占空比", 2)
        run {
            repeat(2) {
                recvQueue.clear()
                manager?.send { doBuzLambda17(this@SerialDexDelegateImpl) }
                val pwmResult = notifyWaitKt()
                pwmResult?.takeIf {
                    // Non-numeric data is treated as 100, which fails the <= 40 limit.
                    it.cmd == 2 && (it.data?.toIntOrNull()
                        ?: 100) <= 40 && it.isSuccess
                }?.let {
                    getDatasMap()["Pwm"] = "${it.data?.toIntOrNull() ?: -1}"
                    showUi("加热丝pwm占空比检测通过，值:${it.data?.toIntOrNull() ?: -1}", 1)
                    return@run
                }
                // Only the second failed attempt throws; the first failure just retries.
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
                manager?.send { doBuzLambda18(this@SerialDexDelegateImpl) }
                notifyWaitKt()?.takeIf {   it.cmd == 8 && it.isSuccess }?.let {
                    return@run
                }
            }
            // Reached only after all six attempts fail, because a match returns from run.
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
                manager?.send { doBuzLambda19(this@SerialDexDelegateImpl) }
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
                manager?.send { doBuzLambda20(this@SerialDexDelegateImpl) }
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
        // Data has the form "id::size"; for example, "5::480000" gives a picSize of 480000, under
        // the 500 * 1000 limit.
        val picInfoSizeStr = info?.data?.split("::")?.get(1)
        val picSize = picInfoSizeStr?.toIntOrNull() ?: 0
        delay(200)
        if (picSize > 500 * 1000) {
            showUi("图片大小过大,大小:${picInfoSizeStr?.toIntOrNull()}，进行调整", 0)
            Logger.d("${info?.data}  ${info?.cmd}")
            // The replacement info is checked again below, like the original.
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
        getDatasMap()["Picture"] = picSize1.toString()
        showUi("图片信息内容：ID:$picId,大小:$picSize1", 1)


        showUi("开始获取图片流", 2)
        var streamingCount = 1
        run {
            repeat(streamingCount) {
                Logger.d("streaming  $it")
                recvQueue.clear()
                manager?.send { doBuzLambda21(picId, picSize1,  this@SerialDexDelegateImpl) }
                // The first attempt passes 20 to notifyWaitKt and later ones pass 1. With
                // streamingCount at 1, only the first runs, so one failure throws.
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


        // The slice keeps bytes 9..size-3. For example, a 1000-byte buffer keeps indices 9..997,
        // which is 989 bytes.
        val u = imageData?.toByteArray() ?: throw Exception("imageData null error")
        // 跳过前9个字节和末尾2个字节
        val a = u.sliceArray(9..u.size - 3)
        // 将byteArray转换为Bitmap
        val bitmap = BitmapFactory.decodeByteArray(a, 0, a.size)
        // Any file with the same name is removed first so the new capture replaces it.
        deleteImg(MApp.app, imgName)
        saveBitmapToInternal(MApp.app, bitmap, imgName)
        showImg()

        showUi("开始清理摄像头内部测试图片", 2)
        run {
            repeat(6) {
                Logger.d("delete2  $it")
                recvQueue.clear()
                manager?.send { doBuzLambda22(this@SerialDexDelegateImpl) }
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

        val s = doNet("dtuResultUp2", getDatasMap())
        showUi(s, 1)

        statusCb?.end(true, pos)
        Logger.d("end")
        // The heartbeat stopped at the start is resumed only here. Any exception above skips end()
        // and leaves it stopped.
        sendHeartBeat()
    }


}
