/*
 * Tracks only the most recent original ladder import in private preferences. importOriginal stores
 * the file through importLocalFile, then records its name, hash and size. current rebuilds that
 * record from preferences, but only while the file named by the hash still exists under
 * filesDir/ladder.
 */
package art.wataa.cnc

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import java.io.File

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
