/*
 * Holds the CNC settings as raw strings and returns the message for the first invalid field, or
 * null when host and port are usable.
 */
package art.wataa.cnc

data class DeviceProfile(val name: String = "", val host: String = "", val port: String = "", val system: String = "FANUC 31i-B") {
    fun validationError(): String? {
        val octets = host.split('.')
        if (octets.size != 4 || octets.any { part -> part.isEmpty() || part.any { it !in '0'..'9' } || part.toIntOrNull() !in 0..255 }) {
            return "请输入有效 IPv4 地址"
        }
        val first = octets.first().toInt()
        // Rejects addresses whose first octet is 0, 127 or at least 224, as well as the all-ones
        // broadcast.
        if (first == 0 || first == 127 || first >= 224 || host == "255.255.255.255") {
            return "请输入 CNC 的单播 IPv4 地址"
        }
        val parsedPort = port.toIntOrNull()
        if (parsedPort == null || parsedPort !in 1..65535) return "端口范围为 1–65535，请按 CNC 实际配置填写"
        return null
    }
}
