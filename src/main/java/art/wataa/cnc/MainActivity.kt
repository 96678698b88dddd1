/*
 * Entry activity that turns on edge-to-edge drawing, then shows the CncApp composable inside
 * CncTheme as its whole content.
 */
package art.wataa.cnc

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { CncTheme { CncApp() } }
    }
}

/*
 * Builds the app's whole Compose screen: one root composable holds the shared state and picks
 * which page to draw, and the helpers below draw the pieces it uses. All navigation works by
 * writing an enum name into a single saveable string, which the bottom bar, the home shortcuts,
 * the header button and the back handler each set. The page's vertical scroll position feeds a 0–1
 * fraction that shrinks the title, and the scroll resets whenever the page changes. Device
 * settings are edited as a local draft and only reach the stored profile through save and test
 * callbacks. Ladder import and connection tests run as coroutines on the screen's scope and report
 * back through state setters.
 */

/**
 * The order here fixes the bottom bar's indices, and glassTabs is mapped from this same list, so
 * index i in the bar always means tabs[i]; GlassNavigation depends on that match and treats index
 * 0 (HOME) as its fallback.
 */
private val tabs = listOf(Page.HOME, Page.DEVICES, Page.LADDER, Page.PHYSICAL_IO, Page.PROFILE)
private val glassTabs = tabs.map { GlassTab(it.tabLabel, it.icon) }

/**
 * Owns every piece of state that outlives a single page, so switching pages keeps the device
 * profile, import progress, test message and assistant state; only the page name is kept in
 * saveable state.
 */
