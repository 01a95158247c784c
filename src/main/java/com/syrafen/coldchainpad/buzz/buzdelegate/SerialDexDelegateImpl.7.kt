package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SerialDexDelegateImpl : ISerialDexDelegate, IActionReceiver,
    CoroutineScope {

    var isKSF = false

    private var uiCb: ISerialDexUiValueCallback? = null

    override fun setUiCb(cb: ISerialDexUiValueCallback?) {
        uiCb = cb
    }
    val pos: Int

    /**
     * 从机地址 default 0xfe
     */
    private var slaveAddress: Byte = 0xfe.toByte()


    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()

    private var picId: Byte? = null

    private var picSize: Int? = null


    private var imageData: ByteArrayOutputStream? = null

    private var inImageStreaming = false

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


    override fun onReceive(serialData: SerialData?) {
        if (serialData == null) return
        if (serialData.rawData == null) return
        val datas = serialData.rawData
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
                    val contentLength = (datas[4].toInt() and 0xFF) + (datas[5].toInt() and 0xFF) * 256 +
                            (datas[6].toInt() and 0xFF) * 256 * 256 + (datas[7].toInt() and 0xFF) * 256 * 256 * 256
                    if (datas.size >= 10 && contentLength in 0..(datas.size - 8)) {
                        //sn
                        if (datas[8] == 0x03.toByte() && datas[9] == 0x00.toByte()) {
                            val contentByte = datas.sliceArray(IntRange(10, contentLength + 10 - 2 -1))
                            Logger.d(datas.toHexString(" "))
                            Logger.d(contentByte.decodeToString())
                            recvQueue.put(KsfRecvData(true, 2, contentByte.trimAfterZero().decodeToString(), 3))
                        }
                        //sdkVersion
                        if (datas[8] == 0x02.toByte() && datas[9] == 0x00.toByte()) {
                            val contentByte = datas.sliceArray(IntRange(10, contentLength + 10 - 2 -1))
                            recvQueue.put(KsfRecvData(true, 2, contentByte.decodeToString(), 2))
                        }

                        //pwm
                        if (datas.size > 10 && datas[8] == 0x0F.toByte() && datas[9] == 0x00.toByte()) {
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

            0x06.toByte() -> {
                //capture
                recvQueue.put(KsfRecvData(true, 6))
            }
            0x07.toByte() -> {
                if (datas.size > 0x13) {
                    picId = datas[9]
                    picSize = (datas[16].toInt() and 0xFF) + (datas[17].toInt() and 0xFF) * 256 +
                            (datas[18].toInt() and 0xFF) * 256 * 256 + (datas[19].toInt() and 0xFF) * 256 * 256 * 256
                    recvQueue.put(KsfRecvData(true, 7, "$picId::$picSize"))
                }
            }
            0x09.toByte() -> {
                //stream
                inImageStreaming = true
                imageData = ByteArrayOutputStream()
                imageData?.write(datas)
            }

            0x18.toByte() ->{
                //delayrod
                if (datas.size >= 9 && datas[8] == 0x00.toByte()) {
                    recvQueue.put(KsfRecvData(true, 24))
                } else recvQueue.put(KsfRecvData(false, 24))
            }
            0x16.toByte() -> {
                //vk
                recvQueue.put(KsfRecvData(true, 22))
            }

            0x17.toByte() -> {
                if (datas.size > 0x13) {
                    picId = datas[9]
                    picSize = (datas[16].toInt() and 0xFF) + (datas[17].toInt() and 0xFF) * 256 +
                            (datas[18].toInt() and 0xFF) * 256 * 256 + (datas[19].toInt() and 0xFF) * 256 * 256 * 256
                    recvQueue.put(KsfRecvData(true, 23, "$picId::$picSize"))
                }
            }
            0x19.toByte() -> {
                //stream
                inImageStreaming = true
                imageData = ByteArrayOutputStream()
                imageData?.write(datas)
            }

            0xC2.toByte() ->{
                Logger.d(ByteUtils.byteToHex(datas, " "))
                if (datas.size > 8) {
                    val contentLength = (datas[4].toInt() and 0xFF) + (datas[5].toInt() and 0xFF) * 256 +
                            (datas[6].toInt() and 0xFF) * 256 * 256 + (datas[7].toInt() and 0xFF) * 256 * 256 * 256
                    if (datas.size >= 10 && contentLength in 0..(datas.size - 8)) {
                        if ((datas[8].toInt() and 0xff == 0xa1 || datas[8].toInt() and 0xff == 0xd4) && datas[9] == 0x00.toByte()) {
                            if (datas[8].toInt() and 0xff == 0xd4) {
                                //appversion
                                val appVer = getTargetByteArray(datas.sliceArray(IntRange(10, contentLength + 10 - 2 -1))).decodeToString()
                                Logger.d("appVer:$appVer")
                                recvQueue.put(KsfRecvData(true, 194, appVer, 0xd4))
                            } else if (datas.size > 13) {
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
    fun getTargetByteArray (data: ByteArray): ByteArray {
        val at = data.indexOf(0x00.toByte())
        if (at < 0) return data
        return data.copyOfRange(0, at)
    }
    override fun manualResult(value: Pair<String, String>?,  pos: Int?) {
    }

    class KsfRecvData (val isSuccess: Boolean, val cmd: Int, val rawData: String = "", val extra: Int? = null)
    data class KsfHBData (val time: Long)


    suspend fun  showUi (content: String?, statusCode: Int) {
        withContext(Dispatchers.Main) {
            uiCb?.delieveUiValue(Pair(Pair(content ?: "", statusCode), ""), pos)
        }
    }

    suspend fun showImg () {
        withContext(Dispatchers.Main) {
            kotlin.run {
            }
        }
    }
}
