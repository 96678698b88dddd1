/*
 * Renders the account panel and makes its HTTPS calls. Signed out, it collects a username and
 * password and either signs in, or registers and then signs in. Signed in, it shows the name and
 * the AI membership state, with refresh and sign-out actions. Every network action goes through
 * runRequest, which sets the shared busy flag on AccountState, launches the work on the caller's
 * scope, and turns HTTP, connection and JSON failures into a message on that state. requestAccount
 * sends one JSON request on the IO dispatcher, and loadEntitlements fills aiEnabled from it.
 */
package art.wataa.cnc

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Base for every request; requestAccount appends the path directly, so each path must start with a
 * slash.
 */
private const val AccountApi = "https://accounts.example/carbon14/v1"
/**
 * Used with matches, so the whole trimmed name must be 3 to 32 of these characters: "ab" fails and
 * "a.b" passes.
 */
private val UsernamePattern = Regex("[A-Za-z0-9_.-]{3,32}")

@Composable
fun AccountSection(
    account: AccountState,
    scope: CoroutineScope
) {
    val context = LocalContext.current
    // Keyed on the context, so the preferences handle is fetched again only if the composition's
    // context changes.
    val preferences = remember(context) {
        context.getSharedPreferences("account_login", Context.MODE_PRIVATE)
    }
    // getString returns a nullable value, so a missing or null entry falls back to an empty field.
    var username by rememberSaveable { mutableStateOf(preferences.getString("username", "") ?: "") }
    // The checkbox starts checked exactly when a name is already stored from an earlier sign-in.
    var rememberUsername by rememberSaveable { mutableStateOf(preferences.contains("username")) }
    // The password is held with remember rather than rememberSaveable, so it is not written into
    // saved instance state.
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var creating by rememberSaveable { mutableStateOf(false) }

    Section("\u8d26\u53f7\u4e0e AI \u4f1a\u5458") {
        val session = account.session
        if (session == null) {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !account.busy,
                label = { Text("\u7528\u6237\u540d") },
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !account.busy,
                label = { Text("\u5bc6\u7801") },
                visualTransformation = if (showPassword) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    TextButton(
                        onClick = { showPassword = !showPassword },
                        enabled = !account.busy
                    ) {
                        Text(if (showPassword) "\u9690\u85cf" else "\u663e\u793a")
                    }
                },
                singleLine = true
            )
            if (creating) {
                Text(
                    "\u7528\u6237\u540d 3\u201332 \u4f4d\uff0c\u53ef\u7528\u82f1\u6587\u5b57\u6bcd\u3001\u6570\u5b57\u53ca _ . -\uff0c\u5bc6\u7801\u81f3\u5c11 10 \u4f4d\u3002",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = rememberUsername,
                    onCheckedChange = {
                        rememberUsername = it
                        if (!it) preferences.edit().remove("username").apply()
                    },
                    enabled = !account.busy
                )
                Text("\u8bb0\u4f4f\u8d26\u53f7")
            }
            GlassButton(
                text = if (creating) "\u6ce8\u518c\u8d26\u53f7" else "\u767b\u5f55",
                enabled = !account.busy
            ) {
                val name = username.trim()
                // Checked on the client before any request; the password must be 10 to 128
                // characters, so a 9-character password only sets the message.
                if (!UsernamePattern.matches(name) || password.length !in 10..128) {
                    account.message =
                        "\u8bf7\u68c0\u67e5\u7528\u6237\u540d\u683c\u5f0f\u53ca\u5bc6\u7801\u957f\u5ea6\uff0810\u2013128 \u4f4d\uff09\u3002"
                } else {
                    val credentials = JSONObject()
                        .put("username", name)
                        .put("password", password)
                    // Captures the mode at click time, so the launched work follows the mode the
                    // user pressed even though creating is also changed inside it.
                    val registering = creating
                    account.runRequest(scope) {
                        if (registering) {
                            // A failure here, such as a 409, aborts the whole action before
                            // sign-in and is turned into a message by runRequest.
                            val created = requestAccount(
                                "POST",
                                "/auth/register",
                                credentials
                            )
                            // The field takes the name the server returns, which feeds both the
                            // sign-in below and the session name.
                            username = created.getString("username")
                            creating = false
                            // Sign in with the name the server registered
                            credentials.put("username", username)
                        }
                        val signedIn = requestAccount(
                            "POST",
                            "/auth/sessions",
                            credentials
                        )
                        // The session name is the field trimmed and lowercased, so " Alice "
                        // becomes "alice", and that form is what gets stored.
                        val newSession = SignedInAccount(
                            username.trim().lowercase(),
                            signedIn.getString("access_token")
                        )
                        if (rememberUsername) {
                            preferences.edit().putString("username", newSession.username).apply()
                        }
                        // The password and its visibility are cleared only after a successful
                        // sign-in, so a failed attempt keeps the typed password for a retry.
                        password = ""
                        showPassword = false
                        account.session = newSession
                        // Runs after the session is set, so a 401 from the entitlements call
                        // clears the session that was just created.
                        account.loadEntitlements(newSession)
                    }
                }
            }
            TextButton(
                onClick = {
                    creating = !creating
                    password = ""
                    showPassword = false
                    account.message = null
                },
                enabled = !account.busy
            ) {
                Text(
                    if (creating) {
                        "\u8fd4\u56de\u767b\u5f55"
                    } else {
                        "\u6ce8\u518c\u8d26\u53f7"
                    }
                )
            }
        } else {
            Text(session.username, style = MaterialTheme.typography.titleLarge)
            Text(
                when (account.aiEnabled) {
                    true -> "AI \u4f1a\u5458\u6743\u9650\u5df2\u5f00\u901a"
                    false -> "AI \u4f1a\u5458\u6743\u9650\u672a\u5f00\u901a"
                    null -> "AI \u4f1a\u5458\u6743\u9650\u5f85\u786e\u8ba4"
                }
            )
            HorizontalDivider()
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                TextButton(
                    onClick = {
                        account.aiEnabled = null
                        account.runRequest(scope, authenticated = true) { account.loadEntitlements(session) }
                    },
                    enabled = !account.busy
                ) {
                    Text("\u5237\u65b0\u4f1a\u5458\u72b6\u6001")
                }
                TextButton(
                    onClick = {
                        account.runRequest(scope, authenticated = true) {
                            // No body is sent, and a 204 reply comes back as an empty object.
                            requestAccount(
                                "DELETE",
                                "/auth/sessions/current",
                                token = session.token
                            )
                            // The session is cleared only after the server accepts the sign-out;
                            // on a 401 runRequest ends the session instead, and other failures
                            // leave the user signed in.
                            account.session = null
                            account.aiEnabled = null
                            account.message = signedOutText
                        }
                    },
                    enabled = !account.busy
                ) {
                    Text("\u9000\u51fa\u767b\u5f55")
                }
            }
        }
        // Shown in both the signed-in and signed-out layouts, under whichever form is active.
        if (account.busy) Text("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668\u2026")
        account.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

