/*
 * Drives MainActivity's account panel under Robolectric against an AccountServer on loopback port
 * 443, and waits for the message each server answer should produce. AccountServerTest holds the
 * one running server. Every serve call replaces it with a new instance whose users and sessions
 * start empty, which the expiry test uses to make a known token unknown. Each launch is a separate
 * app start, so only what the app stores itself carries over between launches.
 */
package art.wataa.cnc

import accounts.AccountServer
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The account panel's texts are written as in AccountSection.kt.
const val Username = "\u7528\u6237\u540d"
const val Password = "\u5bc6\u7801"
const val SignIn = "\u767b\u5f55"
const val Register = "\u6ce8\u518c\u8d26\u53f7"
const val SignOut = "\u9000\u51fa\u767b\u5f55"
/**
 * register awaits NotPaid by default because the base server's isPaid is false for every account.
 */
const val NotPaid = "AI \u4f1a\u5458\u6743\u9650\u672a\u5f00\u901a"
const val Paid = "AI \u4f1a\u5458\u6743\u9650\u5df2\u5f00\u901a"
const val SignedOut = "\u5df2\u9000\u51fa\u767b\u5f55\u3002"
const val Expired = "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"

/** The account server's stand-in, answering one route as the test asks and the rest as usual. */
class AnsweringServer(private val route: String? = null, private val answer: AccountServer.Reply? = null) : AccountServer() {
    /**
     * The default null route never equals the built string, so all requests fall through to the
     * usual handling. A route that does match needs a non-null answer. Paths arrive here without
     * the BASE prefix, which exchange strips.
     */
    override fun reply(method: String, path: String, token: String?, body: String): Reply =
        if ("$method $path" == route) answer!! else super.reply(method, path, token, body)
}

/** Runs the account server's stand-in for a test, and the app's steps on the account panel. */
abstract class AccountServerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var running: AccountServer? = null

    /**
     * Stops the current server first, since each instance binds the same port 443. The keystore
     * path comes from the accounts.keystore system property.
     */
    fun serve(server: AccountServer = AnsweringServer()) = server.also {
        stopServing()
        it.start(System.getProperty("accounts.keystore"))
        running = it
    }

    /**
     * A test body also calls this to leave nothing listening.
     */
    @After
    fun stopServing() {
        running?.stop()
        running = null
    }

    fun launch(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use(block)

    fun tab(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

    fun click(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performScrollTo().performClick()

    /**
     * Replaces the whole field content, so typing again overwrites rather than appends.
     */
    fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * Polls until some node shows the text, and fails after 10 s.
     */
    fun awaitText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Registers the account on 我的 and waits until it is signed in with its membership known. */
    fun register(name: String, membership: String = NotPaid) {
        tab("我的")
        // The same Register text is clicked before and after the fields are filled. The
        // 13-character password fits the server's 10–128 length rule.
        click(Register)
        type(Username, name)
        type(Password, "correct horse")
        click(Register)
        awaitText(membership)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class AccountTest : AccountServerTest() {
    @Test
    fun registerSignsInWithoutMembershipThenSignOutAndSignInAgainWithTheRememberedName() {
        serve()
        launch {
            // The server trims and lower-cases names, hence the lower-case check below.
            register(" Alice ")
            compose.onNodeWithText("alice").assertExists()
            click("\u5237\u65b0\u4f1a\u5458\u72b6\u6001")
            awaitText(NotPaid)
            click(SignOut)
            awaitText(SignedOut)
            // onNode requires exactly one toggleable node on screen at this point.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            type(Password, "correct horse")
            click("\u663e\u793a")
            compose.onNodeWithText("correct horse").assertExists()
            click(SignIn)
            awaitText(NotPaid)
        }
        launch {
            tab("我的")
            compose.onNodeWithText("alice").assertExists()
            compose.onNodeWithText("构建时间：${BuildConfig.BUILD_TIME}").performScrollTo()
        }
    }

    @Test
    fun clientCheckAndServerAnswersBecomeMessages() {
        serve()
        launch {
            tab("我的")
            // Two characters fall short of the three that the server's username pattern needs.
            type(Username, "ab")
            type(Password, "correct horse")
            click(SignIn)
            awaitText("\u8bf7\u68c0\u67e5\u7528\u6237\u540d\u683c\u5f0f\u53ca\u5bc6\u7801\u957f\u5ea6\uff0810\u2013128 \u4f4d\uff09\u3002")
            type(Username, "nobody")
            click(SignIn)
            awaitText("\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef\u3002")
        }
        launch {
            register("bob")
            click(SignOut)
            awaitText(SignIn)
        }
        // Once lower-cased, this equals the name registered in the previous launch on the same
        // server, so the server answers 409.
        launch {
            tab("我的")
            click(Register)
            type(Username, "Bob")
            type(Password, "another password")
            click(Register)
            awaitText("\u7528\u6237\u540d\u5df2\u6ce8\u518c\u3002")
        }
        // 201 with a non-JSON body covers a success reply that the app cannot parse.
        val answers = mapOf(
            AccountServer.Reply(422, null) to "\u8bf7\u68c0\u67e5\u7528\u6237\u540d\u548c\u5bc6\u7801\u683c\u5f0f\u3002",
            AccountServer.Reply(429, null) to "\u64cd\u4f5c\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
            AccountServer.Reply(302, null) to "\u670d\u52a1\u5668\u8bf7\u6c42\u5931\u8d25\uff08HTTP 302\uff09\u3002",
            AccountServer.Reply(201, "<html>") to "\u8d26\u53f7\u670d\u52a1\u5668\u8fd4\u56de\u7684\u6570\u636e\u683c\u5f0f\u6709\u8bef\u3002",
        )
        // Each serve starts a fresh server whose registration route returns the forced reply.
        answers.forEach { (answer, message) ->
            serve(AnsweringServer("POST /auth/register", answer))
            launch {
                tab("我的")
                click(Register)
                type(Username, "carol")
                type(Password, "correct horse")
                click(Register)
                awaitText(message)
            }
        }
        stopServing()
        launch {
            tab("我的")
            type(Username, "carol")
            type(Password, "correct horse")
            click(SignIn)
            awaitText("\u65e0\u6cd5\u8fde\u63a5\u8d26\u53f7\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u4e92\u8054\u7f51\u8fde\u63a5\u3002")
        }
    }

    @Test
    fun aSessionTheServerNoLongerKnowsEnds() {
        // An entitlements check that answers 401 right after sign-in ends the new session.
        serve(AnsweringServer("GET /me/entitlements", AccountServer.Reply(401, null)))
        launch {
            tab("我的")
            click(Register)
            type(Username, "dave")
            type(Password, "correct horse")
            click(Register)
            // The steps are written out instead of calling register, which would await the
            // membership line rather than Expired.
            awaitText(Expired)
            compose.onNodeWithText(SignIn).assertExists()
        }
        // A new server knows no session: signing out is answered 401 and ends the session.
        serve()
        launch {
            register("erin")
            // The new server holds no sessions, so the app's token is unknown to it and sign-out
            // gets 401.
            serve()
            click(SignOut)
            awaitText(Expired)
            compose.onNodeWithText(SignIn).assertExists()
        }
    }
}
