/*
 * Draws a floating glass tab bar whose selection indicator is a capsule that slides between
 * equal-width tab cells, grows while the bar is pressed or dragged, and settles on the tab under
 * the release point. Touch and drag input write pressedX, dragX and dragTravel, from which the
 * composable derives target positions, skew and a 0..1 liquid factor, each smoothed by its own
 * spring or tween. The capsule geometry always comes from capsuleBounds, so the positioned capsule
 * box and the capsuleClip masks on the tab rows line up exactly. Pixel positions use visual
 * (left-to-right) cell order, while selected and onSelect use logical indices, converted when the
 * layout direction is right-to-left.
 */
package art.wataa.cnc

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.capsule.ContinuousCapsule
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * At liquid 1 the capsule is 1.45 times a cell wide and 1.32 times the row high, and it scales
 * linearly between those sizes and a plain cell.
 */
private val CapsuleShape = ContinuousCapsule
private val BarInset = 5.dp
private const val PressedWidth = 1.45f
private const val PressedHeight = 1.32f

/**
 * Maps an x position to a visual cell by proportion, e.g. x 250 in a 400 px row of 4 tabs gives
 * 2.5, truncated to 2; x 400 gives 4 and is clamped to 3. Zero, negative or non-finite input falls
 * back to cell 0.
 */
