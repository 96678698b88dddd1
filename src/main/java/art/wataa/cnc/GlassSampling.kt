/*
 * Builds a backdrop whose draw block renders the page at one third resolution and then draws it
 * back at full size. The block first fills the page with the given color and draws the page
 * content into an offscreen graphics layer sized to the reduced sample. It then scales that layer
 * up by the inverse factor onto the real canvas. While recording, the page's draw context is
 * temporarily pointed at the recording canvas, size and layer, and every field is put back in a
 * finally block. This means later drawing in the block goes to the original canvas.
 */
package art.wataa.cnc

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.IntSize
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlin.math.ceil

@Composable
fun rememberGlassPageBackdrop(color: Color): LayerBackdrop {
    val backgroundLayer = rememberGraphicsLayer()
    val scale = 1f / 3f
    return rememberLayerBackdrop {
        val pageSize = size
        // Rounding up keeps the whole page covered, and the minimum of 1 prevents a zero-size
        // layer on an empty page. For example, a 1000×601 page gives 334×201.
        val sampleSize = IntSize(
            width = (size.width * scale).ceilToInt().coerceAtLeast(1),
            height = (size.height * scale).ceilToInt().coerceAtLeast(1)
        )
        backgroundLayer.compositingStrategy = CompositingStrategy.Offscreen
        // Records the page content at reduced resolution into the layer.
        backgroundLayer.record(this, layoutDirection, sampleSize) {
            val page = this@rememberLayerBackdrop
            val recordLayoutDirection = layoutDirection
            val canvas = drawContext.canvas
            val recordLayer = drawContext.graphicsLayer
            val context = page.drawContext
            val previousDensity = context.density
            val previousLayoutDirection = context.layoutDirection
            val previousCanvas = context.canvas
            val previousSize = context.size
            val previousLayer = context.graphicsLayer

            // Redirecting the page's context makes drawContent below write into the recording
            // canvas rather than the screen.
            context.density = page
            context.layoutDirection = recordLayoutDirection
            context.canvas = canvas
            // Content keeps the full page size for layout, while the transform below shrinks what
            // it paints.
            context.size = pageSize
            context.graphicsLayer = recordLayer

            canvas.save()
            try {
                val previousLayerSize = context.size
                context.canvas.save()
                try {
                    // Scaling about the origin keeps the top-left corner fixed, so the sample
                    // lines up with the page.
                    context.transform.scale(scale, scale, Offset.Zero)
                    // The fill is drawn first so that it sits behind the content.
                    page.drawRect(color)
                    page.drawContent()
                } finally {
                    context.canvas.restore()
                    context.size = previousLayerSize
                }
            } finally {
                canvas.restore()
                context.density = previousDensity
                context.layoutDirection = previousLayoutDirection
                context.canvas = previousCanvas
                context.size = previousSize
                context.graphicsLayer = previousLayer
            }
        }

        val upscale = 1f / scale
        val context = drawContext
        val previousSize = context.size
        context.canvas.save()
        try {
            // The sample is scaled back by 3. With rounding, 334×3 gives 1002, which can overhang
            // the page by a pixel or two.
            context.transform.scale(upscale, upscale, Offset.Zero)
            drawLayer(backgroundLayer)
        } finally {
            context.canvas.restore()
            context.size = previousSize
        }
    }
}

private fun Float.ceilToInt(): Int = ceil(this).toInt()
