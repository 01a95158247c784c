/*
 * Builds a single-screen test station around one SerialDexDelegateImpl. onCreate lays out the
 * views, copies the intent's string extras into params and hands them to the delegate, registers
 * itself for step, status and net callbacks, then opens the port. The delegate's callbacks may
 * arrive off the main thread, so each is posted to it with runOnUiThread. Camera heartbeat and
 * picture notices arrive as local broadcasts on "com.syrafen.serialcamera", while net requests go
 * out as JSON POSTs on a worker thread and are answered through the given listener. onDestroy
 * closes the delegate before it drops the receiver.
 */
package com.syrafen.coldchainpad.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Pair
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl
import com.syrafen.coldchainpad.model.po.DtuResult
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The start screen: one station on the first ttyUSB port. The launching intent's string extras are
 * the delegate's params; each step that it reports is listed, with the link state, the captured
 * picture and whether the device passed. Results go up to http://IOTHUB_IP/<method>.
 */
class StationActivity : Activity(), ISerialDexUiValueCallback, ISerialDexStatusCallback,
    ISerialDexNetCallback {

    /**
     * Port index 0, with IMG_NAME as the picture file name; the receiver reads that same name back
     * under filesDir/33images.
     */
    private val delegate = SerialDexDelegateImpl(0, IMG_NAME)
    /**
     * Filled once in onCreate and read again in net for IOTHUB_IP, so its entries must stay in
     * place for the screen's whole life.
     */
    private val params = HashMap<String, String>()
    private lateinit var link: TextView
    private lateinit var verdict: TextView
    private lateinit var picture: ImageView
    private lateinit var steps: ArrayAdapter<String>

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // The two extras are checked independently, so one broadcast can update both the link
            // text and the picture.
            if (intent.hasExtra("HeartBeat")) {
                link.text = if (intent.getBooleanExtra("HeartBeat", false)) "摄像头已连接" else "摄像头未连接"
            }
            if (intent.getBooleanExtra("PicShow", false)) {
                // When the file is missing or unreadable, decodeFile gives null, which clears the
                // picture instead of keeping the old one.
                picture.setImageBitmap(BitmapFactory.decodeFile(File(filesDir, "33images/$IMG_NAME").path))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views are built before the receiver is registered and before the delegate opens,
        // because both paths write to them.
        link = TextView(this)
        verdict = TextView(this)
        picture = ImageView(this)
        steps = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(link)
            addView(verdict)
            addView(picture)
            addView(ListView(this@StationActivity).apply { adapter = steps })
        })
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter("com.syrafen.serialcamera"))
        // Only string extras are kept; an extra of any other type gives null from getStringExtra
        // and is skipped.
        intent.extras?.keySet()?.forEach { key -> intent.getStringExtra(key)?.let { params[key] = it } }
        // params is handed over before the callbacks and open, in the order that
        // ISerialDexDelegate describes.
        delegate.init(params)
        delegate.delieveUiValue(this)
        delegate.delieveStatusEvent(this)
        delegate.delieveNetEvent(this)
        delegate.open()
    }

    override fun onDestroy() {
        // The port is closed while the receiver is still registered, and the receiver is dropped
        // before the base teardown runs.
        delegate.close()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int) {
        // Only the step text is listed; the status and the extra string in the pair are not shown.
        runOnUiThread { steps.add(value.first.first) }
    }

    override fun start(pos: Int) {
        runOnUiThread {
            // A new run clears the previous run's steps before delieveUiValue fills the list
            // again.
            steps.clear()
            verdict.text = "检测中"
        }
    }

    override fun end(success: Boolean, pos: Int) {
        runOnUiThread { verdict.text = if (success) "检测通过" else "检测未通过" }
    }

    override fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener) {
        // The body is built on the calling thread, so later changes to datas don't reach this
        // request.
        val body = JSONObject(datas as Map<*, *>).toString().toByteArray()
        thread {
            try {
                val connection = URL("http://${params["IOTHUB_IP"]}/$methodName").openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body) }
                // For an error status, getInputStream throws an IOException, which lands in
                // netError just like a timeout or a refused connection.
                val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val checks = reply.optJSONArray("checkList")
                val checkList = checks?.let { array ->
                    (0 until array.length()).map { array.getJSONObject(it) }
                        .map { DtuResult.CheckItem(it.getString("name"), it.getBoolean("checkResult")) }
                }
                // result is null both when the key is absent and when it holds JSON null;
                // checkList is null when the reply has no such array.
                listener.netSuccess(
                    DtuResult(if (reply.isNull("result")) null else reply.getBoolean("result"), checkList), pos
                )
            } catch (e: Exception) {
                // Any failure reaches the listener here, on the worker thread, including a
                // malformed reply or a check item that lacks a field.
                listener.netError(e, pos)
            }
        }
    }

    companion object {
        const val IMG_NAME = "a.png"
    }
}
