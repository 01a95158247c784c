// Stand-in for the OkSerial library, which no registry here serves: one chunk read from the port.
package com.bugull.okstream.pojo

class SerialData(val rawData: ByteArray?)
