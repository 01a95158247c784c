package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger
import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope means launch here runs on the main dispatcher under a SupervisorJob.
 */
class SerialDexDelegateImpl : IActionReceiver,
    ISerialDexDelegate,
    CoroutineScope by MainScope(){


    // bugull manager

    private var manager: SerialConnectionManager? =  null
    private var uiCb: ISerialDexUiValueCallback?  = null
    private var netCb : ISerialDexNetCallback? = null

    private val pos = 3
    private var heartBeatTask : HeartBeatTask? = null
    private var slaveAddress : Byte = 1;

    override fun init(params : HashMap<String, String>?) {
        Logger.d("camera init")
        // Clearing also drops the lazy defaults, so only the passed keys remain; with null params
        // the map ends up empty and the missing DTU_TYPE selects the KSF branch.
        this.params.clear();
        params?.let{
            this.params.putAll(it)
        }
        // KSF devices use slave address 0xEE, JMLCAM uses 1
        if (this.params["DTU_TYPE"] == "JMLCAM") {
            isKSF = false
            slaveAddress = 1
        } else {
            isKSF = true
            // Byte is signed, so 0xEE (238) is stored as 238 - 256 = -18.
            slaveAddress = -18
        }
    }

    var isKSF = false


    var statusCb: ISerialDexStatusCallback? = null


    val options: Options = Options.OptionsBuilder().isDebug(true)
        .parser(null)
        .readInterval(200)
        .writeDelay(100)
        .build()


    private val gyroSet = HashSet<Int>()
    private var imageData : java.io.ByteArrayOutputStream? = null
    private val imgName = "a.png"
    private var inImageStreaming = false
    private var picId : Byte? = null
    private var picSize  : Int? = null


    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing StartBuz extra reads as false and is ignored.
            if ( intent.getBooleanExtra("StartBuz",false)) {
                Logger.d( "recv startBuz")
                // A failure in sendHeartBeat is logged by this handler instead of reaching the
                // scope.
                launch(
                    CoroutineExceptionHandler { coroutineContext, throwable ->
                        Logger.e("异常 broad $throwable")
                        coroutineContext.cancel();
                    }
                ) {
                    this@SerialDexDelegateImpl.sendHeartBeat();
                }
            }
        }
    }

    data class  KsfHBData(val time : Long)

    private val heartbeatStack  = LinkedBlockingDeque<KsfHBData>()

    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    /**
     * These defaults are visible only until init runs, which clears them.
     */
    private val params : HashMap<String,String> by lazy {
        hashMapOf(
            "IOTHUB_IP" to "",
            "CLIENT_ID" to "",
            "TOKEN" to "",
            "SERIAL_NUM" to "",
            "CHIP_NAME" to "S812"
        )
    }
    private val datasMap : HashMap<String, String> by lazy {
        hashMapOf(
            "DATA_BODY_SUM"  to "0",
            "DATA_FOOD_SUM" to "0",
            "DATA_HEART_SUM" to "0",
            "DATA_BODY_SUM" to "0"
        )
    }
}
