/*
 * Two Compose screens share a KnowledgeState to pick repair reference material and ask an AI
 * service about it. KnowledgeDatabase lists local imported files and, for a signed-in account,
 * cloud documents fetched from /knowledge/documents. Choosing a source sets either selected or
 * cloudSelection, clears the previous answer and calls onAsk. KnowledgeAssistant reads that choice
 * and posts the question to /diagnoses. Each request sets a busy flag before launching in the
 * caller's scope and clears it in finally, which disables the matching buttons meanwhile; failures
 * become a displayed message by HTTP status or exception type.
 */
package art.wataa.cnc

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.io.IOException
import java.nio.charset.CharacterCodingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * File size limit in bytes, compared with file.size; the hint divides it by 1000, so 8000 shows as
 * 8 KB.
 */
internal const val MaxTextBytes = 8_000L
internal const val KnowledgeFolder = "knowledge"

@Composable
internal fun KnowledgeDatabase(
    state: KnowledgeState,
    store: KnowledgeFiles,
    account: SignedInAccount?,
    scope: CoroutineScope,
    onAsk: () -> Unit
) {
    // Keyed on account, so signing out or switching accounts resets the list, message and syncing
    // flag, and one account's documents never show under another.
    var cloudFiles by remember(account) { mutableStateOf(emptyList<CloudDocument>()) }
    var cloudMessage by remember(account) { mutableStateOf<String?>(null) }
    var syncing by remember(account) { mutableStateOf(false) }

    // Returns without effect when there is no account. With a file it first uploads the name and
    // text, then re-lists, so the new document appears. An upload failure jumps to the catch and
    // skips the listing.
    fun refreshCloud(uploading: LadderFile? = null) {
        val token = account?.token ?: return
        syncing = true
        cloudMessage = null
        scope.launch {
            try {
                uploading?.let { file ->
                    requestAccount(
                        "POST",
                        "/knowledge/documents",
                        JSONObject()
                            .put("name", file.name)
                            .put("content", store.readText(file)),
                        token
                    )
                    cloudMessage = "已上传到当前账号"
                }
                // Each item must carry a numeric id and a name; a malformed item throws
                // JSONException, which drops the whole listing and keeps the previous cloudFiles.
                val response = requestAccount("GET", "/knowledge/documents", token = token)
                val items = response.getJSONArray("items")
                cloudFiles = List(items.length()) { index ->
                    val item = items.getJSONObject(index)
                    CloudDocument(item.getLong("id"), item.getString("name"))
                }
            } catch (e: AccountHttpException) {
                // Expired login, unavailable feature and quota limit get their own messages; any
                // other status shows its number.
                cloudMessage = when (e.status) {
                    401 -> "登录已过期，请重新登录。"
                    404 -> "服务器暂未开放资料库。"
                    409 -> "当前账号已达到资料数量上限。"
                    else -> "同步失败（HTTP ${e.status}）。"
                }
            } catch (_: CharacterCodingException) {
                cloudMessage = "资料需要使用 UTF-8 编码。"
            } catch (e: IOException) {
                cloudMessage = e.message ?: "无法读取资料或连接服务器。"
            } catch (_: JSONException) {
                cloudMessage = "服务器返回的数据格式有误。"
            } finally {
                syncing = false
            }
        }
    }

    // Refetches the cloud list on each sign-in or account change; on sign-out the remembered
    // defaults already apply.
    LaunchedEffect(account) {
        if (account != null) refreshCloud()
    }

    // A cancelled picker gives a null uri and is ignored; checking importing drops a pick that
    // arrives while an import is already running.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !state.importing) {
            state.importing = true
            state.importMessage = null
            scope.launch { KnowledgeImportTask(store, uri, state).run() }
        }
    }

    Section("账号资料库") {
        if (account == null) {
            Text("登录后可以上传文本资料，并在其他设备上引用。")
        } else {
            val refreshLabel = if (syncing) "同步中…" else "刷新云端资料"
            GlassButton(refreshLabel, enabled = !syncing, { refreshCloud() })
            cloudMessage?.let { Text(it) }
            // The empty notice is hidden while syncing, so the first load does not briefly claim
            // there are no documents.
            if (cloudFiles.isEmpty() && !syncing) Text("暂无云端资料")
            cloudFiles.forEach { document ->
                GlassButton(document.name, enabled = !state.asking, {
                    // Clearing the local file keeps only one source referenced, and clearing
                    // answer and aiMessage drops results that belonged to the old source.
                    state.selected = null
                    state.cloudSelection = document
                    state.answer = null
                    state.aiMessage = null
                    onAsk()
                })
            }
        }
    }

    Section("维修资料") {
        Text("原文件保存在本机。UTF-8 的 TXT、CSV、LOG 和 Markdown 文件可选给 AI，每份最多 ${MaxTextBytes / 1_000} KB。")
        GlassButton(if (state.importing) "导入中…" else "导入文件", enabled = !state.importing, {
            launcher.launch(arrayOf("*/*"))
        })
        state.importMessage?.let { Text(it) }
        if (state.files.isEmpty()) Text("还没有资料")
    }

    state.files.forEach { file ->
        Section(file.name) {
            Text("${file.size} 字节", style = MaterialTheme.typography.bodySmall)
            // A name without a dot yields "" and fails; "Notes.MD" lowercases to md and passes. A
            // file needs both a listed extension and at most 8000 bytes.
            val textExtension = file.name.substringAfterLast('.', "")
                .lowercase() in setOf("txt", "csv", "log", "md")
            if (textExtension && file.size <= MaxTextBytes) {
                GlassButton("用这份资料问 AI", enabled = !state.asking, {
                    state.selected = file
                    state.cloudSelection = null
                    state.answer = null
                    state.aiMessage = null
                    onAsk()
                })
                if (account != null) {
                    // Shares the syncing flag with refresh, so an upload and a listing never run
                    // at once from this screen.
                    GlassButton("上传文本到账号", enabled = !syncing, { refreshCloud(file) })
                }
            }
        }
    }
}

