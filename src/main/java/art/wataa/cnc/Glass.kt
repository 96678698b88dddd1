/*
 * Builds a translucent glass page frame in Compose. GlassFrame draws the page content into a
 * shared layer backdrop, then places a header, an optional floating action and a bottom bar over
 * it; these overlays get the backdrop and a device-motion value through composition locals.
 * Modifier.glassSurface turns any element into a glass panel by sampling a backdrop with vibrancy,
 * blur and, where runtime shaders exist, a lens. Below API 31 or without hardware acceleration it
 * falls back to a plain tinted background. The header fades the blurred backdrop into the page
 * colour with a runtime shader, and GlassButton pairs glassSurface with a spring press animation.
 */
package art.wataa.cnc

import android.graphics.RenderEffect
import android.os.Build
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.drawPlainBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCanvasBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.effect
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.InnerShadow
import com.kyant.backdrop.shadow.Shadow
import com.kyant.capsule.ContinuousCapsule
import kotlin.math.abs

/**
 * Added to the status bar inset to form the content's top padding, so content starts below an
 * expanded title.
 */
val ExpandedTitleHeight = 80.dp

val CollapsedTitleHeight = 52.dp

/**
 * Defaults to null, so a glassSurface outside any provider draws from its own canvas backdrop
 * instead of the page layer.
 */
val LocalGlassBackdrop: ProvidableCompositionLocal<Backdrop?> = compositionLocalOf { null }

// Refraction needs runtime shaders (API 33) on a hardware-accelerated view.
@Composable
fun supportsGlassRefraction(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && LocalView.current.isHardwareAccelerated

/**
 * Content fills the screen and receives padding that clears the status bar, the title and the
 * measured bottom bar; the overlays are stacked above it in drawing order.
 */
@Composable
fun GlassFrame(
    topBar: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit,
    floatingAction: (@Composable () -> Unit)? = null,
    content: @Composable (contentPadding: PaddingValues) -> Unit,
) {
    val pageColor = MaterialTheme.colorScheme.background
    // The layer backdrop is only created from API 31 with hardware acceleration, the same gate
    // glassSurface uses to pick its fallback.
    val isHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && LocalView.current.isHardwareAccelerated

    val backdrop = if (isHardware) rememberGlassPageBackdrop(pageColor) else null
    val deviceMotion = rememberGlassDeviceMotion(supportsGlassRefraction(), 1f)
    val density = LocalDensity.current

    // Written by onSizeChanged after the bottom bar is laid out, which triggers a recomposition.
    // Until then it is 0 and a 96dp guess pads the content. For example, 168px at density 2
    // becomes 84dp.
    var bottomBarHeightPx by remember { mutableIntStateOf(0) }
    val insetBottom = if (bottomBarHeightPx == 0) 96.dp else with(density) { bottomBarHeightPx.toDp() }

    val contentPadding = PaddingValues(
        top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + ExpandedTitleHeight,
        bottom = insetBottom,
    )

    // imePadding shrinks the whole frame while the keyboard is open, which lifts the bottom bar
    // and floating action above it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageColor)
            .imePadding(),
    ) {
        // Only this box is recorded into the backdrop, so the glass overlays sample the page
        // content but never one another.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (backdrop != null) Modifier.layerBackdrop(backdrop) else Modifier),
        ) {
            content(contentPadding)
        }

        // Content is composed outside this provider, so glass surfaces inside it see whatever
        // backdrop and motion an enclosing scope provides, not this frame's.
        CompositionLocalProvider(
            LocalGlassBackdrop provides backdrop,
            LocalGlassDeviceMotion provides deviceMotion,
        ) {
            Box(Modifier.align(Alignment.TopCenter)) {
                // matchParentSize sizes the header background to the top bar without affecting the
                // top bar's own measurement.
                GlassHeaderBackground(Modifier.matchParentSize())
                topBar()
            }
            if (floatingAction != null) {
                // Kept 12dp above the bottom bar's current height, or above the 96dp guess, and
                // 20dp from the end edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 20.dp, bottom = contentPadding.calculateBottomPadding() + 12.dp),
                ) {
                    floatingAction()
                }
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { bottomBarHeightPx = it.height },
            ) {
                // Scrim behind the bar: transparent at its top, reaching 45% page colour at the
                // bottom so content passing underneath stays readable.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            brush = Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.72f to pageColor.copy(alpha = 0.16f),
                                1f to pageColor.copy(alpha = 0.45f),
                            ),
                        ),
                )
                bottomBar()
            }
        }
    }
}

