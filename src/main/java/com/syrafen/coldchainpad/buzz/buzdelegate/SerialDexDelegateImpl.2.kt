package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * pos identifies this device in the start and end status callbacks.
 */
class SerialDexDelegateImpl(
    private val pos: Int,
    private val imgName: String
) : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    private var manager: SerialConnectionManager? = null
    private var inImageStreaming = false
    private var imageData: ByteArrayOutputStream? = null

    private var statusCb: ISerialDexStatusCallback? = null
    private val gyroSet = HashSet<Int>()
    private val recvQueue = LinkedBlockingQueue<SerialDexDelegateImpl.KsfRecvData>()

    /**
     * Runs the device test sequence over the serial port: gyro check, SN, system/app/SDK versions,
     * heater PWM check, camera image delete, capture, info and stream, then uploads the results.
     */
    suspend fun doKsfBuz() {
        var data: KsfRecvData? = null

        // Reset to the base parameters on every run so no field from an earlier run is uploaded
        // again.
        getDatasMap().clear()
        getDatasMap().putAll(getParams())
        // The heartbeat stays stopped for the whole sequence. Within this method it is restarted
        // only after a successful upload.
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")
        showUi("串口通信正常", 1)
        delay(1000)
        showUi("请转动摄像头", 1)
        gyroSet.clear()
        val startMillis = System.currentTimeMillis()
        var i = 0
        while (true) {
            // Drops any replies left over from earlier requests before each send.
            recvQueue.clear() //清除队列
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0xC2)
                dos.writeByte(0xA1) //扩展命令标识
                dos.writeByte(0x01) //数据个数
                dos.writeByte(0xf1) //数据标识
                dos.writeByte(0xFF)
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
            })
            val data = notifyWaitKt()
            val recvData = data?.data
            if (data?.isSuccess == true && (data.cmd == 0xC2 && data.extraProperty == 0xA1) && recvData != null) {
                val datasList = recvData.split("::")
                if (datasList.size == 4) {
                    // An unparsable angle field is stored as 0. Since the set drops duplicates,
                    // only three distinct values end the loop.
                    val key = datasList[0].toIntOrNull() ?: 0
                    gyroSet.add(key)
                    //收集到三个不同的角度后退出循环
                    if (gyroSet.size >= 3) break
                }
            }
            //200次或超过30s还没读取到有效的陀螺仪数值，则失败
            val diff = System.currentTimeMillis() - startMillis
            // Fails on the 200th pass or after 30 s, whichever comes first. Each pass costs a 100
            // ms delay plus the reply wait, so the time limit can trip first.
            if (i == 200 || diff > 30000) {
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
            if (++i >= 201) break
        }
        showUi("陀螺仪检测通过.", 1)

        //获取仪表角度1、角度2、角度3
        getDatasMap()["angle1"] = gyroSet.elementAtOrNull(0)?.toString() ?: ""
        // HashSet iteration order is not arrival order, so angle1..angle3 need not match the order
        // in which the readings were received.
        getDatasMap()["angle2"] = gyroSet.elementAtOrNull(1)?.toString() ?: ""
        getDatasMap()["angle3"] = gyroSet.elementAtOrNull(2)?.toString() ?: ""
        showUi("开始获取SN号", 1)

        deleteImg(MApp.app, imgName)

        //获取SN,重试2次
        for(i in 0..1){
            Logger.d("getSn1 $i")
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x02)
                dos.writeByte(0x01)
                dos.writeByte(0xf2.toInt())
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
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
        // Both Gsm_Imei and MAC carry the SN value.
        getDatasMap()["Gsm_Imei"] = sn ?: ""
        getDatasMap()["MAC"] = sn ?: ""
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
        for (i in 0..5) {
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x02)
                dos.writeByte(0x01)
                dos.writeByte(0xf2.toInt())
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
            })
            val data =
                notifyWaitKt()

            // Sends the same frame as the SN query, but only a reply tagged 0x15 is accepted as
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
        getDatasMap()["Linux_Ver"] = systemData?.data ?: ""
        // VERSION mirrors Linux_Ver.
        getDatasMap()["VERSION"] = getDatasMap()["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${systemData?.data}", statusCode = 1)
        delay(200)

        //获取APP版本
        var appData:KsfRecvData? = null
        for (i in 0..5) {
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0xc2)
                dos.writeByte(0x02)
                dos.writeByte(0x00)
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
            })
            val data =
                notifyWaitKt()

            // The APP version reply must carry cmd 0xc2 and extraProperty 0xd4. There are six
            // attempts.
            if (data?.cmd == 0xc2 && data.isSuccess && data.extraProperty == 0xd4) {
                appData = data
                break
            }
            if (i == 5) {
                showUi("获取App版本失败,请稍后重试", statusCode = 0)
                throw Exception("get app-version failed")
            }
        }
        getDatasMap()["App_Ver"] = appData?.data ?: ""
        showUi("获取App版本成功:${appData?.data}", statusCode = 1)
        delay(200)


        //获取SDK版本
        var sdkData:KsfRecvData? = null
        // Three attempts. A reply is accepted only with extraProperty 0x02.
        for (i in 0..2) {
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x02)
                dos.writeByte(0x01)
                dos.writeByte(0xf2.toInt())
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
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

        getDatasMap()["Software_Ver"] = sdkData?.data ?: ""
        showUi("获取SDK版本成功:${sdkData?.data}", 1)

        showUi("开始检测加热丝pwm占空比", statusCode = 2)
        for(i in 0..1){
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x02)
                dos.writeByte(0x01)
                dos.writeByte(0xa0.toInt())
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
            })

            val d =
                notifyWaitKt()
            // A failed or non-numeric reply counts as 100, which never passes. Only a value of 40
            // or less passes, and there are two attempts.
            val pwm = if(d?.cmd == 0x02 && d.isSuccess) {
                d.data?.toIntOrNull() ?: 100
            }else{
                100
            }
            if(pwm <= 40){
                getDatasMap()["Pwm"] = d?.data?.toIntOrNull()?.toString() ?: "-1"
                showUi("加热丝pwm占空比检测通过，值:${d?.data?.toIntOrNull() ?: -1}", 1)
                break
            }
            if(i==1){
                throw Exception("加热丝pwm占空比检测失败，值:${d?.data?.toIntOrNull() ?: -1}")
            }
        }

        showUi("开始删除摄像头图片", statusCode = 2)
        //删除图片
        for(i in 0..5){
            Logger.d("delete1  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x18)
                dos.writeByte(0x00)
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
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
        for(i in 0..5){
            Logger.d("capture  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x16)
                dos.writeByte(0x00)
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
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
        for(i in 0..5){
            Logger.d("info  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x17)
                dos.writeByte(0x00)
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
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
        val data1 = data?.data ?: throw Exception("info data error")
        //图片信息格式 ID::大小
        val picInfos = data1.split("::")
        // The info reply must have exactly two fields, "ID::size", and both must parse as Int, or
        // the run fails.
        if (picInfos.size != 2) throw Exception("picInfos size !=2")
        val picId = picInfos[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = picInfos[1].toIntOrNull() ?: throw Exception("picSize error")
        getDatasMap()["Picture"] = "$picSize"
        showUi("图片信息内容：ID:$picId,大小:$picSize", statusCode = 1)

        //获取图片流
        showUi("开始获取图片流", statusCode = 2)

        Logger.d("streaming  0")
        recvQueue.clear()
        manager?.send(ISendable {
            val bos = ByteArrayOutputStream()
            val dos = DataOutputStream(bos)
            dos.writeByte(0x02)
            dos.writeByte(0x19)
            // The length byte 0x07 counts the payload that follows: 2 bytes from writeShort plus 4
            // from writeInt, both big-endian. writeShort keeps only the low 16 bits of picId.
            dos.writeByte(0x07)
            dos.writeShort(picId)
            dos.writeInt(picSize)
            dos.writeByte(0x03)
            dos.flush()
            bos.toByteArray()
        })
        // Only this call passes an argument to notifyWaitKt.
        data =
            notifyWaitKt(20)

        if (data?.cmd == 0x19 && data?.isSuccess == true) {
            showUi("获取图片流成功", 1)
        } else {
            // Reset before failing so the flag is not left set after a failed stream request.
            inImageStreaming = false
            showUi("获取图片流失败", 0)
            throw Exception("streaming error")
        }

        // The streamed bytes are read from imageData, not from the reply's data field.
        val imgeDataArray =
            imageData?.toByteArray() ?: throw Exception("imageData null error")

        //去掉帧头9字节和帧尾2字节
        val picData = imgeDataArray.sliceArray(0 + 9 until imgeDataArray.size - 2)
        val bmObj = BitmapFactory.decodeByteArray(picData, 0, picData.size)
        // Removes the old local file with this name before the new bitmap is written.
        deleteImg(MApp.app, imgName)
        saveBitmapToInternal(MApp.app, bmObj, imgName)

        //图片显示到界面上
        showImg()

        //清理图片
        showUi("开始清理摄像头内部测试图片", statusCode = 2)
        // Same delete frame as before capture, sent again to clear the test image from the camera.
        for(i in 0..5){
            Logger.d("delete2  $i")
            recvQueue.clear()
            manager?.send(ISendable {
                val bos = ByteArrayOutputStream()
                val dos = DataOutputStream(bos)
                dos.writeByte(0x02)
                dos.writeByte(0x18)
                dos.writeByte(0x00)
                dos.writeByte(0x03)
                dos.flush()
                bos.toByteArray()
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
        val netRet = doNet("dtuResultUp2", getDatasMap())
        // The upload result must be a String. Any other type makes the cast throw.
        showUi(netRet as String, 1)
        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()
    }
}