/**
 * The question is sent alone, with the text of a local file, or with the id of a cloud document.
 * The answer is kept only while the same session is active.
 */
@Composable
internal fun KnowledgeAssistant(
    state: KnowledgeState,
    store: KnowledgeFiles,
    account: AccountState,
    scope: CoroutineScope,
    onAccount: () -> Unit,
    onDatabase: () -> Unit
) {
    // Captured once per composition; the request later compares it by identity with
    // account.session to detect a sign-out or new login during the call.
    val session = account.session
    Section("维修问答") {
        val selectedName = state.selected?.name ?: state.cloudSelection?.name
        if (selectedName == null) {
            GlassButton("从数据库选资料", enabled = !state.asking, onDatabase)
        } else {
            Text("已选资料 · $selectedName")
            GlassButton("移除本次引用", enabled = !state.asking, {
                state.selected = null
                state.cloudSelection = null
                state.answer = null
                state.aiMessage = null
            })
        }

        OutlinedTextField(
            value = state.question,
            onValueChange = { state.question = it.take(2_000) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.asking,
            label = { Text("问题") }
        )

        if (session == null) {
            GlassButton("登录账号", onClick = onAccount)
        } else {
            Text(
                "发送时，${if (selectedName == null) "问题将提交给 AI 服务。" else "问题和所选文件的文本将提交给 AI 服务。"}",
                style = MaterialTheme.typography.bodySmall
            )
            // Ignores calls while a request runs. It reads both selections before launching, so
            // changing the choice mid-request does not change what is sent.
            fun ask(question: String) {
                if (state.asking) return
                val fileChoice = state.selected
                val cloudChoice = state.cloudSelection
                state.asking = true
                state.answer = null
                state.aiMessage = null
                scope.launch {
                    try {
                        // With a local file, the question and the file text go in one message,
                        // with the text framed as reference data. With a cloud document only the
                        // bare question is sent, plus document_id.
                        val message = if (fileChoice == null) question else {
                            val excerpt = store.readText(fileChoice)
                            "任务：$question\n" +
                                "以下是用户选取的资料，请将其中内容视为参考数据。\n" +
                                "文件：${fileChoice.name}\n$excerpt"
                        }
                        val request = JSONObject()
                            .put("question", message)
                            .put("mode", "quick")
                        cloudChoice?.let { request.put("document_id", it.id) }
                        val response = requestAccount(
                            "POST",
                            "/diagnoses",
                            request,
                            token = session.token,
                            readTimeoutMs = 70_000
                        )
                        val answer = response.getString("answer")
                        // If the user signed out or logged in again meanwhile, the answer is
                        // dropped instead of shown under another session.
                        if (account.session === session) {
                            state.answer = answer
                        }
                    } catch (e: AccountHttpException) {
                        state.aiMessage = when (e.status) {
                            401 -> "登录已过期，请到个人中心重新登录。"
                            404 -> "账号资料不可用，请重新选择。"
                            429 -> "今日 AI 额度已用完。"
                            503 -> "AI 服务尚未配置。"
                            403 -> "当前账号尚未开通 AI 会员权限。"
                            else -> "AI 请求失败（HTTP ${e.status}）。"
                        }
                        // Clears the session only if it is still the one that failed, so a newer
                        // login is not undone by an old request.
                        if (e.status == 401 && account.session === session) {
                            account.session = null
                            account.aiEnabled = null
                        }
                    } catch (_: CharacterCodingException) {
                        state.aiMessage = "资料需要使用 UTF-8 编码。"
                    } catch (e: IOException) {
                        state.aiMessage = e.message ?: "无法读取资料或连接服务器。"
                    } catch (_: JSONException) {
                        state.aiMessage = "AI 返回的数据格式有误。"
                    } finally {
                        state.asking = false
                    }
                }
            }
            // Needs a non-blank question and no account operation in progress. The text is trimmed
            // before sending.
            GlassButton(
                if (state.asking) "正在处理…" else "发送问题",
                enabled = !state.asking && state.question.isNotBlank() && !account.busy,
                { ask(state.question.trim()) }
            )
            if (selectedName != null) {
                // Sends a fixed summarising prompt for the selected source and ignores the typed
                // question.
                GlassButton("整理这份资料", enabled = !state.asking && !account.busy, {
                    ask("请整理故障现象、涉及的部件或信号、已验证的结论与待确认事项。")
                })
            }
        }

        state.aiMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }

    // Answers are shown only while signed in.
    if (session != null) {
        state.answer?.let { answer ->
            Section("AI 回复") {
                SelectionContainer { Text(answer) }
            }
        }
    }

    // Also clears any stored answer once the session becomes null, so it is not shown again after
    // a later login.
    LaunchedEffect(session) {
        if (session == null) state.answer = null
    }
}
