/*
 * Imports a ladder file from a content URI through LadderFiles, reporting progress and outcome
 * through the state setters that CncApp passes in.
 */
package art.wataa.cnc

import android.net.Uri
import java.io.IOException

internal suspend fun importLadderFile(
    ladderFiles: LadderFiles,
    uri: Uri,
    ladder: (LadderFile?) -> Unit,
    importing: (Boolean) -> Unit,
    importMessage: (String?) -> Unit,
) {
    importing(true)
    try {
        ladder(ladderFiles.importOriginal(uri))
        // Only reached when importOriginal returns without throwing, after the ladder state has
        // received the file.
        importMessage("已保存到本机，尚未解析，未上传云端")
    } catch (error: IOException) {
        // Uses a fixed fallback text when the IOException carries no message.
        importMessage(error.message ?: "文件导入失败")
    } catch (_: SecurityException) {
        importMessage("无法访问所选文件，请重新选择")
    } finally {
        // Runs after success, after either caught exception and before any other exception
        // propagates, so importing is always handed false.
        importing(false)
    }
}
