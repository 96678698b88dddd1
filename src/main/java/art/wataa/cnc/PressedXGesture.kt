/*
 * Publishes the x of a pointer press to shared state while that pointer stays down, then clears
 * it.
 */
package art.wataa.cnc

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitPressedX(pressedX: MutableState<Float?>) {
    // The Initial pass with requireUnconsumed false still sees the down when children consume it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    pressedX.value = down.position.x
    try {
        var event = awaitPointerEvent(PointerEventPass.Final)
        while (event.changes.any { it.id == down.id && it.pressed }) {
            event = awaitPointerEvent(PointerEventPass.Final)
        }
    } finally {
        // Release on every terminal path: tap, slide out of bounds, parent consumption,
        // or cancellation.
        pressedX.value = null
    }
}
