// Stand-in for the OkSerial library, which no registry here serves: the settings of a serial
// connection, made by the one builder that the app calls.
package com.bugull.okstream

class Options private constructor(
    /** How long, in ms, the reader lets bytes gather between two reads. */
    val bufferWriteTime: Long,
    /** How often a failed write is tried again. */
    val maxRetryCount: Int,
    /** How long, in ms, to wait before a write is tried again. */
    val retryRootWriteDelay: Long
) {
    class CreateBuilder {
        private var bufferWriteTime = 0L
        private var maxRetryCount = 0
        private var retryRootWriteDelay = 0L

        fun bufferWriteTime(ms: Long) = apply { bufferWriteTime = ms }

        fun maxRetryCount(count: Int) = apply { maxRetryCount = count }

        fun retryRootWriteDelay(ms: Long) = apply { retryRootWriteDelay = ms }

        fun build() = Options(bufferWriteTime, maxRetryCount, retryRootWriteDelay)
    }
}
