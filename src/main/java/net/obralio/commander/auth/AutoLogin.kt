package net.obralio.commander.auth

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address

/**
 * Autologin: trust only when the phone is on the trusted home LAN, i.e. it holds an IPv4 address
 * in the same /24 as the given LAN IP.
 */
object AutoLogin {
    fun inRange(ctx: Context, lanIp: String?): Boolean {
        if (lanIp.isNullOrBlank()) return false
        val want = lanIp.split(".").takeIf { it.size == 4 } ?: return false
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val props = cm.getLinkProperties(net) ?: return false
            props.linkAddresses.any { la ->
                val a = la.address
                // IPv6 link addresses never match.
                a is Inet4Address && a.hostAddress?.split(".")?.take(3) == want.take(3)
            }
        } catch (_: Exception) { false }
    }
}
