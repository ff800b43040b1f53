/*
 * Declares a checked IOException subtype carrying an optional message.
 */
package net.obralio.commander.usb

import java.io.IOException

/**
 * A null message is passed unchanged to IOException.
 */
class FastFailStall(msg: String?) : IOException(msg)
