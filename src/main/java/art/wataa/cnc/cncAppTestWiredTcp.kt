/*
 * Runs testWiredTcp for one candidate device profile, hands its result with the message state to
 * cncAppLambda20, then passes the testing state and false to cncAppLambda23.
 */
package art.wataa.cnc

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun cncAppTestWiredTcp(
    context: Context,
    candidate: DeviceProfile,
    message: MutableState<String?>,
    testing: MutableState<Boolean>,
) {
    val result = testWiredTcp(context, candidate)
    cncAppLambda20(message, result)
    cncAppLambda23(testing, false)
}
