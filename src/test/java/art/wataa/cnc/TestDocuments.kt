package art.wataa.cnc

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The document picker's side in tests: a provider that serves the files a test writes, under their names. */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder(context!!), uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "art.wataa.cnc.test.documents"

        private fun folder(context: Context) = File(context.cacheDir, "documents").apply { mkdirs() }

        /** Writes a document and returns the content Uri a picker would hand back for it. */
        fun write(context: Context, name: String, bytes: ByteArray): Uri {
            Robolectric.setupContentProvider(TestDocuments::class.java, AUTHORITY)
            File(folder(context), name).writeBytes(bytes)
            return Uri.parse("content://$AUTHORITY/$name")
        }
    }
}

/** Answers the document picker that the activity has just opened with the given document. */
fun ActivityScenario<MainActivity>.pick(uri: Uri) = onActivity { activity ->
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}
