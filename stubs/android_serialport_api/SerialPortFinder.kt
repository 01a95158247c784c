// Stand-in for the device list of android_serialport_api, which no registry here serves (a device
// is not rebuilt): the paths of the tty device nodes under /dev.
package android_serialport_api

import java.io.File

class SerialPortFinder {
    val allDevicesPath: Array<String>
        get() = File("/dev").listFiles { file -> file.name.startsWith("tty") }.orEmpty()
            .map { it.path }.sorted().toTypedArray()
}
