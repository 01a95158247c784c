/*
 * Drives StationActivity under Robolectric against python3 processes. StandIn starts a script,
 * collects its merged output on a reader thread and blocks until the script prints a "ready" line,
 * whose second word is its port. Station starts the camera and upload scripts, builds the launch
 * intent from fixed extras plus overrides, and reads the screen back through the view order that
 * onCreate lays out. until pumps the main looper, because the activity posts every callback update
 * through runOnUiThread. close ends the screen first and the processes after it.
 */
package com.syrafen.coldchainpad.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import java.io.Closeable
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A python3 stand-in of stubs/, its output lines collected. */
class StandIn(vararg args: String) : Closeable {
    /**
     * Merging stderr into stdout puts the script's error text into lines, so a failed start can be
     * reported with it.
     */
    private val process = ProcessBuilder("python3", *args).redirectErrorStream(true).start()
    /**
     * Synchronized because the reader thread appends while test code reads.
     */
    val lines: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }.start()
        val deadline = System.currentTimeMillis() + 10000
        while (lines.none { it.startsWith("ready") }) {
            // Fails after 10 s, or as soon as the process exits without a ready line, and lists
            // everything it printed.
            if (System.currentTimeMillis() > deadline || !process.isAlive) fail("${args.toList()}: $lines")
            Thread.sleep(10)
        }
    }

    /**
     * For an output line "ready 8123", this gives "8123".
     */
    val port get() = lines.first { it.startsWith("ready") }.substringAfter(' ')

    /**
     * The lock on lines is held because iterating a synchronized list needs it while the reader
     * thread may append.
     */
    fun count(prefix: String) = synchronized(lines) { lines.count { it.startsWith(prefix) } }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/**
 * The start screen under Robolectric with the camera stand-in (none when camera is null) and the
 * upload server stand-in (none when server is false: its address then refuses connections).
 */
class Station(camera: List<String>?, extras: Map<String, String> = emptyMap(), server: Boolean = true) : Closeable {
    val camera = camera?.let { StandIn("stubs/camera.py", *it.toTypedArray()) }
    val server = if (server) StandIn("stubs/upload_server.py") else null
    /**
     * Without a server, a free port is taken and released at once, so nothing listens there and
     * uploads are refused.
     */
    private val address = this.server?.port ?: java.net.ServerSocket(0).use { it.localPort.toString() }
    private val controller = Robolectric.buildActivity(StationActivity::class.java, Intent().apply {
        // Later maps win on key clashes, so extras can replace any default, such as an empty
        // TOKEN; DTU_TYPE is set only when the camera arguments include "jml".
        val given = mapOf(
            "IOTHUB_IP" to "127.0.0.1:$address", "CLIENT_ID" to "station-1", "TOKEN" to "token-1",
            "SERIAL_NUM" to "P-0001", "CHIP_NAME" to "S812", "BAUNDRATE" to "460800"
        ) + (if (camera?.contains("jml") == true) mapOf("DTU_TYPE" to "JMLCAM") else emptyMap()) + extras
        given.forEach { (key, value) -> putExtra(key, value) }
    }).setup()
    val activity: StationActivity = controller.get()
    /**
     * The single LinearLayout under content, with its children in onCreate's order: link 0,
     * verdict 1, picture 2, list 3.
     */
    private val views get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    val link get() = (views.getChildAt(0) as TextView).text.toString()
    val verdict get() = (views.getChildAt(1) as TextView).text.toString()
    val steps: List<String>
        get() = (views.getChildAt(3) as ListView).adapter.let { a -> (0 until a.count).map { a.getItem(it) as String } }

    /** Runs the main looper until done() holds, 60 s at most. */
    fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("no $what; link $link, verdict $verdict, steps $steps, camera ${camera?.lines?.takeLast(5)}")
            // idle runs the tasks already posted to the main looper; the sleep gives the serial
            // and network threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun awaitStep(text: String) = until(text) { steps.any { it.startsWith(text) } }

    /**
     * Waits for a verdict text that is past the running state, then returns that text.
     */
    fun awaitVerdict() = until("verdict") { verdict.startsWith("检测") && verdict != "检测中" }.let { verdict }

    /** Ends the screen, as leaving it does. */
    fun finish() {
        // The guard lets close follow an explicit finish without destroying the screen twice.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    override fun close() {
        finish()
        // The camera closes only after the screen has finished, so the delegate closes its port
        // first.
        camera?.close()
        server?.close()
    }
}
