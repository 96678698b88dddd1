/*
 * Tests ladder import both through the ladder page with the document picker and directly through
 * importLocalFile and LadderFiles. A file is stored once, named by its SHA-256 hex, in the ladder
 * folder of filesDir. The shown entry carries the picked name, size and hash. An empty file is
 * refused and leaves no stored file behind.
 */
package art.wataa.cnc

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class LadderTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * 17 bytes: 8 for the first line and 9 for the second, newlines included.
     */
    private val program = "LD X0.0\nOUT Y1.0\n".toByteArray()
    /**
     * Lower-case hex with two digits per byte, 64 characters in all. %02x on a negative Byte
     * prints its unsigned value.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(program).joinToString("") { "%02x".format(it) }

    private fun shows(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performScrollTo()

    private fun ActivityScenario<MainActivity>.import(uri: Uri, outcome: String) {
        compose.onNodeWithText("梯形图", useUnmergedTree = true).performClick()
        compose.onNodeWithText("导入本地文件").performScrollTo().performClick()
        pick(uri)
        // Waits for whichever outcome text is given, either success or refusal.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(outcome).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun importedFileIsStoredByHashShownAndKeptAcrossStarts() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.import(TestDocuments.write(context, "line-3.lad", program), "已保存到本机，尚未解析，未上传云端")
            shows("line-3.lad")
            // With this program the text reads "17 字节 · SHA-256".
            shows("${program.size} 字节 · SHA-256")
            shows(sha256)
        }
        assertEquals(program.toList(), File(context.filesDir, "ladder/$sha256.raw").readBytes().toList())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("梯形图", useUnmergedTree = true).performClick()
            shows("line-3.lad")
            shows(sha256)
        }
    }

    @Test
    fun emptyFileIsRefused() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.import(TestDocuments.write(context, "empty.lad", ByteArray(0)), "所选文件为空")
            // When importOriginal throws, importLadderFile shows the IOException's message and
            // never calls the ladder setter, so the empty state stays.
            shows("尚未导入梯形图。")
        }
    }

    @Test
    fun sameContentIsStoredOnceAndAMissingCopyCountsAsNoImport() = runBlocking {
        val first = importLocalFile(context, TestDocuments.write(context, "a.lad", program), "ladder", "原始梯形图")
        val second = importLocalFile(context, TestDocuments.write(context, "b.lad", program), "ladder", "原始梯形图")
        assertEquals(LadderFile("a.lad", program.size.toLong(), sha256), first)
        // Each result keeps its own picked name while sharing the size and hash.
        assertEquals(LadderFile("b.lad", program.size.toLong(), sha256), second)
        // Only the stored copy remains: the temporary files are gone.
        assertEquals(listOf("$sha256.raw"), File(context.filesDir, "ladder").list()!!.toList())
        assertThrows(IOException::class.java) {
            runBlocking { importLocalFile(context, TestDocuments.write(context, "c.lad", ByteArray(0)), "ladder", "原始梯形图") }
        }
        // The failed import leaves the folder as it was.
        assertEquals(listOf("$sha256.raw"), File(context.filesDir, "ladder").list()!!.toList())

        val ladderFiles = LadderFiles(context)
        // importOriginal returns the same LadderFile that importLocalFile gave for this name and
        // content.
        assertEquals(second, ladderFiles.importOriginal(TestDocuments.write(context, "b.lad", program)))
        assertEquals(second, ladderFiles.current())
        File(context.filesDir, "ladder/$sha256.raw").delete()
        // With its stored copy gone, current counts as no import and answers null.
        assertNull(ladderFiles.current())
    }
}
