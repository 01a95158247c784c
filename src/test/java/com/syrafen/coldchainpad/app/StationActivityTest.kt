/*
 * Runs the whole station through Station against camera script variants and an upload server, and
 * asserts the steps, the verdict, the stored picture and the lines the scripts printed.
 */
package com.syrafen.coldchainpad.app

import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StationActivityTest {

    /**
     * Both camera variants are expected to leave a 64 by 48 pixel picture under filesDir.
     */
    private fun assertSmallPictureShown(station: Station) {
        val picture = BitmapFactory.decodeFile(File(station.activity.filesDir, "33images/a.png").path)
        assertEquals(64 to 48, picture.width to picture.height)
    }

    @Test
    fun ksfCameraPassesAndUploads() = Station(listOf("--type", "ksf")).use { station ->
        station.awaitStep("上报成功")
        assertEquals("检测通过", station.awaitVerdict())
        assertSmallPictureShown(station)
        // Exactly one record line must reach the server, and it must carry the App_Ver and
        // Gsm_Imei fields.
        val record = station.server!!.lines.single { it.startsWith("record") }
        assertTrue(record, record.contains("\"App_Ver\": \"APP-1.3.0\"") && record.contains("\"Gsm_Imei\": \"SN20260001\""))
    }

    @Test
    fun jmlCameraWithTooBigPicturePasses() = Station(listOf("--type", "jml", "--big")).use { station ->
        station.awaitStep("上报成功")
        assertEquals("检测通过", station.awaitVerdict())
        // With --big, the station is expected to list a compression step before the upload
        // completes.
        assertTrue(station.steps.toString(), station.steps.contains("设置压缩率50成功"))
        assertSmallPictureShown(station)
    }

    @Test
    fun factoryDefaultSnFailsAndHeartbeatResumes() =
        Station(listOf("--type", "ksf", "--sn", "0123456789abcdef")).use { station ->
            station.awaitStep("获取SN为出厂型默认值,0123456789abcdef,请重新写入")
            assertEquals("检测未通过", station.awaitVerdict())
            val camera = station.camera!!
            // Counts of "<- 01" lines taken before and after the failed verdict show polling
            // continues: more than two further lines and the connected text are required.
            val beats = camera.count("<- 01")
            station.until("heartbeat") { camera.count("<- 01") > beats + 2 && station.link == "摄像头已连接" }
        }

    @Test
    fun noTtyUsbDeviceGivesToast() = Station(null).use {
        // With camera null, no camera script runs, and the screen is expected to show this toast.
        assertEquals("串口号未知,请先插入串口工具后重新打开app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyTokenFailsUpload() = Station(listOf("--type", "ksf"), mapOf("TOKEN" to "")).use { station ->
        station.awaitStep("上报失败\n失败原因：TOKEN  ")
        assertEquals("检测未通过", station.awaitVerdict())
    }

    @Test
    fun serverDownFailsUpload() = Station(listOf("--type", "ksf"), server = false).use { station ->
        station.awaitStep("上报失败 ")
        assertEquals("检测未通过", station.awaitVerdict())
    }

    @Test
    fun noHeartbeatAfterClose() = Station(listOf("--type", "ksf")).use { station ->
        val camera = station.camera!!
        station.until("heartbeat") { camera.count("<- 01") > 2 }
        station.finish()
        val beats = camera.count("<- 01")
        // After finish, no further "<- 01" line may appear within one second.
        Thread.sleep(1000)
        assertEquals(beats, camera.count("<- 01"))
    }
}
