/*
 * Keeps imported documents in a SharedPreferences index that maps each hash to a display name. The
 * stored bytes are located at knowledge/<hash>.raw under filesDir. Importing adds an index entry,
 * listing joins the index with existing files, and reading decodes the stored bytes as strict
 * UTF-8.
 */
package art.wataa.cnc

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KnowledgeFiles(private val context: Context) {
    private val index: SharedPreferences = context.getSharedPreferences("knowledge", Context.MODE_PRIVATE)

    /**
     * Entries with non-string names or missing files are dropped, and the rest are sorted
     * case-insensitively.
     */
    fun list(): List<LadderFile> = index.all.mapNotNull { (hash, name) ->
        val file = original(hash); val title = name as? String
        if (title == null || !file.isFile) null else LadderFile(title, file.length(), hash)
    }.sortedBy { it.name.lowercase() }

    suspend fun importDocument(uri: Uri) = importLocalFile(context, uri, KnowledgeFolder, "未命名资料").let {
        withContext(Dispatchers.IO) {
            // commit is synchronous, and a false result becomes an exception.
            if (!index.edit().putString(it.sha256, it.name).commit()) throw IOException("无法保存资料索引")
        }
    }

    suspend fun readText(file: LadderFile): String = withContext(Dispatchers.IO) {
        // The size check runs before any bytes are read.
        if (file.size > MaxTextBytes) throw IOException("请把文本拆分为不超过 8 KB 的片段")
        // A fresh decoder reports malformed input by throwing instead of substituting characters.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(original(file.sha256).readBytes())).toString()
        // NUL characters mark the content as binary.
        if (text.isBlank() || text.any { it == '\u0000' }) throw IOException("文件没有可读取的文本")
        text
    }

    private fun original(hash: String) = File(context.filesDir, "$KnowledgeFolder/$hash.raw")
}
