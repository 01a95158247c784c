package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getJmlHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getPwmValue
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import kotlinx.coroutines.CoroutineScope

// Private helpers that build the raw command frames sent to the device,
// each one using the stored slave address.
class SerialDexDelegateImpl : IActionReceiver,
    ISerialDexDelegate, CoroutineScope {

    /**
     * Every builder reads this when it is called, so a frame built before the address is assigned
     * carries address 0.
     */
    private var slaveAddress: Byte = 0

    private fun getJmlHdInfoCommand(self: SerialDexDelegateImpl): ByteArray {
        return getJmlHdInfo(self.slaveAddress)
    }

    private fun getSnCommand(self: SerialDexDelegateImpl): ByteArray {
        return getSnCmd(self.slaveAddress)
    }

    private fun getVersionCommand21(self: SerialDexDelegateImpl): ByteArray {
        // The 21 is decimal (0x15), while the sibling builder passes hex 0x02.
        return versionCmd(21.toByte(), self.slaveAddress)
    }

    private fun getVersionCommand2(self: SerialDexDelegateImpl): ByteArray {
        return versionCmd(0x02.toByte(), self.slaveAddress)
    }

    private fun getRateCommand70(self: SerialDexDelegateImpl): ByteArray {
        return setRateCmd(70, self.slaveAddress)
    }

    private fun getPwmValueCommand(self: SerialDexDelegateImpl): ByteArray {
        return getPwmValue(self.slaveAddress)
    }

    /**
     * This makes the same deleteImgCmd call as getDeleteImgCommand22.
     */
    private fun getDeleteImgCommand18(self: SerialDexDelegateImpl): ByteArray {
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
        // Only the low byte of imgId is kept, so 0x1FF is sent as 0xFF. For example, imgSize
        // 0x00012345 gives 45 23 01 00 after the four zero bytes, making nine bytes in all.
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

    private fun getDeleteImgCommand22(self: SerialDexDelegateImpl): ByteArray {
        return deleteImgCmd(self.slaveAddress)
    }

}
