/*
 * Exercises knowledge material end to end: import through the document picker, listing, choosing
 * material for the assistant, upload to the account, and questions answered by the server's
 * diagnose. The UI tests use AccountServerTest servers, with PaidServer where answers need
 * membership. The last two tests call KnowledgeFiles and KnowledgeImportTask directly. Files
 * imported in one launch stay stored for later launches in the same test.
 */
package art.wataa.cnc

import accounts.AccountServer
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.nio.charset.CharacterCodingException

/** The stand-in with every account paid, as only a test may make it. */
class PaidServer : AccountServer() {
    /**
     * With isPaid true, entitlements report ai.enabled, and POST /diagnoses answers 200 instead of
     * 403.
     */
    override fun isPaid(username: String) = true
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class KnowledgeTest : AccountServerTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Only the first line contains X0, which the diagnose assertions rely on.
     */
    private val alarms = "X0.0 急停 未复位\nY1.0 主轴 正转\n"

    /**
     * Waits for the saved message, so the next import starts only after this one has finished.
     */
    private fun ActivityScenario<MainActivity>.importDocument(name: String, text: String) {
        click("导入文件")
        pick(TestDocuments.write(context, name, text.toByteArray()))
        awaitText("资料已保存到本机")
    }

    private fun openDatabase() {
        Espresso.pressBack()
        click("数据库")
    }

    private fun ask(question: String) {
        compose.onNodeWithText("问题").performScrollTo().performTextReplacement(question)
        click("发送问题")
    }

