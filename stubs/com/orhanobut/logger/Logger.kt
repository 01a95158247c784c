// Stand-in for the logger library com.orhanobut:logger, which no registry here serves:
// the calls that the app makes, handed on to android.util.Log.
package com.orhanobut.logger

import android.util.Log

object Logger {
    private const val TAG = "Logger"

    fun d(message: Any?) {
        Log.d(TAG, message.toString())
    }
}
