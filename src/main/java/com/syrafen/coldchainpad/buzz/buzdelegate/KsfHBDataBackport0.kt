/*
 * Declares an empty class with no members or behavior.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

class KsfHBDataBackport0
