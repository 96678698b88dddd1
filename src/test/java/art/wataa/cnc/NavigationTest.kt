/*
 * Checks navigation from the home screen: the header title, the rows, tabs and assistant button
 * that open pages, back returning home, and the title shrinking as the page scrolls.
 * createAndroidComposeRule launches MainActivity before each test, so every test starts on the
 * home screen.
 */
package art.wataa.cnc

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class NavigationTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performScrollTo()

    @Test
    fun homeShowsDeviceStatusAndWorkbench() {
        // The header title and the first tab.
        assertEquals(2, compose.onAllNodesWithText("首页", useUnmergedTree = true).fetchSemanticsNodes().size)
        // shows fails if a text is missing, since performScrollTo needs exactly one match.
        listOf("当前设备", "未配置设备", "运行状态", "维修工作台", "IO 监控", "参数管理", "数据库", "故障黑匣子", "维修知识库").forEach { shows(it) }
    }

    @Test
    fun tabsRowsAndAssistantButtonOpenPagesAndBackReturnsHomeAndTheTitleShrinksOnScroll() {
        // Index 0 is the header title, whose height is read before and after scrolling.
        val titleHeight = { compose.onAllNodesWithText("首页", useUnmergedTree = true)[0].fetchSemanticsNode().size.height }
        val expanded = titleHeight()
        // Requires exactly one scrollable node; swiping up scrolls the page content.
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        assertTrue(titleHeight() < expanded)

        compose.onNodeWithText("设备", useUnmergedTree = true).performClick()
        shows("设备连接配置")
        // Back from each page returns to the home screen, which the device card confirms.
        Espresso.pressBack()
        shows("当前设备")

        compose.onNodeWithText("故障黑匣子", useUnmergedTree = true).performScrollTo().performClick()
        shows("等待黑匣子硬件与记录导入")
        Espresso.pressBack()

        compose.onNodeWithText("AI 维修助手").performClick()
        shows("维修问答")
        Espresso.pressBack()
        shows("当前设备")

        // Dragging the capsule from HOME towards the far end of the bar selects another tab.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.SelectableGroup)).performTouchInput { swipeLeft(right, centerX) }
        compose.waitForIdle()
        // The home screen's device card is gone, so another page is showing.
        assertEquals(0, compose.onAllNodesWithText("当前设备").fetchSemanticsNodes().size)
    }

    @Test
    fun catalogPageShowsSummaryAndGroups() {
        compose.onNodeWithText("IO 监控", useUnmergedTree = true).performScrollTo().performClick()
        // Every summary line and group heading of the IO page must exist.
        listOf("等待 PMC/PLC 在线读值", "实时信号", "地址收藏", "记录与对比", "正常与异常机台对比").forEach { shows(it) }
    }
}
