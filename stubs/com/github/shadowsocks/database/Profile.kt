// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks.database

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/** One server. [toString] gives its SIP002 share code: `ss://BASE64(method:password)@host:port#name`. */
class Profile(
    var id: Long = 0L,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "chacha20-ietf-poly1305",
) {
    override fun toString(): String {
        val userInfo = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("$method:$password".toByteArray(Charsets.UTF_8))
        val hostPart = if (':' in host) "[$host]" else host
        val tag = name?.takeIf { it.isNotEmpty() }?.let { "#" + URLEncoder.encode(it, "UTF-8") } ?: ""
        return "ss://$userInfo@$hostPart:$remotePort$tag"
    }

    companion object {
        /** An `ss://` code runs until whitespace, a quote or the next `ss://`. */
        private val shareCode = Regex("""ss://(?:(?!ss://)[^\s"'<>])+""")

        /** Every parsable `ss://` share code in [data], in order; unparsable codes are skipped. */
        @Suppress("UNUSED_PARAMETER")
        fun findAllUrls(data: CharSequence?, feature: Profile? = null): Sequence<Profile> =
            shareCode.findAll(data ?: "").mapNotNull { parse(it.value) }

        private fun parse(code: String): Profile? {
            val body = code.removePrefix("ss://")
            val main = body.substringBefore('#')
            val tag = if ('#' in body) body.substringAfter('#') else null
            val at = main.lastIndexOf('@')
            if (at <= 0) return null
            val userInfo = decodeBase64(main.substring(0, at)) ?: return null
            val colon = userInfo.indexOf(':')
            if (colon <= 0) return null
            val hostPort = main.substring(at + 1).substringBefore('/').substringBefore('?')
            val portAt = hostPort.lastIndexOf(':')
            if (portAt <= 0) return null
            val host = hostPort.substring(0, portAt).removeSurrounding("[", "]")
            val port = hostPort.substring(portAt + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            if (host.isEmpty()) return null
            return Profile(
                name = tag?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) },
                host = host,
                remotePort = port,
                method = userInfo.substring(0, colon),
                password = userInfo.substring(colon + 1),
            )
        }

        /** Accepts the url-safe and the standard alphabet, with or without padding. */
        private fun decodeBase64(text: String): String? = runCatching {
            val standard = text.trimEnd('=').replace('-', '+').replace('_', '/')
            String(Base64.getDecoder().decode(standard), Charsets.UTF_8)
        }.getOrNull()
    }
}
