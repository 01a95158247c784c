/*
 * Feeds hand-built reply frames to SerialDexDelegateImpl.onReceive, one or several chunks at a
 * time. Each test then checks the KsfRecvData that notifyWaitKt(0) gives, or null when nothing was
 * accepted. One delegate is set up with DTU_TYPE JMLCAM and is sent frames from address 1. The
 * other has no type and is sent frames from address 0xEE.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.pojo.SerialData
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl.KsfRecvData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnReceiveTest {
    private val jml = SerialDexDelegateImpl(0, "a.png").apply { init(hashMapOf("DTU_TYPE" to "JMLCAM")) }
    private val ksf = SerialDexDelegateImpl(0, "a.png").apply { init(hashMapOf()) }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A reply frame: AA 5A address type, length (LE), data, two CRC bytes (onReceive reads no CRC). */
    private fun frame(address: Int, type: Int, data: ByteArray) =
        bytes(0xAA, 0x5A, address, type, data.size, data.size shr 8, 0, 0) + data + bytes(0, 0)

    /**
     * Each chunk goes through onReceive in order, so a frame split across chunks must be joined
     * inside the delegate before it yields a result.
     */
    private fun SerialDexDelegateImpl.take(vararg chunks: ByteArray): KsfRecvData? {
        chunks.forEach { onReceive(SerialData(it)) }
        return runBlocking { notifyWaitKt(0) }
    }

    @Test
    fun infoAndSetRepliesGiveTheirValues() {
        // The text stops at the zero byte and drops the 0x41 after it; the first data byte, 3,
        // becomes the last field.
        assertEquals(KsfRecvData(true, 2, "SN123456", 3), jml.take(frame(1, 2, bytes(3, 0) + "SN123456".toByteArray() + bytes(0, 0x41))))
        assertEquals(KsfRecvData(true, 2, "SDK-2", 2), jml.take(frame(1, 2, bytes(2, 0) + "SDK-2".toByteArray())))
        assertEquals(KsfRecvData(true, 2, "Linux", 21), jml.take(frame(1, 2, bytes(0x15, 0) + "Linux".toByteArray())))
        // A one-byte value is expected as unsigned decimal: 200, not -56.
        assertEquals(KsfRecvData(true, 2, "200", 15), jml.take(frame(1, 2, bytes(0x0F, 0, 200))))
        // Two bytes are read low byte first: 0x2C + 0x01·256 = 300.
        assertEquals(KsfRecvData(true, 2, "300", 22), jml.take(frame(1, 2, bytes(0x16, 0, 0x2C, 0x01))))
        assertEquals(KsfRecvData(true, 3, "6"), jml.take(frame(1, 3, bytes(6, 0))))
        // For type 3, a second data byte of 0 means success and 1 means failure.
        assertEquals(KsfRecvData(false, 3, "6"), jml.take(frame(1, 3, bytes(6, 1))))
    }

    @Test
    fun ksfRepliesGiveGyroAndAppVersion() {
        val gyro = bytes(0xA1, 0, 0x28, 0x01, 1, 0xEE) + "G1".toByteArray() + bytes(0)
        // The bytes 0x28 0x01 give 296, then 1, then 0xEE in lowercase hex, then the text up to
        // its zero byte, all joined by "::". The first data byte, 0xA1, is the last field, and the
        // frame type 0xC2 is 194.
        assertEquals(KsfRecvData(true, 194, "296::1::ee::G1", 0xa1), ksf.take(frame(0xEE, 0xC2, gyro)))
        val app = bytes(0xD4, 0) + "APP-1".toByteArray() + bytes(0, 0x41)
        assertEquals(KsfRecvData(true, 194, "APP-1", 0xd4), ksf.take(frame(0xEE, 0xC2, app)))
    }

    @Test
    fun pictureRepliesGiveInfoAndCollectTheStream() {
        assertEquals(KsfRecvData(true, 8), jml.take(frame(1, 8, bytes(0))))
        assertEquals(KsfRecvData(false, 8), jml.take(frame(1, 8, bytes(1))))
        assertEquals(KsfRecvData(true, 6), jml.take(frame(1, 6, bytes(0))))
        // From 0,5,0,0,0,0,0,0,20,0,0,0, the values 5 and 20 come out, joined by "::".
        assertEquals(KsfRecvData(true, 7, "5::20"), jml.take(frame(1, 7, bytes(0, 5, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0))))
        // With 21 data bytes, the frame is 8 + 21 + 2 = 31 bytes long.
        val stream = frame(1, 9, bytes(0) + ByteArray(20) { it.toByte() })
        // The first 20 of the 31 bytes hold no whole frame, so nothing is queued yet.
        assertNull(jml.take(stream.copyOfRange(0, 9), stream.copyOfRange(9, 20)))
        // The last 11 bytes complete the frame; the next line shows that the same frame sent in
        // one chunk gives the same result.
        assertEquals(KsfRecvData(true, 9), jml.take(stream.copyOfRange(20, stream.size)))
        assertEquals(KsfRecvData(true, 9), jml.take(stream))

        assertEquals(KsfRecvData(true, 24), ksf.take(frame(0xEE, 0x18, bytes(0))))
        assertEquals(KsfRecvData(true, 22), ksf.take(frame(0xEE, 0x16, bytes(0))))
        // 0xFF in byte 1 is expected as -1 here, so that value is read as signed.
        assertEquals(KsfRecvData(true, 23, "-1::20"), ksf.take(frame(0xEE, 0x17, bytes(0, 0xFF, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0))))
        assertEquals(KsfRecvData(true, 25), ksf.take(frame(0xEE, 0x19, bytes(0) + ByteArray(20))))
    }

    @Test
    fun otherAddressesHeadersAndHeartbeatsQueueNothing() {
        // jml accepts only address 1; a second header byte other than 0x5A is refused, and a type
        // 1 frame, the type heartbeats use, yields nothing.
        assertNull(jml.take(frame(0xEE, 6, bytes(0))))
        assertNull(jml.take(frame(1, 6, bytes(0)).also { it[1] = 0x5B }))
        assertNull(ksf.take(frame(0xEE, 1, bytes(0))))
    }
}
