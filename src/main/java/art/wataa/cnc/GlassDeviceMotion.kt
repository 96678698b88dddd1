/*
 * Turns gyroscope rotation rates into a springy two-dimensional offset that glass UI can read.
 * While enabled and resumed, a sensor listener writes shaped rates into a raw motion state at
 * about 30 Hz, and it clears that state on pause. A coroutine follows the raw state with a spring
 * animation. The caller receives a derived state that multiplies the animated offset by the latest
 * gain.
 */
package art.wataa.cnc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * CompositionLocal through which glass UI components can read the device motion offset.
 */
val LocalGlassDeviceMotion: ProvidableCompositionLocal<State<Offset>?> = compositionLocalOf<State<Offset>?> { null }

/**
 * Provides an offset driven by the gyroscope's rotation rate,
 * smoothed with a spring and scaled by [gain].
 */
@Composable
fun rememberGlassDeviceMotion(
    enabled: Boolean,
    gain: Float,
): State<Offset> {
    val context = LocalContext.current
    // Raw target offset: each axis stays within -1..1 because impulse caps its output.
    val motion = remember { mutableStateOf(Offset.Zero) }
    val settled = remember { Animatable(Offset.Zero, Offset.VectorConverter) }

    if (enabled) {
        LifecycleResumeEffect(context) {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val (pitchRate, yawRate, rollRate) = event.values

                    // Horizontal motion combines negated yaw with 40% of roll; for example,
                    // yawRate -0.5 and rollRate 0 give impulse(0.5) = sqrt(0.475), about 0.69.
                    val axisX = impulse(-yawRate + rollRate * 0.4f)
                    val axisY = impulse(pitchRate)
                    motion.value = Offset(axisX, axisY)
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }

            if (sensor != null) {
                // Sampling period in microseconds (~30 Hz).
                sensorManager.registerListener(
                    listener,
                    sensor,
                    33333,
                )
            }
            onPauseOrDispose {
                sensorManager?.unregisterListener(listener)
                // Zeroing the target makes the spring ease back to rest while the app is paused or
                // the listener is gone.
                motion.value = Offset.Zero
            }
        }
    }

    LaunchedEffect(enabled) {
        if (!enabled) {
            settled.snapTo(Offset.Zero)
        } else {
            // collectLatest cancels a running animateTo when a new reading arrives, so the spring
            // restarts toward the newest target from its current value.
            snapshotFlow { motion.value }.collectLatest { target ->
                val isAtRest = target == Offset.Zero
                // Returning to rest uses a softer, less damped spring, so the offset overshoots
                // and wobbles briefly before settling.
                settled.animateTo(
                    targetValue = target,
                    animationSpec = spring(
                        dampingRatio = if (isAtRest) 0.23f else 0.56f,
                        stiffness = if (isAtRest) 190f else 270f,
                        visibilityThreshold = Offset(0.003f, 0.003f),
                    ),
                )
            }
        }
    }

    val updatedGain = rememberUpdatedState(gain)
    // rememberUpdatedState lets gain change without rebuilding the derived state; for example,
    // settled (0.5, 0.2) with gain 8 yields (4, 1.6).
    return remember(settled) {
        derivedStateOf {
            settled.value * updatedGain.value
        }
    }
}

/**
 * Applies a small dead zone to a rotation rate and shapes it with a square-root curve,
 * keeping the sign.
 */
private fun impulse(rate: Float): Float {
    val abs = abs(rate)
    val threshold = 0.025f
    // Rates of 0.025 or less give zero, and the excess is capped at 1; for example, rate -0.125
    // gives 0.1, sqrt ≈ 0.316, and the result is -0.316.
    val normalized = (abs - threshold).coerceIn(0f, 1f)
    val curved = sqrt(normalized)
    return sign(rate) * curved
}
