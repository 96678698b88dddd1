/*
 * Tracks only the most recent original ladder import in private preferences. importOriginal stores
 * the file through importLocalFile, then records its name, hash and size. current rebuilds that
 * record from preferences, but only while the file named by the hash still exists under
 * filesDir/ladder.
 *
 * importLocalFile streams the content behind a Uri on the IO dispatcher into app storage, counting
 * and hashing the bytes as they are copied. The stored file is named after its SHA-256, so
 * identical content always maps to one file. The display name comes from the provider, cut to 255
 * characters, and fallbackName is used when the provider gives none.
 */
package art.wataa.cnc

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LadderFiles(private val context: Context) {
    private val preferences = context.getSharedPreferences("ladder", Context.MODE_PRIVATE)

    fun current(): LadderFile? {
        val hash = preferences.getString("sha256", null) ?: return null
        val file = File(context.filesDir, "ladder/$hash.raw")
        // The preferences can outlive the stored copy, so a missing file counts as no import.
        if (!file.isFile) return null
        return LadderFile(
            name = preferences.getString("name", "原始梯形图") ?: "",
            size = preferences.getLong("size", 0L),
            sha256 = hash,
        )
    }

    suspend fun importOriginal(uri: Uri): LadderFile {
        val imported = importLocalFile(context, uri, "ladder", "原始梯形图")
        preferences
            .edit()
            .putString("name", imported.name)
            .putString("sha256", imported.sha256)
            .putLong("size", imported.size)
            .apply()
        return imported
    }
}

internal suspend fun importLocalFile(
    context: Context,
    uri: Uri,
    folder: String,
    fallbackName: String,
): LadderFile = withContext(Dispatchers.IO) {
    val name = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.take(255) else null
    } ?: fallbackName
    val directory = File(context.filesDir, folder).apply { mkdirs() }
    val temporary = File.createTempFile("import-", ".tmp", directory)
    var size = 0L
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(temporary).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    size += count
                    // The limit is checked before the chunk is written, so no bytes beyond 64 MiB
                    // reach the temporary file.
                    if (size > 64L * 1024 * 1024) {
                        throw IOException("文件超过 64 MB，请先保留在电脑端处理")
                    }
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                }
            }
        } ?: throw IOException("无法读取所选文件")

        if (size == 0L) throw IOException("所选文件为空")
        // Masking with 0xff keeps negative bytes as two digits, so byte -1 becomes "ff".
        val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val target = File(directory, "$hash.raw")
        // When identical content is already stored, the rename is skipped and the existing file is
        // reused.
        if (!target.exists() && !temporary.renameTo(target)) {
            throw IOException("无法保存原始文件")
        }
        LadderFile(name, size, hash)
    } finally {
        // This removes the temporary file after a failure or a skipped rename; after a successful
        // rename the file is gone already.
        temporary.delete()
    }
}
