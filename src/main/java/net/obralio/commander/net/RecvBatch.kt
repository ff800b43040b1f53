/*
 * Wraps a list of received Frame values as one batch.
 */
package net.obralio.commander.net

data class RecvBatch(val frames: List<Frame>)
