// Stand-in for the OkSerial library, which no registry here serves: a working serial connection on
// a device file. open() opens the file at path for reading and writing, a reader thread hands each
// chunk that it reads to every registered receiver, send writes the bytes, close stops the thread
// and closes the file. A plain file has no line speed to set, so baudrate is only kept.
package com.bugull.okserial

import android.util.Log
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class SerialConnectionManager(
    private val options: Options,
    private val path: String,
    @Suppress("UNUSED_PARAMETER") baudrate: Int
) {
    private val receivers = CopyOnWriteArrayList<IActionReceiver>()
    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null

    @Volatile
    private var reader: Thread? = null

    fun open() {
        val inStream = FileInputStream(path)
        input = inStream
        output = FileOutputStream(path)
        val task = thread(start = false, isDaemon = true, name = "serial $path") { read(inStream) }
        reader = task
        task.start()
    }

    private fun read(inStream: FileInputStream) {
        try {
            while (reader === Thread.currentThread()) {
                Thread.sleep(options.bufferWriteTime)
                val count = inStream.available()
                if (count <= 0) continue
                val chunk = ByteArray(count)
                val got = inStream.read(chunk)
                if (got > 0) receivers.forEach { it.onReceive(SerialData(chunk.copyOf(got))) }
            }
        } catch (e: InterruptedException) {
            // closed
        } catch (e: IOException) {
            Log.e(TAG, "read $path: $e")
        }
    }

    fun send(sendable: ISendable) {
        val bytes = sendable.sendBytes()
        var tries = 0
        while (true) {
            try {
                output?.run { write(bytes); flush() }
                return
            } catch (e: IOException) {
                if (++tries > options.maxRetryCount) {
                    Log.e(TAG, "write $path: $e")
                    return
                }
                Thread.sleep(options.retryRootWriteDelay)
            }
        }
    }

    fun registerReceiver(receiver: IActionReceiver) {
        receivers.add(receiver)
    }

    fun unRegisterReceiver(receiver: IActionReceiver) {
        receivers.remove(receiver)
    }

    fun close() {
        val task = reader
        reader = null
        task?.interrupt()
        task?.join()
        input?.close()
        output?.close()
        input = null
        output = null
    }

    private companion object {
        const val TAG = "SerialConnection"
    }
}
