package com.syrafen.coldchainpad.app

import android.app.Application
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The application base: once created it is the running application that appDelegate() reads.
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    companion object {
        internal var running: BaseApplication? = null
    }
}

/**
 * A property that reads and writes the running application as T.
 */
fun <T : BaseApplication> appDelegate(): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = BaseApplication.running!! as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        BaseApplication.running = value
    }
}