/**
 * Reads the theme and composition locals and remembers state, so it must be called during
 * composition. tintStrength scales the tint's alpha to form the fill drawn over the backdrop.
 */
@Composable
fun Modifier.glassSurface(
    backdrop: Backdrop? = LocalGlassBackdrop.current,
    shape: Shape = ContinuousCapsule,
    tint: Color = MaterialTheme.colorScheme.surface,
    prominent: Boolean = false,
    layerBlock: (GraphicsLayerScope.() -> Unit)? = null,
    tintStrength: Float = if (prominent) 0.32f else 0.28f,
    lensEnabled: Boolean = true,
    lensRadius: Dp = 12.dp,
    lensDepth: Dp = 24.dp,
    blurMultiplier: Float = 1f,
    lensProgress: (() -> Float)? = null,
    shadowEnabled: Boolean = true,
    deviceSway: Boolean = true,
): Modifier {
    val colorScheme = MaterialTheme.colorScheme
    // With deviceSway off, motion is null and the caller's layerBlock passes through unchanged.
    val motion = if (deviceSway) LocalGlassDeviceMotion.current else null

    // Device tilt shifts and stretches the surface on top of the caller's layer block.
    val swayLayerBlock: (GraphicsLayerScope.() -> Unit)? = if (motion == null) {
        layerBlock
    } else {
        {
            layerBlock?.invoke(this)
            val tilt = motion.value
            // Worked example: tilt.x = 0.5 shifts the surface 2dp sideways and multiplies scaleX
            // by 1.0125 and scaleY by 0.98; tilt.y only moves it vertically.
            translationX += 4.dp.toPx() * tilt.x
            translationY += 3.dp.toPx() * tilt.y
            scaleX *= abs(tilt.x) * 0.025f + 1f
            scaleY *= 1f - abs(tilt.x) * 0.04f
        }
    }

    // A fully transparent tint is replaced by the theme surface, so neither the fallback nor the
    // fill disappears.
    val surfaceTint = if (tint.alpha > 0f) tint else colorScheme.surface

    val useFallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !LocalView.current.isHardwareAccelerated
    // No backdrop effects here. The sway block still runs, and the tint is drawn at 90% of its
    // alpha, ignoring tintStrength; alpha 0.8 becomes 0.72.
    if (useFallback) {
        return this
            .graphicsLayer(block = swayLayerBlock ?: {})
            .background(surfaceTint.copy(alpha = surfaceTint.alpha * 0.9f), shape)
    }

    val refraction = supportsGlassRefraction()
    // Without a page backdrop, a remembered canvas backdrop painted with a theme gradient gives
    // the effects something to sample.
    val surfaceBackdrop = backdrop ?: rememberCanvasBackdrop {
        drawRect(
            Brush.linearGradient(
                listOf(colorScheme.surfaceContainerHigh, colorScheme.primaryContainer, colorScheme.surface),
            ),
        )
    }
    // 0.6dp at multiplier 1 and 1.2dp at 2; a multiplier of 0 or less turns blur off below.
    val blurRadius = (0.6f * blurMultiplier).dp
    // The State is read inside onDrawSurface at draw time, so tint changes reach the fill. An
    // opaque tint at strength 0.28 gives a fill alpha of 0.28.
    val surfaceFill by rememberUpdatedState(surfaceTint.copy(alpha = surfaceTint.alpha * tintStrength))

    // Only built when refraction works and a progress source exists; progress 0.5 gives a 4dp
    // radius at alpha 0.5.
    val innerShadow: (() -> InnerShadow)? = if (refraction && lensProgress != null) {
        {
            val progress = lensProgress().coerceIn(0f, 1f)
            InnerShadow(radius = 8.dp * progress, alpha = progress)
        }
    } else {
        null
    }

    val shadow: (() -> Shadow)? = if (shadowEnabled) {
        {
            // A soft 8dp shadow offset 2dp downward, using the scrim colour at 10% alpha.
            Shadow(8.dp, DpOffset(0.dp, 2.dp), colorScheme.scrim.copy(alpha = 0.1f))
        }
    } else {
        null
    }

    return drawBackdrop(
        backdrop = surfaceBackdrop,
        shape = { shape },
        effects = {
            vibrancy()
            if (backdrop != null && blurRadius > 0.dp) {
                blur(blurRadius.toPx())
            }
            if (refraction && lensEnabled) {
                // Without lensProgress the lens runs at full strength. Progress 0.25 with the
                // defaults gives a 3dp radius and 6dp depth, and progress 0 skips the lens
                // entirely.
                val progress = lensProgress?.invoke()?.coerceIn(0f, 1f) ?: 1f
                if (progress > 0f) {
                    lens(lensRadius.toPx() * progress, lensDepth.toPx() * progress, chromaticAberration = true)
                }
            }
        },
        highlight = {
            Highlight.Default.copy(alpha = lensProgress?.invoke()?.coerceIn(0f, 1f) ?: 1f)
        },
        shadow = shadow,
        innerShadow = innerShadow,
        layerBlock = swayLayerBlock,
        onDrawSurface = { drawRect(surfaceFill) },
    )
}