private fun glassTabIndex(x: Float, width: Float, count: Int): Int = if (width <= 0f || !width.isFinite() || !x.isFinite()) {
    0
} else {
    (x / width * count).toInt().coerceIn(0, count - 1)
}
@Composable
fun GlassBottomBar(tabs: List<GlassTab>, selected: Int, onSelect: (Int) -> Unit) {
    // Returning early keeps tabs.size from being zero, which would make cellWidth non-finite and
    // give glassTabIndex an empty clamp range.
    if (tabs.isEmpty()) return
    var width by remember { mutableIntStateOf(0) }
    var pressedX by remember { mutableStateOf<Float?>(null) }
    var dragX by remember { mutableStateOf<Float?>(null) }
    // Signed horizontal drag distance since the drag began, clamped to plus or minus the bar
    // width; it only drives the skew effect.
    val dragTravel = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val deviceMotion = LocalGlassDeviceMotion.current
    val backdrop = LocalGlassBackdrop.current
    val colors = MaterialTheme.colorScheme
    val cellWidth = width.toFloat() / tabs.size
    // Row mirrors its children in right-to-left layouts, so with 4 tabs logical index 0 sits in
    // visual cell 3. A negative selected means nothing is selected and is left as is.
    val visualSelected = if (rtl && selected >= 0) tabs.lastIndex - selected else selected
    val active = pressedX != null || dragX != null
    val capsuleColor = lerp(colors.surface, colors.onSurface, 0.17f)

    // The capsule starts at x 0 and its left edge can go no further than one cell short of the
    // full width.
    val maxCapsuleX = (width - cellWidth).coerceAtLeast(0f)
    // While pressed, the grown capsule would stick out of the end cells, so the slide range is
    // pulled in. With cellWidth 100 px and density 2, the half growth is 22.5 px minus 20 px (10
    // dp), giving an inset of 2.5 px. The clamp to half of maxCapsuleX keeps the next range valid.
    val capsuleInset = if (active) {
        val emergingHalfWidth = cellWidth * (PressedWidth - 1f) / 2f
        (emergingHalfWidth - with(density) { (BarInset + 5.dp).toPx() })
            .coerceIn(0f, maxCapsuleX / 2f)
    } else 0f
    // A drag centres the capsule on the finger, a press snaps it to the pressed cell, and
    // otherwise it rests on the selected cell.
    val targetX = (dragX?.let { it - cellWidth / 2f }
        ?: ((pressedX?.let { glassTabIndex(it, width.toFloat(), tabs.size) } ?: visualSelected) * cellWidth))
        .coerceIn(capsuleInset, maxCapsuleX - capsuleInset)
    val capsuleX by animateFloatAsState(targetX, spring(1f, 1000f), label = "glass capsule position")
    // With dragTravel 100 px in a 400 px bar this gives 0.25, which is eased while keeping its
    // sign. coerceAtLeast(1) avoids dividing by zero before the first size pass.
    val dragSkewTarget = (dragTravel.floatValue / width.coerceAtLeast(1)).coerceIn(-1f, 1f)
    val skewSign = sign(dragSkewTarget); val skewMagnitude = abs(dragSkewTarget)
    val targetSkew = skewSign * EaseOut.transform(skewMagnitude)
    // The skew spring bounces a little and follows harder while a drag is active.
    val skew by animateFloatAsState(targetSkew, spring(0.68f, if (dragX != null) 800f else 300f), label = "glass panel offset")
    val liquidTarget = if (active) 1f else 0f
    val liquid by animateFloatAsState(liquidTarget, spring(0.85f, 500f), label = "glass capsule size")
    // Stays true until the liquid spring has nearly returned to 0, so the capsule keeps showing
    // while it shrinks after release.
    val inactiveShown by remember { derivedStateOf { liquid > 0.005f } }
    // Recreated for each new target, it is true while the position spring is still more than 0.5
    // px from that target. This keeps the capsule visible as it slides to a newly selected tab.
    val capsuleMoved by remember(targetX) { derivedStateOf { abs(capsuleX - targetX) > 0.5f } }
    val capsuleVisible = active || inactiveShown || (selected >= 0 && capsuleMoved)
    val materialTarget = if (active || inactiveShown) 1f else 0f
    val materialProgress by animateFloatAsState(materialTarget, tween(450), label = "glass capsule material")
    val capsuleAnimated = active || inactiveShown || materialProgress > 0f
    val refractionSupported = supportsGlassRefraction()
    val inactiveBackdrop = if (backdrop != null && capsuleAnimated && refractionSupported) rememberLayerBackdrop() else null
    // The recorded tray only replaces the primary-ink overlay once the material has almost fully
    // faded in and the capsule has grown noticeably.
    val capsuleInactiveReady = inactiveBackdrop != null && materialProgress >= 0.98f && liquid > 0.1f
    val selectedBackdrop = if (backdrop != null && inactiveBackdrop != null) rememberCombinedBackdrop(backdrop, inactiveBackdrop) else backdrop
    val tabCellWidth = cellWidth.roundToInt()

    // If the drag has no position yet, the delta is applied from the centre of the selected cell.
    // The finger position is clamped to the bar.
    val dragState = rememberDraggableState { delta ->
        dragTravel.floatValue = (dragTravel.floatValue + delta).coerceIn(-width.toFloat(), width.toFloat())
        dragX = ((dragX ?: (visualSelected * cellWidth + cellWidth / 2f)) + delta).coerceIn(0f, width.toFloat())
    }
    // All three layers share this padding so the tray, the hidden copy and the interactive row
    // line up.
    val barPadding = Modifier.navigationBarsPadding().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp)

    // The whole bar grows by 16 dp across its width as liquid rises, e.g. 32 px over 400 px gives
    // a scale of 1.08. Skew and device tilt shift it and squash it vertically.
    Box(Modifier.fillMaxWidth().graphicsLayer {
        if (width > 0) {
            val t = liquid.coerceIn(0f, 1f)
            // Device motion is applied only when the bar is not being touched.
            val local = if (pressedX == null && dragX == null && deviceMotion != null) deviceMotion.value else Offset.Zero
            val s = abs(skew) + abs(local.x) * 0.65f
            val baseScale = 1f + (16.dp.toPx() / width) * t
            translationX = 10.dp.toPx() * skew + 7.dp.toPx() * local.x
            translationY = 4.dp.toPx() * local.y
            scaleX = baseScale + s * 0.025f
            scaleY = baseScale - s * 0.06f
        }
    }, contentAlignment = Alignment.Center) {
        // Background tray, without the tab content.
        Box(Modifier.matchParentSize()) {
            Box(Modifier.fillMaxSize().then(barPadding), contentAlignment = Alignment.Center) {
                Box(
                    Modifier.widthIn(max = 600.dp).fillMaxWidth().fillMaxHeight().glassSurface(
                        shape = CapsuleShape,
                        tintStrength = 0.42f,
                        lensDepth = 24.dp,
                        lensRadius = 24.dp,
                        blurMultiplier = 4f / 0.6f
                    )
                )
            }
        }
        if (inactiveBackdrop != null) {
            // Invisible copy of the tray and its tabs, recorded as the capsule's backdrop.
            Box(
                Modifier.matchParentSize().clearAndSetSemantics { hideFromAccessibility() }
                    .alpha(0f).layerBackdrop(inactiveBackdrop)
            ) {
                Box(Modifier.fillMaxSize().then(barPadding), contentAlignment = Alignment.Center) {
                    GlassTabRow(
                        tabs, { colors.primary },
                        Modifier.widthIn(max = 600.dp).fillMaxWidth().padding(BarInset).glassSurface(
                            shape = CapsuleShape,
                            tintStrength = 0.42f,
                            lensDepth = 24.dp,
                            lensRadius = 24.dp,
                            blurMultiplier = 4f / 0.6f
                        )
                    ) { Modifier }
                }
            }
        }
        // Interactive layer: the width measured here is the row width used by every position
        // calculation above.
        Box(barPadding.widthIn(max = 600.dp).fillMaxWidth()) {
            Box(
                Modifier.fillMaxWidth().padding(BarInset)
                    .onSizeChanged { width = it.width }
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets a press register even when the
                            // selectable tabs or the draggable have already consumed the down
                            // event.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            pressedX = down.position.x
                            waitForUpOrCancellation()
                            // Runs on both release and cancellation, so a cancelled gesture never
                            // leaves the capsule grown.
                            pressedX = null
                        }
                    }
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Horizontal,
                        onDragStarted = { point ->
                            dragTravel.floatValue = 0f
                            dragX = point.x.coerceIn(0f, width.toFloat())
                        },
                        onDragStopped = {
                            val releasedVisual = glassTabIndex(dragX ?: (visualSelected * cellWidth + cellWidth / 2f), width.toFloat(), tabs.size)
                            dragX = null
                            dragTravel.floatValue = 0f
                            onSelect(if (rtl) tabs.lastIndex - releasedVisual else releasedVisual)
                        },
                    )
            ) {
                // Liquid glass capsule rendered behind text
                if (tabCellWidth > 0) {
                    Box(Modifier.matchParentSize()) {
                        // The capsule is measured at its exact grown size and placed inside a
                        // parent-sized layout, so growing never changes the bar's size. It may
                        // extend above and below the row, where top is negative.
                        Box(Modifier.layout { measurable, constraints ->
                            val box = capsuleBounds(tabCellWidth, constraints.maxHeight, capsuleX, liquid)
                            val placeable = measurable.measure(Constraints.fixed(box.width, box.height))
                            layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(box.left, box.top) }
                        }) {
                            // The shadow is drawn while a tab is selected or the capsule is
                            // animating.
                            if (selected >= 0 || capsuleAnimated) {
                                val shadow = colors.scrim.copy(alpha = 0.1f + materialProgress * 0.04f)
                                // The shadow is only drawn outside the capsule outline.
                                Box(Modifier.matchParentSize().drawWithCache {
                                    val cutout = Path().apply { addOutline(CapsuleShape.createOutline(size, layoutDirection, this@drawWithCache)) }
                                    onDrawWithContent {
                                        val capturedSize = drawContext.size
                                        drawContext.canvas.save()
                                        try {
                                            drawContext.transform.clipPath(cutout, ClipOp.Difference)
                                            drawContent()
                                        } finally {
                                            // Restores the clip and the draw size so nothing drawn
                                            // after this box inherits the cutout.
                                            drawContext.canvas.restore(); drawContext.size = capturedSize
                                        }
                                    }
                                }.dropShadow(CapsuleShape, Shadow(radius = 9.dp, color = shadow, offset = DpOffset(0.dp, 3.dp))))
                            }
                            // The resting capsule fades out (alpha 1 minus materialProgress) as
                            // the refractive capsule below fades in, and is dropped once the
                            // crossfade completes.
                            if (selected >= 0 && materialProgress < 1f) {
                                Box(
                                    Modifier.matchParentSize().glassSurface(
                                        backdrop = backdrop,
                                        shape = CapsuleShape,
                                        tint = capsuleColor,
                                        layerBlock = { alpha = 1f - materialProgress },
                                        tintStrength = 0.62f
                                    )
                                )
                            }
                            // The refractive capsule draws from selectedBackdrop, which includes
                            // the hidden tray copy when one is recorded, and its material follows
                            // liquid.
                            if (capsuleAnimated) {
                                Box(
                                    Modifier.matchParentSize().glassSurface(
                                        backdrop = selectedBackdrop,
                                        shape = CapsuleShape,
                                        tint = colors.surface,
                                        layerBlock = { alpha = materialProgress },
                                        tintStrength = 0f,
                                        lensDepth = 10.dp,
                                        lensRadius = 14.dp,
                                        blurMultiplier = 0f,
                                        lensProgress = { liquid }
                                    )
                                )
                            }
                        }
                    }
                }
                // Tabs are drawn with the capsule's area cut out, so the selected tab's primary
                // ink is used only when no capsule is shown. Each tab is selectable with the Tab
                // role and reports its logical index.
                GlassTabRow(
                    tabs, { if (!capsuleVisible && it == selected) colors.primary else colors.onSurfaceVariant },
                    Modifier.selectableGroup()
                        .then(if (capsuleVisible) Modifier.capsuleClip(tabCellWidth, { capsuleX }, { liquid }, ClipOp.Difference) else Modifier)
                ) { index -> Modifier.clip(CapsuleShape).selectable(selected = index == selected, role = Role.Tab, onClick = { onSelect(index) }) }
                // A primary-ink copy clipped to the capsule colours whatever the capsule covers.
                // It is hidden from accessibility so tabs are not announced twice.
                if (capsuleVisible && tabCellWidth > 0 && !capsuleInactiveReady) {
                    GlassTabRow(
                        tabs = tabs, inkFor = { colors.primary },
                        modifier = Modifier.matchParentSize().clearAndSetSemantics { hideFromAccessibility() }
                            .capsuleClip(tabCellWidth, { capsuleX }, { liquid }, ClipOp.Intersect),
                        tabModifier = { Modifier })
                }
            }
        }
    }
}

