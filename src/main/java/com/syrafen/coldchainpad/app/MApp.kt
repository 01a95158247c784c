/*
 * Application class with a static, Java-callable app property of type MApp, backed by appDelegate.
 */
package com.syrafen.coldchainpad.app

class MApp : BaseApplication() {

    companion object {
        @JvmStatic
        var app : MApp by appDelegate()
    }


}
