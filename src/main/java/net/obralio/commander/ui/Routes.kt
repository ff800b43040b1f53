/*
 * Holds navigation route strings: constant patterns, where a name in braces marks an argument
 * slot, and builder functions that fill those slots to produce concrete paths for navigating.
 */
package net.obralio.commander.ui

object Routes {
    const val ENROLL = "enroll"

    const val DEVICES = "devices"

    const val PAIR = "pair"

    const val MAIL = "mail"

    const val ADMIN = "admin"

    const val ADMIN_DEEP_LINK = "@admin"

    const val ADMIN_PORTAL = "admin/portal"

    /**
     * Query-style argument, so the page value is optional when matching; adminPortal("users")
     * yields admin/portal?page=users.
     */
    const val ADMIN_PORTAL_PAGE = "admin/portal?page={page}"

    fun adminPortal(page: String) = "$ADMIN_PORTAL?page=$page"

    const val AUTH_ENROLL = "auth/enroll"
    const val AUTH_APPROVE = "auth/approve/{challengeId}"
    /**
     * Inserts the challenge id as-is; authApprove("x1") yields auth/approve/x1, matching
     * AUTH_APPROVE.
     */
    fun authApprove(cid: String) = "auth/approve/$cid"
    const val DASHBOARD = "dashboard/{deviceId}"
    const val FILES = "files/{deviceId}"
    const val TERM = "term/{deviceId}"
    const val SSH = "ssh/{deviceId}"
    const val BROWSER = "browser/{deviceId}"
    const val TOOLS = "tools/{deviceId}"
    const val MUSIC = "music/{deviceId}"
    const val AI = "ai/{deviceId}"
    const val AI_COMPUTER = "ai-computer/{deviceId}"
    const val USB_WRITER = "usb_writer"

    /**
     * Each builder fills its {deviceId} pattern above without encoding; dashboard("abc") yields
     * dashboard/abc.
     */
    fun dashboard(d: String) = "dashboard/$d"

    fun files(d: String) = "files/$d"

    fun term(d: String) = "term/$d"

    fun ssh(d: String) = "ssh/$d"

    fun browser(d: String) = "browser/$d"

    fun tools(d: String) = "tools/$d"

    fun music(d: String) = "music/$d"

    fun ai(d: String) = "ai/$d"

    fun aiComputer(d: String) = "ai-computer/$d"
}