@Composable
private fun GlassTabRow(
    tabs: List<GlassTab>, inkFor: (Int) -> Color, modifier: Modifier,
    tabModifier: (Int) -> Modifier
) {
    // Every tab gets equal weight, so each cell is the row width divided by the tab count,
    // matching cellWidth in the capsule math.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        tabs.forEachIndexed { index, item ->
            val ink = inkFor(index)
            Column(
                modifier = Modifier.weight(1f).heightIn(min = 60.dp).then(tabModifier(index))
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(item.icon, null, tint = ink)
                Text(
                    item.title, color = ink, style = MaterialTheme.typography.labelSmall,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
        }
    }
}

/**
 * Worked example: cellWidth 100, rowHeight 76, x 200 and liquid 1 give width 145, height 100
 * (rounded from 100.32) and left 200 minus 22.5, rounded to 178. Top is -12, so the result spans
 * 178..323 horizontally and -12..88 vertically, centred on the original cell.
 */
private fun capsuleBounds(
    cellWidth: Int, rowHeight: Int, x: Float, liquid: Float
): IntRect {
    val t = liquid.coerceIn(0f, 1f)
    // Liquid is clamped first, so spring overshoot cannot push the size beyond the pressed maximum
    // or below a plain cell.
    val width = (cellWidth * (1f + (PressedWidth - 1f) * t)).roundToInt()
    val height = (rowHeight * (1f + (PressedHeight - 1f) * t)).roundToInt()
    val left = (x + (cellWidth - width) / 2f).roundToInt()
    val top = (rowHeight - height) / 2
    return IntRect(left, top, left + width, top + height)
}

