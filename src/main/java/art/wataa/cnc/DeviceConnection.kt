/*
 * Checks whether the CNC at the profile's host and port accepts a TCP connection, trying each
 * Ethernet network in turn. The profile is validated first, so a bad address returns its message
 * without touching the network. The first successful connect returns a reachability line.
 * Otherwise the per-interface failure lines are joined with newlines.
 */
package art.wataa.cnc

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

// Tries a plain TCP connection to the CNC over each Ethernet network; returns on the first success,
// otherwise one failure line per interface.
suspend fun testWiredTcp(context: Context, profile: DeviceProfile): String = withContext(Dispatchers.IO) {
    profile.validationError()?.let { return@withContext it }
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    // A null capabilities result compares unequal to true, so networks without capabilities are
    // skipped.
    val ethernetNetworks = connectivity.allNetworks.filter {
        connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
    }
    if (ethernetNetworks.isEmpty()) return@withContext "未检测到以太网网络。请检查 USB 网卡、供电、网线和系统 IP 设置。"
    val failures = mutableListOf<String>()
    ethernetNetworks.forEach { network ->
        val interfaceName = connectivity.getLinkProperties(network)?.interfaceName ?: "以太网"
        try {
            // Taking the socket from this network's factory binds the connection to that interface
            // rather than the default route.
            network.socketFactory.createSocket().use {
                // toInt cannot throw here because validationError already accepted the port in
                // 1..65535; the connect timeout is 3000 ms.
                it.connect(InetSocketAddress(profile.host, profile.port.toInt()), 3000)
                return@withContext "TCP 可达 · $interfaceName · ${profile.host}:${profile.port}\n原厂 CNC 协议尚未验证。"
            }
        } catch (e: SocketTimeoutException) {
            failures += "$interfaceName：连接超时，请核对 IP、子网、端口与 CNC 服务状态"
        } catch (e: ConnectException) {
            failures += "$interfaceName：端口连接失败，请核对 CNC 服务和端口配置"
        } catch (error: IOException) {
            failures += "$interfaceName：网络连接失败（${error.javaClass.simpleName}），请检查路由和网卡"
        } catch (e: SecurityException) {
            failures += "$interfaceName：系统拒绝网络访问"
        }
    }
    failures.joinToString("\n")
}
