package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getPwmValue
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Coroutines launched here run in MainScope, on the main dispatcher under a supervisor job.
 */
class SerialDexDelegateImpl : ISerialDexDelegate, IActionReceiver, CoroutineScope by MainScope() {

    /**
     * Each builder reads this when it is invoked, not when it is defined, so a changed address
     * applies to every frame built afterwards. It is 0 until assigned.
     */
    private var slaveAddress: Byte = 0

    // Builders of the KSF command frames; each takes the delegate whose slave address it uses.
    companion object {
        private val ksfHdInfoCmd: (SerialDexDelegateImpl) -> ByteArray = {
            getKsfHdInfo(it.slaveAddress)
        }

        private val snCmd: (SerialDexDelegateImpl) -> ByteArray = {
            getSnCmd(it.slaveAddress)
        }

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
         * Payload is 9 bytes: the id, four zero bytes, then imgSize little-endian. Only the low 8
         * bits of imgId are kept. For example, imgSize 1000 (0x3E8) gives E8 03 00 00.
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

        /**
         * Builds the same frame as deleteKsfImgFirst; only the name differs.
         */
        private val deleteKsfImgSecond: (SerialDexDelegateImpl) -> ByteArray = {
            deleteKsfImgCmd(it.slaveAddress)
        }
    }

}
