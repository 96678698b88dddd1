/*
 * Imports one document through KnowledgeFiles, refreshes the shared file list and writes the
 * result message into KnowledgeState.
 */
package art.wataa.cnc

import android.net.Uri

import java.io.IOException

internal class KnowledgeImportTask(
    private val store: KnowledgeFiles,
    private val uri: Uri,
    private val state: KnowledgeState,
) {
    suspend fun run() {
        try {
            store.importDocument(uri)
            state.files = store.list()
            state.importMessage = "资料已保存到本机"
        } catch (error: IOException) {
            state.importMessage = error.message
        } catch (error: SecurityException) {
            state.importMessage = "无法读取所选文件"
        } finally {
            // This runs on success, on failure and on any other exception, so the busy flag is
            // always cleared.
            state.importing = false
        }
    }
}
