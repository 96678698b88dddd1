/*
 * Checks the device configuration page and DeviceProfile.validationError, both through the UI
 * under Robolectric and by direct calls. A saved profile must reappear on the home screen after a
 * fresh start. testWiredTcp must answer an invalid profile with its validation message.
 */
package art.wataa.cnc

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class DeviceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun click(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performScrollTo().performClick()

    private fun tab(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

    private fun shows(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performScrollTo()

    /**
     * Unlike click, type does not scroll first, and it matches fields in the merged tree.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    @Test
    fun savedProfileIsValidatedShownOnHomeAndKeptAcrossStarts() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tab("设备")
            type("设备名称", "立加 3 号")
            click("MITSUBISHI M80")
            // Only three octets, so saving must be refused with the address message.
            type("IPv4 地址", "192.168.1")
            type("TCP 端口", "8193")
            click("保存配置")
            shows("请输入有效 IPv4 地址")
            type("IPv4 地址", "192.168.1.20")
            click("保存配置")
            shows("配置已保存，尚未测试连接")
        }
        // The next start opens on the home screen, which shows the saved name and the model with
        // the address.
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("立加 3 号")
            shows("MITSUBISHI M80 · 192.168.1.20")
        }
    }

    @Test
    fun tcpCheckWithoutEthernetSaysSo() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tab("设备")
            type("IPv4 地址", "192.168.1.20")
            type("TCP 端口", "8193")
            // The check is expected to report the missing Ethernet network within 5 s, inside a
            // longer message.
            click("测试 TCP")
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText("未检测到以太网网络", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The button label is present again once the check has finished.
            shows("测试 TCP")
        }
    }

    @Test
    fun validationRejectsBadAddressesAndPorts() {
        fun error(host: String, port: String = "8193") = DeviceProfile(host = host, port = port).validationError()
        // Each input doubles as the assertion message, so a failure names it. The inputs are
        // empty, too few or too many octets, an empty octet, 256, a letter, and a leading plus.
        listOf("", "192.168.1", "192.168.1.1.1", "192.168..1", "192.168.1.256", "192.168.1.x", "+1.2.3.4").forEach {
            assertEquals(it, "请输入有效 IPv4 地址", error(it))
        }
        // These are well formed but not unicast: a 0 first octet, loopback, multicast and limited
        // broadcast.
        listOf("0.1.2.3", "127.0.0.1", "224.0.0.1", "255.255.255.255").forEach {
            assertEquals(it, "请输入 CNC 的单播 IPv4 地址", error(it))
        }
        listOf("", "0", "65536", "80a").forEach {
            assertEquals(it, "端口范围为 1–65535，请按 CNC 实际配置填写", error("10.0.0.5", it))
        }
        assertNull(error("10.0.0.5", "1"))
        // The port bounds 1 and 65535 pass, and so does the highest address below the multicast
        // range.
        assertNull(error("223.255.255.254", "65535"))
        // An invalid profile is answered without touching the network.
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("请输入有效 IPv4 地址", runBlocking { testWiredTcp(context, DeviceProfile(host = "cnc.local", port = "8193")) })
    }
}
