// Stand-in for libaums (me.jahnen.libaums.core, not served by the registry): the block-device driver
// interface, just the members the app's usb/ code calls. Ships with the app (main sources).
package me.jahnen.libaums.core.driver

import java.io.IOException
import java.nio.ByteBuffer

/** A device of [blocks] blocks of [blockSize] bytes, read and written in whole blocks. */
interface BlockDeviceDriver {
    val blocks: Long
    val blockSize: Int

    @Throws(IOException::class)
    fun init()

    /** Reads buffer.remaining() bytes from block [deviceOffset] into [buffer]. */
    @Throws(IOException::class)
    fun read(deviceOffset: Long, buffer: ByteBuffer)

    /** Writes buffer.remaining() bytes from [buffer] at block [deviceOffset]. */
    @Throws(IOException::class)
    fun write(deviceOffset: Long, buffer: ByteBuffer)
}
