package com.syrafen.coldchainpad.model.po

/**
 * The server's verdict on an uploaded test record: result, and each check by name.
 */
data class DtuResult(val result: Boolean?, val checkList: List<CheckItem>?) {
    data class CheckItem(val name: String, val checkResult: Boolean)
}