@Composable
fun CncApp() {
    val context = LocalContext.current
    val store = remember { DeviceStore(context) }
    val ladderFiles = remember { LadderFiles(context) }
    // Seeded once from what LadderFiles reports as current; after that only the import callback
    // replaces it.
    var ladderFile by remember { mutableStateOf(ladderFiles.current()) }
    var importing by remember { mutableStateOf(false) }
    var importError by remember { mutableStateOf<String?>(null) }
    var deviceProfile by remember { mutableStateOf(store.load()) }
    // The page is stored as its enum name, a plain string that rememberSaveable can keep across
    // recreation; valueOf turns it back and would throw on a name that is not a Page entry.
    var pageName by rememberSaveable { mutableStateOf(Page.HOME.name) }
    val page = Page.valueOf(pageName)
    // Enabled only away from HOME, so back from any page, however deep, goes straight to HOME
    // rather than to the page before it; on HOME the press is left to the system.
    BackHandler(page != Page.HOME) { pageName = Page.HOME.name }
    var deviceMessage by remember { mutableStateOf("尚未测试连接") }
    var testingDevice by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val accountState = remember { AccountState() }
    val knowledgeFiles = remember { KnowledgeFiles(context) }
    val knowledgeState = remember { KnowledgeState(knowledgeFiles.list()) }
    // Runs on first composition and again each time the session object changes, clearing any cloud
    // selection and answer so results tied to one account are not shown under another.
    LaunchedEffect(accountState.session) {
        knowledgeState.cloudSelection = null
        knowledgeState.answer = null
    }
    // Keyed on scope and ladderFiles so the same lambda instance is handed to the launcher across
    // recompositions; a null uri, as when the picker is dismissed without a choice, starts no
    // import.
    val importLadder = remember(scope, ladderFiles) {
        { uri: Uri? ->
            if (uri != null) {
                scope.launch {
                    // The three setters let the import function write the file, the busy flag and
                    // the error message straight into this screen's state.
                    importLadderFile(ladderFiles, uri, { ladderFile = it }, { importing = it }, { importError = it })
                }
            }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), onResult = importLadder)
    val scroll = rememberScrollState()
    // Jumping to the top on every page change also brings collapseFraction back to 0, so each page
    // opens with the full-height title.
    LaunchedEffect(page) { scroll.scrollTo(0) }
    // Collapse distance in pixels, because scroll.value is in pixels; if the two title heights
    // differed by 40dp at density 2.5, this gives 100px.
    val collapseDistance = with(LocalDensity.current) { (ExpandedTitleHeight - CollapsedTitleHeight).toPx() }
    // derivedStateOf notifies readers only when the clamped result changes, so once the fraction
    // reaches 1 further scrolling does not recompose the title. With a 100px distance, a 50px
    // scroll gives 0.5 and anything past 100px stays at 1.
    val collapseFraction by remember(scroll, collapseDistance) {
        derivedStateOf { (scroll.value / collapseDistance).coerceIn(0f, 1f) }
    }
    // Only HOME gets a header button, and it opens the assistant, which has no bottom tab of its
    // own.
    val headerAction: (@Composable () -> Unit)? = if (page == Page.HOME) {
        {
            GlassButton("AI 维修助手", onClick = { pageName = Page.ASSISTANT.name })
        }
    } else {
        null
    }

    GlassFrame(
        topBar = { CollapsingPageTitle(page.title, collapseFraction) },
        bottomBar = { GlassNavigation(page) { pageName = it.name } },
        floatingAction = headerAction,
    ) { chrome ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val titleHeightDelta = ExpandedTitleHeight - CollapsedTitleHeight
            // Tall enough that the title can always collapse fully while scrolling.
            val minScrollableHeight = maxHeight + titleHeightDelta
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .heightIn(min = minScrollableHeight)
                    .padding(horizontal = 20.dp)
                    .padding(
                        top = chrome.calculateTopPadding() + 8.dp,
                        bottom = chrome.calculateBottomPadding() + if (page == Page.HOME) 80.dp else 24.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The when covers every Page entry, so a new entry needs a branch here; if it is
                // not a tab it also needs a case in pageDescription, because the HOME list below
                // would include it.
                when (page) {
                    Page.HOME -> {
                        Section("当前设备") {
                            // A local copy so every line in the card reads the same profile value.
                            val profile = deviceProfile
                            Text(profile.name.ifBlank { "未配置设备" }, style = MaterialTheme.typography.titleLarge)
                            Text("${profile.system} · ${profile.host.ifBlank { "未填写 IP" }}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(deviceMessage, color = MaterialTheme.colorScheme.primary)
                        }
                        Section("运行状态") {
                            Text("当前没有机床采集数据。连接能力准备好后，只在这里展示已验证的真实运行指标。")
                            Text("等待真实机床数据，不显示样例数值。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Section("维修工作台") {
                            // Lists every page that has neither a bottom tab nor the header
                            // button, so such pages are reachable only from here; each one must
                            // have a pageDescription case or composing HOME throws.
                            Page.entries.filter { it !in tabs && it != Page.ASSISTANT }.forEach { target ->
                                FeatureRow(
                                    icon = target.icon,
                                    title = target.title,
                                    detail = pageDescription(target),
                                    onClick = { pageName = target.name },
                                )
                            }
                        }
                    }
                    // onSave changes the in-memory profile and the stored one together and resets
                    // the message, because an earlier test result no longer fits the new settings.
                    Page.DEVICES -> DevicePage(
                        profile = deviceProfile,
                        testing = testingDevice,
                        message = deviceMessage,
                        onSave = { profile ->
                            deviceProfile = profile
                            store.save(profile)
                            deviceMessage = "配置已保存，尚未测试连接"
                        },
                        onTest = { profile ->
                            testingDevice = true
                            deviceMessage = "正在检测以太网并测试 TCP…"
                            scope.launch {
                                // Receives setters for the message and the testing flag, which are
                                // how its progress and result reach the page.
                                testEthernetAndTcp(context, profile, { deviceMessage = it }, { testingDevice = it })
                            }
                        },
                    )
                    Page.LADDER -> {
                        Section("原始梯形图文件") {
                            // Copied to a local value so the null check can narrow it.
                            val file = ladderFile
                            if (file == null) Text("尚未导入梯形图。")
                            else {
                        Text(file.name, fontWeight = FontWeight.SemiBold)
                        Text("${file.size} 字节 · SHA-256", style = MaterialTheme.typography.bodySmall)
                        Text(file.sha256, style = MaterialTheme.typography.bodySmall)
                    }
                    // Disabled while an import is in flight so a second picker cannot start
                    // another import over the first.
                    GlassButton(
                        text = if (importing) "导入中…" else "导入本地文件",
                        enabled = !importing,
                        onClick = { picker.launch(arrayOf("*/*")) },
                    )
                    importError?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text("仅归档原始文件，单个文件最多 64 MB；尚未识别原厂格式或解析逻辑。", style = MaterialTheme.typography.bodySmall)
                }
                        FeatureGroups(page, "解析与在线读取待接入")
                    }
                    Page.PHYSICAL_IO -> {
                        InfoCard("定位链路", "X/Y 地址 → PMC/PLC 路径 → IO 分配 → 站号 → 板卡 → 连接器 → PIN → 端子与线号")
                        FeatureGroups(page, "等待 IO 分配表和板卡资料")
                    }
                    Page.PROFILE -> {
                        AccountSection(accountState, scope)
                        FeatureGroups(page, "上传及应用更新待接入。")
                        Section("关于") {
                            Text("构建时间：${BuildConfig.BUILD_TIME}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    Page.SIGNALS -> FeatureGroups(page, "等待 PMC/PLC 在线读值")
                    Page.PARAMETERS -> FeatureGroups(page, "等待 CNC 参数采集")
                    // The assistant gets two ways out that also work by setting pageName: one to
                    // the profile page for signing in and one to the database page.
                    Page.ASSISTANT -> KnowledgeAssistant(
                        state = knowledgeState,
                        store = knowledgeFiles,
                        account = accountState,
                        scope = scope,
                        onAccount = { pageName = Page.PROFILE.name },
                        onDatabase = { pageName = Page.DATABASE.name },
                    )
                    // Only the current session is passed here, not the whole account state; the
                    // assistant, by contrast, receives all of it.
                    Page.DATABASE -> KnowledgeDatabase(
                        state = knowledgeState,
                        store = knowledgeFiles,
                        account = accountState.session,
                        scope = scope,
                        onAsk = { pageName = Page.ASSISTANT.name },
                    )
                    Page.RECORDER -> FeatureGroups(page, "等待黑匣子硬件与记录导入")
                    Page.LIBRARY -> FeatureGroups(page, "等待知识库服务与授权资料")
                }
            }
        }
    }
}

/**
 * Height and text style move linearly with fraction: 0 gives the expanded height and
 * headlineLarge, 1 gives the collapsed height and titleLarge, and 0.5 gives the midpoint height
 * with a blend of the two styles.
 */
@Composable
private fun CollapsingPageTitle(title: String, fraction: Float) {
    val typography = MaterialTheme.typography
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(ExpandedTitleHeight - (ExpandedTitleHeight - CollapsedTitleHeight) * fraction)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = title,
            style = lerp(typography.headlineLarge, typography.titleLarge, fraction),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Field values are seeded from profile only when first remembered, so a later profile passed in
 * does not overwrite edits in progress. A draft is rebuilt on every recomposition with name, host
 * and port trimmed, and both buttons validate that draft before calling back, so neither callback
 * ever sees a draft that fails validationError. Any edit clears the shown error.
 */
@Composable
private fun DevicePage(
    profile: DeviceProfile,
    testing: Boolean,
    message: String,
    onSave: (DeviceProfile) -> Unit,
    onTest: (DeviceProfile) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(profile.name) }
    var host by rememberSaveable { mutableStateOf(profile.host) }
    var port by rememberSaveable { mutableStateOf(profile.port) }
    var system by rememberSaveable { mutableStateOf(profile.system) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // The system value is never typed, only picked from chips, so it is the one field not trimmed.
    val draft = DeviceProfile(name.trim(), host.trim(), port.trim(), system)
    InfoCard(
        title = "连接方式 · 以太网",
        body = "手机 → USB-C / OTG 网卡 → 网线 → CNC。应用只在检测到以太网网络时测试，并将连接绑定至该网络。",
    )
    Section("设备连接配置") {
        OutlinedTextField(name, { name = it; errorText = null }, modifier = Modifier.fillMaxWidth(), label = { Text("设备名称") }, singleLine = true, enabled = !testing)
        Text("数控系统", style = MaterialTheme.typography.labelLarge)
        // The four systems are split into rows of two, giving a two-by-two grid of chips.
        listOf("FANUC 31i-B", "FANUC 31i-A", "MITSUBISHI M80", "MITSUBISHI M70").chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { item ->
                    FilterChip(
                        selected = system == item,
                        onClick = { system = item },
                        label = { Text(item, fontSize = 11.sp) },
                        enabled = !testing,
                    )
                }
            }
        }
        // A decimal keyboard is requested so the dots of an IPv4 address can be typed.
        OutlinedTextField(host, { host = it; errorText = null }, modifier = Modifier.fillMaxWidth(), label = { Text("IPv4 地址") }, placeholder = { Text("192.168.1.1") }, singleLine = true, enabled = !testing, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        OutlinedTextField(port, { port = it; errorText = null }, modifier = Modifier.fillMaxWidth(), label = { Text("TCP 端口") }, singleLine = true, enabled = !testing, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassButton("保存配置", enabled = !testing, onClick = {
                errorText = draft.validationError()
                if (errorText == null) onSave(draft)
            })
            GlassButton(if (testing) "检测中…" else "测试 TCP", enabled = !testing, onClick = {
                errorText = draft.validationError()
                if (errorText == null) onTest(draft)
            })
        }
    }
    Section("连接测试结果") {
        Text(message)
        Text("当前测试验证网口和 TCP 端口可达性。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    FeatureGroups(Page.DEVICES, "扩展连接功能待接入")
}

/**
 * The shared rounded card: a bold title followed by the caller's content, which is laid out in a
 * column with 12dp spacing.
 */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun InfoCard(title: String, body: String) {
    Section(title) {
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The whole row is one text button with no inner padding; the middle column takes weight 1 so the
 * chevron sits at the far end.
 */
@Composable
private fun FeatureRow(icon: ImageVector, title: String, detail: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {
        Icon(icon, contentDescription = null)
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }
}

/**
 * indexOf gives -1 for pages without a tab, and the fallback turns that into 0, so on SIGNALS or
 * DATABASE the bar highlights HOME.
 */
@Composable
private fun GlassNavigation(current: Page, select: (Page) -> Unit) {
    GlassBottomBar(
        tabs = glassTabs,
        selected = tabs.indexOf(current).takeIf { it >= 0 } ?: 0,
        onSelect = { select(tabs[it]) },
    )
}

/**
 * Only pages without a bottom tab have text here; asking for a tab page throws, which the HOME
 * filter avoids by listing only non-tab pages.
 */
private fun pageDescription(page: Page): String = when (page) {
    Page.SIGNALS -> "PMC/PLC 信号、收藏与记录"
    Page.PARAMETERS -> "读取、快照、对比与备份"
    Page.ASSISTANT -> "报警、故障证据与维修报告"
    Page.DATABASE -> "导入维修资料，选取文件供 AI 整理和问答"
    Page.RECORDER -> "信号时序、报警快照与回放"
    Page.LIBRARY -> "梯形图、维修案例与技术资料"
    else -> error("Page already has a bottom tab: ${page.name}")
}

/**
 * Groups are looked up by the page's title string, and getValue throws if features has no entry
 * under that title, so changing a title means changing its key in features too.
 */
@Composable
private fun FeatureGroups(page: Page, summary: String) {
    Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    features.getValue(page.title).forEach { group ->
        Section(group.title) {
            group.items.forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
