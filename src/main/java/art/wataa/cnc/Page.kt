/*
 * Defines the app's navigable pages, each with a display title, an outlined Material icon and a
 * label for its tab. Declaration order sets each entry's ordinal and the order that entries()
 * returns.
 */
package art.wataa.cnc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * tabLabel defaults to title, so only entries with a different tab text pass a third argument:
 * DEVICES shows 设备 on its tab, while HOME reuses 首页.
 */
internal enum class Page(val title: String, val icon: ImageVector, val tabLabel: String = title) {
    HOME("首页", Icons.Outlined.Home),
    DEVICES("设备管理", Icons.Outlined.Cable, "设备"),
    LADDER("梯形图", Icons.Outlined.AccountTree),
    SIGNALS("IO 监控", Icons.Outlined.MonitorHeart),
    PHYSICAL_IO("物理 IO", Icons.Outlined.Memory, "IO 定位"),
    PARAMETERS("参数管理", Icons.Outlined.Tune),
    ASSISTANT("AI 维修助手", Icons.Outlined.Build),
    DATABASE("数据库", Icons.Outlined.Storage),
    RECORDER("故障黑匣子", Icons.Outlined.Timeline),
    LIBRARY("维修知识库", Icons.Outlined.MenuBook),
    PROFILE("个人中心", Icons.Outlined.Person, "我的"),
}