private const val signedOutText = "\u5df2\u9000\u51fa\u767b\u5f55\u3002"

/**
 * Sets aiEnabled from the nested ai.enabled boolean, and a missing key raises JSONException, which
 * runRequest reports.
 */
private suspend fun AccountState.loadEntitlements(session: SignedInAccount) {
    aiEnabled = try {
        requestAccount(
            "GET",
            "/me/entitlements",
            token = session.token
        ).getJSONObject("ai").getBoolean("enabled")
    } catch (error: AccountHttpException) {
        // A 401 is handled here rather than in runRequest because the sign-in path calls this
        // without authenticated, where a 401 would read as wrong credentials. Any other status is
        // rethrown for runRequest to map.
        if (error.status != 401) throw error
        this.session = null
        message = expiredText
        // Leaves the membership state unknown once the session has ended.
        null
    }
}

private fun AccountState.runRequest(
    scope: CoroutineScope,
    authenticated: Boolean = false,
    action: suspend () -> Unit
) {
    // busy disables every control until the finally block clears it, so only one action runs at a
    // time. The old message is cleared before the new attempt.
    busy = true
    message = null
    scope.launch {
        try {
            action()
        } catch (error: AccountHttpException) {
            // Only actions that carry a token treat 401 as an expired session, which drops the
            // session and the membership state.
            if (authenticated && error.status == 401) {
                session = null
                aiEnabled = null
                message = expiredText
            } else {
                // For example, registering a taken name gives 409 and a wrong password at sign-in
                // gives 401; any unlisted code, such as a 3xx or 500, is shown with its number.
                message = when (error.status) {
                    401 -> invalidCredentialsText
                    409 -> "\u7528\u6237\u540d\u5df2\u6ce8\u518c\u3002"
                    422 -> "\u8bf7\u68c0\u67e5\u7528\u6237\u540d\u548c\u5bc6\u7801\u683c\u5f0f\u3002"
                    429 -> rateLimitedText
                    else -> "\u670d\u52a1\u5668\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${error.status}\uff09\u3002"
                }
            }
        } catch (_: IOException) {
            // Covers unreachable hosts and connect or read timeouts, since socket timeouts are
            // IOExceptions.
            message = connectionText
        } catch (_: JSONException) {
            // Raised for a body that is not JSON, or for a missing field such as access_token.
            message = invalidResponseText
        } finally {
            busy = false
        }
    }
}

/**
 * Fixed messages that runRequest and loadEntitlements assign to the account state.
 */
private const val invalidCredentialsText = "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef\u3002"
private const val expiredText = "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"
private const val rateLimitedText =
    "\u64cd\u4f5c\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
private const val connectionText =
    "\u65e0\u6cd5\u8fde\u63a5\u8d26\u53f7\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u4e92\u8054\u7f51\u8fde\u63a5\u3002"
private const val invalidResponseText =
    "\u8d26\u53f7\u670d\u52a1\u5668\u8fd4\u56de\u7684\u6570\u636e\u683c\u5f0f\u6709\u8bef\u3002"

suspend fun requestAccount(
    method: String,
    path: String,
    body: JSONObject? = null,
    token: String? = null,
    readTimeoutMs: Int = 15_000
): JSONObject = withContext(Dispatchers.IO) {
    // The base URL is https, so the connection is always an HttpsURLConnection and the cast holds.
    val connection = URL("$AccountApi$path").openConnection() as HttpsURLConnection
    try {
        connection.requestMethod = method
        // Redirects are not followed, so a 3xx status falls outside 200..299 and is thrown.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        // Connecting may take up to 10 seconds, and reading waits 15 seconds unless the caller
        // passes another limit.
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The JSON text is written as bytes in the platform charset, and use closes the stream
            // before the response is read.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading the response code sends the request and waits for the status line.
        val status = connection.responseCode
        if (status !in 200..299) throw AccountHttpException(status)
        // A 204 has no body to parse, so an empty object is returned instead of reading the
        // stream.
        if (status == HttpURLConnection.HTTP_NO_CONTENT) {
            JSONObject()
        } else {
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        }
    } finally {
        // Runs after both success and failure, releasing the connection once the body has been
        // read or an exception has been thrown.
        connection.disconnect()
    }
}