/**
 * Clips the content to the current capsule outline (Intersect) or to everything outside it
 * (Difference). Position and liquid are read as lambdas at draw time, so animation frames redraw
 * without rebuilding the cache.
 */
private fun Modifier.capsuleClip(
    cellWidth: Int, x: () -> Float, liquid: () -> Float, operation: ClipOp
) = drawWithCache {
    // The path is allocated once per cache and reset each frame. rowHeight is taken from the size
    // when the cache is built, and the cache is rebuilt when that size changes.
    val path = Path(); val rowHeight = size.height.roundToInt()
    onDrawWithContent {
        // With no measured cell or row, the content is drawn unclipped.
        if (cellWidth == 0 || rowHeight == 0) return@onDrawWithContent drawContent()
        val box = capsuleBounds(cellWidth, rowHeight, x(), liquid())
        path.reset()
        path.addOutline(CapsuleShape.createOutline(Size(box.width.toFloat(), box.height.toFloat()), layoutDirection, this))
        // The outline is built at the origin and then moved to the capsule's position in the row.
        path.translate(Offset(box.left.toFloat(), box.top.toFloat()))
        val capturedSize = drawContext.size
        drawContext.canvas.save()
        try { drawContext.transform.clipPath(path, operation); drawContent() }
        finally { drawContext.canvas.restore(); drawContext.size = capturedSize }
    }
}