    @Test
    fun importedMaterialIsListedByNameOffersAskingAndUploadsToTheAccount() {
        serve()
        launch {
            click("数据库")
            it.importDocument("b-spindle.log", "S1 9001 报警\n")
            it.importDocument("A-manual.md", alarms)
            it.importDocument("wiring.pdf", "%PDF-1.4")
            val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
            // The list is ordered by name, not by the import order b, A, wiring.
            assertTrue(top("A-manual.md") < top("b-spindle.log") && top("b-spindle.log") < top("wiring.pdf"))
            // Only the text files are offered to the assistant.
            assertEquals(2, compose.onAllNodesWithText("用这份资料问 AI").fetchSemanticsNodes().size)
            compose.onAllNodesWithText("用这份资料问 AI")[0].performScrollTo().performClick()
            awaitText("已选资料 · A-manual.md")

            tab("我的")
            register("frank")
            openDatabase()
            awaitText("暂无云端资料")
            // Index 1 is the upload button for b-spindle.log, the name awaited below.
            compose.onAllNodesWithText("上传文本到账号")[1].performScrollTo().performClick()
            awaitText("已上传到当前账号")
            // Narrows the match to clickable nodes with this name. The wait covers the time the
            // account listing takes to show the upload.
            val cloudDocument = hasText("b-spindle.log") and hasClickAction()
            compose.waitUntil(10_000) { compose.onAllNodes(cloudDocument).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(cloudDocument).performScrollTo().performClick()
            awaitText("已选资料 · b-spindle.log")
        }
    }

    @Test
    fun assistantAsksAboutTheChosenMaterialAndShowsTheReplyOrWhyNot() {
        serve()
        launch {
            tab("AI 维修助手")
            click("从数据库选资料")
            it.importDocument("alarms.txt", alarms)
            click("用这份资料问 AI")
            // The material is removed and chosen again, and it must still be shown after the
            // sign-in below.
            click("移除本次引用")
            click("从数据库选资料")
            click("用这份资料问 AI")
            click("登录账号")
            register("gina")
            Espresso.pressBack()
            tab("AI 维修助手")
            awaitText("已选资料 · alarms.txt")
            ask("X0.0 为什么不亮")
            // The base server answers 403 to POST /diagnoses for an unpaid account.
            awaitText("当前账号尚未开通 AI 会员权限。")
        }
        // A new PaidServer has no accounts, so a new name is registered. alarms.txt from the
        // previous launch is still stored locally.
        serve(PaidServer())
        launch {
            register("hana", Paid)
            Espresso.pressBack()
            tab("AI 维修助手")
            click("从数据库选资料")
            click("用这份资料问 AI")
            ask("X0.0 为什么不亮")
            awaitText("AI 回复")
            // With the question as the first line, diagnose splits it at whitespace and
            // punctuation, including the dot, which gives X0, 0 and the Chinese phrase. Only words
            // of two or more characters count, so only the X0.0 alarm line matches.
            awaitText("相关：X0.0 急停 未复位", substring = true)
            assertEquals(0, compose.onAllNodesWithText("相关：Y1.0 主轴 正转", substring = true).fetchSemanticsNodes().size)
            click("整理这份资料")
            // diagnose starts its answer with 问题： followed by the first line, which here is the
            // organising task the app sends.
            awaitText("问题：任务：请整理故障现象、涉及的部件或信号、已验证的结论与待确认事项。", substring = true)
            // The answer belongs to the session: it is gone after signing out and in again.
            tab("我的")
            click(SignOut)
            awaitText(SignedOut)
            type(Username, "hana")
            type(Password, "correct horse")
            click(SignIn)
            awaitText(Paid)
            Espresso.pressBack()
            tab("AI 维修助手")
            assertEquals(0, compose.onAllNodesWithText("AI 回复").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun anExpiredSessionEndsTheQuestion() {
        // Only diagnoses answer 401, so registration and the membership check succeed normally.
        serve(AnsweringServer("POST /diagnoses", AccountServer.Reply(401, null)))
        launch {
            register("ivan")
            Espresso.pressBack()
            tab("AI 维修助手")
            ask("主轴 不转")
            awaitText("登录已过期，请到个人中心重新登录。")
            compose.onNodeWithText("登录账号").assertExists()
        }
    }

    @Test
    fun readTextTakesOnlySmallUtf8Text() = runBlocking {
        val files = KnowledgeFiles(context)
        suspend fun stored(name: String, bytes: ByteArray): LadderFile {
            files.importDocument(TestDocuments.write(context, name, bytes))
            return files.list().single { it.name == name }
        }
        assertEquals(alarms, files.readText(stored("ok.txt", alarms.toByteArray())))
        // 8,001 bytes exceed the limit that the message names.
        val tooLarge = assertThrows(IOException::class.java) { runBlocking { files.readText(stored("big.txt", ByteArray(8_001) { 'a'.code.toByte() })) } }
        assertEquals("请把文本拆分为不超过 8 KB 的片段", tooLarge.message)
        // Both a NUL character and whitespace-only text are refused as unreadable.
        listOf("nul.txt" to "a\u0000b", "blank.txt" to " \n\t").forEach { (name, text) ->
            val unreadable = assertThrows(IOException::class.java) { runBlocking { files.readText(stored(name, text.toByteArray())) } }
            assertEquals("文件没有可读取的文本", unreadable.message)
        }
        // ISO-8859-1 writes Ä as the single byte 0xC4, which is not valid UTF-8 on its own.
        assertThrows(CharacterCodingException::class.java) { runBlocking { files.readText(stored("latin1.txt", "Ä".toByteArray(Charsets.ISO_8859_1))) } }
        // Makes the runBlocking block, and so the test method, return Unit, as JUnit needs a void
        // method.
        Unit
    }

    @Test
    fun listIsSortedIgnoringCaseWithoutMissingFilesAndImportsReportTheirOutcome() = runBlocking {
        val files = KnowledgeFiles(context)
        val state = KnowledgeState(emptyList())
        listOf("b.txt" to "2", "A.txt" to "1", "c.txt" to "3").forEach { (name, text) ->
            state.importing = true
            // importing was set true first, as the UI would set it, and run must reset it.
            KnowledgeImportTask(files, TestDocuments.write(context, name, text.toByteArray()), state).run()
            assertEquals("资料已保存到本机", state.importMessage)
            assertFalse(state.importing)
        }
        assertEquals(listOf("A.txt", "b.txt", "c.txt"), state.files.map { it.name })
        // Deleting the stored copy of c.txt, the last entry, must drop it from a new listing.
        File(context.filesDir, "knowledge/${state.files.last().sha256}.raw").delete()
        assertEquals(listOf("A.txt", "b.txt"), files.list().map { it.name })

        state.importing = true
        KnowledgeImportTask(files, TestDocuments.write(context, "empty.txt", ByteArray(0)), state).run()
        assertEquals("所选文件为空", state.importMessage)
        assertFalse(state.importing)
        assertEquals(listOf("A.txt", "b.txt"), files.list().map { it.name })
    }
}
