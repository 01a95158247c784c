/*
 * Sends a local broadcast with action com.syrafen.serialcamera and PicShow set to true, and
 * returns whether any receiver was registered for it.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syrafen.coldchainpad.app.MApp

class ShowImgBlock {
    suspend fun run(): Boolean {
        val intent = Intent("com.syrafen.serialcamera").apply { putExtra("PicShow", true) }
        return LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(intent)
    }
}
