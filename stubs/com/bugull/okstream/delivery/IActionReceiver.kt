// Stand-in for the OkSerial library, which no registry here serves: what a serial connection
// hands each chunk that it reads to.
package com.bugull.okstream.delivery

import com.bugull.okstream.pojo.SerialData

interface IActionReceiver {
    fun onReceive(serialData: SerialData?)
}
