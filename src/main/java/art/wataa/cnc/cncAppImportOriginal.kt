/*
 * Imports a ladder file from a content URI through LadderFiles, reporting progress and outcome
 * through the state holders passed to cncAppLambda helpers.
 */
package art.wataa.cnc

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException

private suspend fun cncAppImportOriginal(
    ladderFiles: LadderFiles,
    uri: Uri,
    importing: MutableState<Boolean>,
    ladder: MutableState<LadderFile?>,
    importMessage: MutableState<String?>,
) {
    cncAppLambda7(importing, true)
    try {
        val file = ladderFiles.importOriginal(uri)
        cncAppLambda4(ladder, file)
        // Only reached when importOriginal returns without throwing, after the ladder state has
        // received the file.
        cncAppLambda10(importMessage, "已保存到本机，尚未解析，未上传云端")
    } catch (error: IOException) {
        // Uses a fixed fallback text when the IOException carries no message.
        cncAppLambda10(importMessage, error.message ?: "文件导入失败")
    } catch (_: SecurityException) {
        cncAppLambda10(importMessage, "无法访问所选文件，请重新选择")
    } finally {
        // Runs after success, after either caught exception and before any other exception
        // propagates, so importing is always handed false.
        cncAppLambda7(importing, false)
    }
}
