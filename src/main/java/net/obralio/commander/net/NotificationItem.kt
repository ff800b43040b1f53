/*
 * Holds one notification, where body, source device and timestamp may be null.
 */
package net.obralio.commander.net

data class NotificationItem(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String?,
    val sourceDeviceId: String?,
    val createdAt: String?,
)