/**
 * Supplies the frame's backdrop and the theme background so GlassFrame can place the header with
 * only a modifier.
 */
@Composable
private fun GlassHeaderBackground(modifier: Modifier) = GlassHeaderBackground(
    backdrop = LocalGlassBackdrop.current,
    fallback = MaterialTheme.colorScheme.background,
    modifier = modifier,
)

@Composable
private fun GlassHeaderBackground(
    backdrop: Backdrop?,
    fallback: Color,
    modifier: Modifier,
) {
    // The mask needs runtime shaders, so below API 33, or with no backdrop, an
    // opaque-to-transparent gradient in the page colour stands in.
    val canUseBackdrop = backdrop != null && supportsGlassRefraction()
    if (!canUseBackdrop) {
        Box(
            modifier = modifier.background(
                brush = Brush.verticalGradient(
                    listOf(fallback, fallback.copy(alpha = 0.88f), Color.Transparent),
                ),
            ),
        )
        return
    }
    // Blurs the backdrop, then feeds it to the mask shader as its "content" input, together with
    // the current layer size and the fallback colour as the tint.
    Box(
        modifier = modifier.drawPlainBackdrop(
            backdrop = backdrop,
            shape = { RectangleShape },
            effects = {
                blur(0.6.dp.toPx())
                val backdropHeaderShader = obtainRuntimeShader(
                    "CarbonHeaderMask",
                    BackdropHeaderAlphaMask,
                )
                backdropHeaderShader.setFloatUniform("size", size.width, size.height)
                backdropHeaderShader.setColorUniform("tint", fallback.toArgb())
                effect(RenderEffect.createRuntimeShaderEffect(backdropHeaderShader, "content"))
            },
        ),
    )
}

/**
 * fade stays 1 over the top half and falls smoothly to 0 at the bottom edge, for example 0.5 at
 * three quarters of the height. Each pixel is 72% tint and 28% backdrop, both scaled by fade.
 */
private const val BackdropHeaderAlphaMask = """
uniform shader content;
uniform float2 size;
layout(color) uniform half4 tint;
half4 main(float2 coord) {
    float fade = 1.0 - smoothstep(size.y * 0.5, size.y, coord.y);
    return mix(content.eval(coord) * fade, tint * fade, .72);
}
"""

/**
 * A Material Button with transparent container colours, so only the glass surface shows; the
 * primaryContainer tint is applied at the stronger 0.55 strength.
 */
@Composable
fun GlassButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Shared with the Button, so its press state drives the scale animation.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Springs to 1 while pressed and enabled, and back to 0 on release. The bouncy spring can
    // overshoot past 1, which the layer block clamps.
    val pressProgress by animateFloatAsState(
        targetValue = if (pressed && enabled) 1f else 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 300f),
        label = "glass press",
    )

    val containerColor = MaterialTheme.colorScheme.primaryContainer

    Button(
        onClick = onClick,
        modifier = Modifier.glassSurface(
            tint = containerColor,
            prominent = true,
            // While pressed the surface grows by about 4dp of its height.
            layerBlock = {
                if (size.minDimension > 0f) {
                    val scale = 4.dp.toPx() / size.height * pressProgress.coerceIn(0f, 1f) + 1f
                    scaleX = scale
                    scaleY = scale
                }
            },
            tintStrength = 0.55f,
        ),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.primary,
            disabledContainerColor = Color.Transparent,
        ),
        elevation = null,
        interactionSource = interactionSource,
    ) {
        Text(text)
    }
}
