package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import com.orhanobut.logger.Logger
import java.util.UUID

/**
 * 获取PWM
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun getPwmValue(slaveAddress: Byte): ByteArray {
    return combineCmd(0x02, byteArrayOf(0x0F), slaveAddress)
}

/**
 * 获取USB耳机信息
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun getJmlHdInfo(slaveAddress: Byte): ByteArray {
    return combineCmd(0x02, byteArrayOf(0x16), slaveAddress)
}

/**
 * 获取可视对讲app版本信息
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun getKsfAppVersion(slaveAddress: Byte): ByteArray {
    return combineCmd(0xC2.toByte(), byteArrayOf(0xD4.toByte()), slaveAddress)
}

/**
 * 获取可视对讲USB耳机信息
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun getKsfHdInfo(slaveAddress: Byte): ByteArray {
    return combineCmd(0xC2.toByte(), byteArrayOf(0xA1.toByte()), slaveAddress)
}

/**
 * 心跳包
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun heartBeatCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x01, byteArrayOf(0x00), slaveAddress)
}

/**
 * 获取sn
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun getSnCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x02, byteArrayOf(0x03), slaveAddress)
}

/**
 * 播放速率
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun setRateCmd(rate:Int, slaveAddress: Byte): ByteArray {
    // toByte keeps only the low 8 bits, so a rate of 300 is sent as 44.
    return combineCmd(0x03, byteArrayOf(0x06, rate.toByte()), slaveAddress)
}

fun deleteImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x08, byteArrayOf(0xFF.toByte()), slaveAddress)
}

fun deleteKsfImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x18, byteArrayOf(0xFF.toByte()), slaveAddress)
}

/**
 * 获取软件版本或者硬件版本
 *
 * @param propertyId   属性编号
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun versionCmd(propertyId: Byte, slaveAddress: Byte): ByteArray {
    return combineCmd(0x02, byteArrayOf(propertyId), slaveAddress)
}

/**
 * 拍照
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun captureImgCmd(slaveAddress: Byte): ByteArray {
    // Empty data still gives a 10-byte frame with length 0.
    return combineCmd(0x06, byteArrayOf(), slaveAddress)
}

fun captureKsfImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x16, byteArrayOf(), slaveAddress)
}

/**
 * 获取图片信息
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun infoCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x07, byteArrayOf(), slaveAddress)
}

/**
 * 发送图片流
 *
 * @param data         数据
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun imgStreamCmd(data: ByteArray, slaveAddress: Byte): ByteArray {
    return combineCmd(0x09, data, slaveAddress)
}

/**
 * 获取可视对讲图片信息
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun infoKsfCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x17, byteArrayOf(), slaveAddress)
}

/**
 * 可视对讲发送图片流
 *
 * @param data         数据
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun imgStreamKsfCmd(data: ByteArray, slaveAddress: Byte): ByteArray {
    return combineCmd(0x19, data, slaveAddress)
}

/**
 * 设置SN
 *
 * @param slaveAddress 从地址
 * @return 数据帧
 */
fun setSnCmd(slaveAddress: Byte): ByteArray {
    // The constant is used when md5_16 returns null, so a frame is always built.
    val uuid = MD5.md5_16(UUID.randomUUID().toString()) ?: "c8b2c8b2c8b2c8b2"
    val sn=ByteArray(17)
    Logger.d("set sn:$uuid")
    // Byte 0 holds 3 and bytes 1..16 hold the string's UTF-8 bytes. A string longer than 16 bytes
    // would index past sn and throw.
    sn.set(0,3)
    uuid.toByteArray(Charsets.UTF_8).forEachIndexed { index, it ->
        sn.set(index+1,it)
    }
    return combineCmd(0x03, sn , slaveAddress)
}

private const val HEADLEN = 8

/**
 * 拼接指令
 *
 * @param msgType      消息类型
 * @param data         数据
 * @param slaveAddress 从地址
 * @return 数据帧
 */
private fun combineCmd(msgType: Byte, data: ByteArray, slaveAddress: Byte): ByteArray {
    // Frame layout: 8-byte header, then data, then a 2-byte CRC. heartBeatCmd gives 8 + 1 + 2 = 11
    // bytes.
    val sendByts = ByteArray(HEADLEN + data.size + 2)
    sendByts[0] = 0xAA.toByte()
    sendByts[1] = 0x5A.toByte()
    sendByts[2] = slaveAddress
    sendByts[3] = msgType
    //数据长度
    sendByts[4] = (data.size and 0xFF).toByte()
    // The length goes little-endian into bytes 4..7. For example, 300 data bytes give 2C 01 00 00.
    sendByts[5] = (data.size shr 8 and 0x00FF).toByte()
    sendByts[6] = (data.size shr 16 and 0x0000FF).toByte()
    sendByts[7] = (data.size shr 24 and 0x000000FF).toByte()
    for(i in 0 until data.size){
        sendByts[i + HEADLEN] = data[i]
    }
    //crc校验
    val calcSum: Int = crc16CcittBitwise(sendByts)
    sendByts[sendByts.size - 2] = (calcSum and 0x00FF).toByte()//低字节在前，高字节在后
    sendByts[sendByts.size - 1] = (calcSum shr 8 and 0x00FF).toByte()

    return sendByts
}

/**
 * CRC16/CCITT（位实现），不含末尾两字节
 * @param data 原始字节数组
 * @param init 初始值（CCITT-FALSE 为 0xFFFF；XMODEM 为 0x0000）
 * @param poly 多项式（0x1021）
 */
private fun crc16CcittBitwise(
    data: ByteArray,
    init: Int = 0x0000,
    poly: Int = 0x1021,
): Int {
    // With init 0x0000, poly 0x1021, MSB-first shifting and no final XOR, this is the XMODEM
    // variant named above.
    var crc = init and 0xFFFF
    // Stops two bytes short so the CRC slot is never fed in. Callers must pass a buffer that ends
    // with those two bytes.
    for (i in 0 until data.size-2) {
        val inByte = data[i].toInt() and 0xFF
        crc = crc xor (inByte shl 8)            // 高字节进入
        repeat(8) {
            crc = if ((crc and 0x8000) != 0) {
                ((crc shl 1) xor poly) and 0xFFFF
            } else {
                (crc shl 1) and 0xFFFF
            }
        }
    }
    return crc and 0xFFFF
}
