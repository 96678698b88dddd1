/*
 * Runs testWiredTcp for one candidate device profile, hands its result to the message setter,
 * then passes false to the testing setter.
 */
package art.wataa.cnc

import android.content.Context

internal suspend fun testEthernetAndTcp(
    context: Context,
    candidate: DeviceProfile,
    message: (String) -> Unit,
    testing: (Boolean) -> Unit,
) {
    message(testWiredTcp(context, candidate))
    testing(false)
}
