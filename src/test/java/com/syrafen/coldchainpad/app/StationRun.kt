package com.syrafen.coldchainpad.app

import android.graphics.BitmapFactory
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command runs the start screen with both stand-ins and prints the
 * screen's lines until the run ends. -Dcamera gives the camera stand-in's arguments.
 */
@RunWith(RobolectricTestRunner::class)
class StationRun {
    @Test
    fun run() {
        val camera = System.getProperty("camera", "--type ksf").split(' ').filter { it.isNotEmpty() }
        Station(camera).use { station ->
            var link = ""
            var shown = 0
            station.until("the end of the run") {
                if (station.link != link) println("[link] ${station.link}".also { link = station.link })
                val steps = station.steps
                if (steps.size < shown) shown = 0
                steps.drop(shown).forEach { println(it) }
                shown = steps.size
                station.verdict == "检测通过" || station.verdict == "检测未通过"
            }
            println("[verdict] ${station.verdict}")
            val picture = File(station.activity.filesDir, "33images/a.png")
            BitmapFactory.decodeFile(picture.path)?.let { println("[picture] $picture ${it.width}x${it.height}") }
            station.server?.lines?.filter { it.startsWith("record") }?.forEach { println("[server] $it") }
        }
    }
}
