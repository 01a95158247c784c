/*
 * Pins the byte layout of the command builders: AA 5A, the address, the type, a two-byte length
 * low byte first, two zero bytes, the data, then a CRC-16 over all of that, low byte first.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerialSenderTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }

    @Test
    fun framesHaveHeaderDataAndXmodemCrcLowByteFirst() {
        // Heartbeat frame: address EE, type 01, length 1, data 00; the last two bytes are the CRC.
        assertEquals("AA 5A EE 01 01 00 00 00 00 54 68", hex(heartBeatCmd(0xEE.toByte())))
        assertEquals("AA 5A 01 03 02 00 00 00 06 46 F2 3C", hex(setRateCmd(70, 1)))
        assertEquals("AA 5A EE 16 00 00 00 00 08 CC", hex(captureKsfImgCmd(0xEE.toByte())))
        assertEquals(
            "AA 5A 01 09 09 00 00 00 05 00 00 00 00 E8 03 00 00 6A CB",
            hex(imgStreamCmd(byteArrayOf(5, 0, 0, 0, 0, 0xE8.toByte(), 3, 0, 0), 1))
        )
    }

    @Test
    fun setSnCmdWritesThreeThenTheMiddleOfAnMd5() {
        assertEquals("8f00b204e9800998", MD5.md5_16(""))
        val frame = setSnCmd(0xEE.toByte())
        assertEquals("AA 5A EE 03 11 00 00 00 03", hex(frame.copyOfRange(0, 9)))
        // Only the form of the 16 digest characters is checked, not their value.
        assertTrue(frame.copyOfRange(9, 25).decodeToString().matches(Regex("[0-9a-f]{16}")))
        // The CRC is recomputed bit by bit with polynomial 0x1021, starting from 0, over the 25
        // bytes before it. These are the 8 header bytes and 0x11 = 17 data bytes: the 3, then the
        // 16 characters.
        var crc = 0
        for (byte in frame.copyOfRange(0, 25)) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        assertEquals(listOf(crc and 0xFF, crc shr 8), frame.drop(25).map { it.toInt() and 0xFF })
    }
}
