/*
 * Draws three HUD gauge styles in Compose: a honeycomb cell that fills from the bottom, a two-row
 * health and ammunition strip, and a tile with a ten-cell indicator. Each public composable wraps
 * a BoxWithConstraints and scales its text, bars and offsets from the measured height or side, so
 * one layout works at any size. Colours, fonts, shapes and the light/glow switches come from
 * Design.current. Lives, marks and unlimited counts all arrive as a GaugeExtra and are rendered by
 * HexGauge or LivesInline. The private tappable modifier adds a click action only when one is
 * given.
 */
package de.fenvizo.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.fenvizo.ui.theme.Design

import kotlin.math.ceil

/**
 * Side of the square design box; every hex coordinate and slot position below is in units of this
 * box, scaled by side / 140.
 */
private const val HEX_GRID = 140f
/**
 * Centre-to-centre spacing of hex marks as a multiple of the mark height, leaving a 0.6-height gap
 * between diamonds.
 */
private const val HEX_MARK_PITCH = 1.6f
/**
 * Upper bound on ammo ticks, so a large clip draws at most 40 segments.
 */
private const val MAX_ROUND_TICKS = 40
private const val STRIP_SECTIONS = 4
private const val TILE_SEGMENTS = 10

/**
 * The hex gauge — a pointy-top honeycomb cell, flat edges left and right. The cell IS the bar: a
 * single translucent colour body fills it from the BOTTOM and a bright rim sits on the fill line.
 * The value sits above the cell's centre, the extra below it, the label near the bottom corner.
 */
@Composable
fun HexGauge(
    value: Int?,
    max: Int,
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    extra: GaugeExtra? = null,
    onClickLabel: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // The aspect ratio keeps the cell square and sizes it from the height constraint first, so
    // maxWidth and maxHeight normally match.
    BoxWithConstraints(
        modifier = modifier.aspectRatio(1f, matchHeightConstraintsFirst = true).tappable(onClickLabel, onClick),
    ) {
        // Side length in dp as a plain Float; the slot offsets and text sizes below are fractions
        // of it.
        val side = minOf(maxWidth, maxHeight).value
        val progress = value ?: 0
        // Animates toward value / max clamped to 0..1; a null value animates toward empty while
        // the text shows a dash.
        val fill by animateFloatAsState(
            targetValue = (progress.toFloat() / max).coerceIn(0f, 1f),
            label = "hex",
        )

        // One canvas draws the hex and its rising fill, clipped to the cell.
        val ground = Design.current.surfaceDeep
        // Drawing order matters: ground first, then the fill clipped to the hex, then the outline
        // stroke on top so the fill never covers the edge.
        Canvas(Modifier.fillMaxSize()) {
            // A pointy-top hex in the 140-box, with fill + rim.
            val s = size.minDimension
            // One design unit in pixels; with a 280 px canvas u is 2, so the top vertex at (70, 6)
            // lands at (140, 12).
            val u = s / HEX_GRID
            // Centres the square design box when the canvas is not square, splitting the spare
            // width or height evenly.
            val dx = (size.width - s) / 2f
            val dy = (size.height - s) / 2f
            translate(dx, dy) {
                val hex = Path().apply {
                    moveTo(70f * u, 6f * u); lineTo(126f * u, 38f * u); lineTo(126f * u, 102f * u)
                    lineTo(70f * u, 134f * u); lineTo(14f * u, 102f * u); lineTo(14f * u, 38f * u); close()
                }
                // Ground behind the fill.
                drawPath(hex, ground)
                // Inside the clip, topY maps fill 0..1 onto y 134..6 of the box; at fill 0.5 it is
                // 6 + 0.5 × 128 = 70, the cell centre. At fill 0 the rect and the 3-unit rim sit
                // at the bottom vertex, where the clip leaves almost nothing visible.
                clipPath(hex) {
                    // Fill rises from the bottom, between the cell's top (y=6) and bottom (y=134).
                    val topY = (6f + (1f - fill) * (134f - 6f)) * u
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(color.copy(alpha = 0.9f), color.copy(alpha = 0.35f)),
                            startY = topY,
                            endY = 134f * u,
                        ),
                        topLeft = Offset(0f, topY),
                        size = Size(s, s - topY),
                    )
                    // Bright rim line across the fill top.
                    drawRect(color, topLeft = Offset(0f, topY), size = Size(s, 3f * u))
                }
                drawPath(hex, color.copy(alpha = 0.9f), style = Stroke(width = 2.5f * u))
            }
        }

        // The shadow's blur grows with the cell, 3.5% of the side converted to pixels, so the text
        // stays readable over any fill colour.
        val halo = Shadow(
            color = Color.Black.copy(alpha = 0.9f),
            blurRadius = with(LocalDensity.current) { (side * 0.035f).dp.toPx() },
        )
        // One design unit expressed as sp; text sizes below multiply it, so the value at 34 units
        // is 34/140 of the cell side.
        val numberSize = with(LocalDensity.current) { (side / HEX_GRID).dp.toSp() }

        /** A band positioned at a y-centre on the 140-box. */
        @Composable
        fun Slot(center: Float, height: Float, content: @Composable () -> Unit) {
            // Places the band at center minus half its height on the 140-box; Slot(54, 36) spans y
            // 36 to 72, Slot(83, 16) spans 75 to 91.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (side * ((center - height / 2f) / HEX_GRID)).dp)
                    .height((side * (height / HEX_GRID)).dp),
                contentAlignment = Alignment.Center,
            ) { content() }
        }

        Slot(54f, 36f) {
            OutlinedText((value?.toString() ?: "–"), (numberSize.value * 34).sp, halo, FontWeight.Bold)
        }

        // Extra: marks, a count, or ∞.
        Slot(83f, 16f) {
            // Marks draw HexMarks 8 units tall, a lives count gets a diamond prefix, any other
            // count is framed by dashes, and a null extra leaves the band empty.
            when (extra) {
                is GaugeExtra.Marks -> HexMarks(extra.left, extra.max, Modifier.height((side * (8f / HEX_GRID)).dp))
                is GaugeExtra.Count -> if (extra.lives) {
                    OutlinedText("♦ ${extra.value}", (numberSize.value * 15).sp, halo, FontWeight.Bold)
                } else {
                    OutlinedText("— ${extra.value} —", (numberSize.value * 13).sp, halo, FontWeight.SemiBold)
                }
                GaugeExtra.Unlimited -> OutlinedText("∞", (numberSize.value * 20).sp, halo, FontWeight.Bold)
                null -> Unit
            }
        }

        // The label band spans y 96 to 110, above the bottom vertex at 134, and is letter-spaced
        // by 2.2 units.
        Slot(103f, 14f) {
            OutlinedText(label, (numberSize.value * 11).sp, halo, FontWeight.SemiBold, spacing = (numberSize.value * 2.2f).sp)
        }
    }
}

/** On-cell text — white display-font text with a dark drop shadow so it reads over the fill. */
@Composable
private fun OutlinedText(text: String, size: TextUnit, halo: Shadow, weight: FontWeight, spacing: TextUnit = 0.sp) {
    // Line height equals the font size and text is limited to one line, so the glyphs fill their
    // slot height without extra leading.
    Text(
        text = text,
        color = Color.White,
        fontSize = size,
        fontWeight = weight,
        fontFamily = Design.current.displayFont,
        letterSpacing = spacing,
        lineHeight = size,
        maxLines = 1,
        style = TextStyle(shadow = halo),
    )
}

/**
 * Draws one diamond per mark; the first left marks are filled white with a dark outline, the rest
 * translucent dark with a white outline.
 */
@Composable
private fun HexMarks(left: Int, max: Int, modifier: Modifier) {
    // The row's aspect ratio is max × the mark pitch, so the slot is exactly the drawn extent.
    Canvas(modifier.aspectRatio(max * HEX_MARK_PITCH)) {
        // The diamond height and width both equal the canvas height, so d sets the mark size.
        val d = size.height
        for (i in 0 until max) {
            // Mark centres sit at 1.6·d·(i + 0.5); with d = 10 and max = 3 they fall at 8, 24 and
            // 40 inside a 48-wide canvas.
            val cx = HEX_MARK_PITCH * d * (i + 0.5f)
            val cy = d / 2f
            val c = Offset(cx, cy)
            val diamond = Path().apply {
                moveTo(c.x, c.y - d / 2f); lineTo(c.x + d / 2f, c.y)
                lineTo(c.x, c.y + d / 2f); lineTo(c.x - d / 2f, c.y); close()
            }
            val filled = i < left
            drawPath(diamond, if (filled) Color.White else Color.Black.copy(alpha = 0.45f))
            drawPath(
                diamond,
                if (filled) Color(0xFF0E0D0B) else Color.White.copy(alpha = 0.85f),
                style = Stroke(width = d * 0.2f),
            )
        }
    }
}

/**
 * The combat strip — HEALTH on top, AMMUNITION below; the reserve sits as muted figures beside the
 * ammo count, lives inline in the health header. Values take 24% of the height, bars 11%, gaps 3%.
 */
@Composable
fun CombatStrip(
    health: Int,
    maxHealth: Int,
    healthColor: Color,
    lives: GaugeExtra?,
    ammo: Int?,
    clip: Int,
    reserve: Int?,
    ammoColor: Color,
    healthLabel: String,
    ammoLabel: String,
    reloadLabel: String,
    onReload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sizes derive from the strip height: value text 24%, each bar 11%, header and column gaps 3%.
    BoxWithConstraints(modifier) {
        val h = maxHeight.value
        val track = Design.current.track
        // The value font size is 24% of the strip height in dp, converted to sp with the current
        // density.
        val number = dpToSp((h * 0.24f).dp)

        @Composable
        fun Header(
            label: String, value: String, suffix: String?, color: Color,
            marks: @Composable () -> Unit = {},
        ) {
            // The inner row holds label and marks; the weighted spacer pushes the value and suffix
            // to the right edge, with everything bottom-aligned.
            Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                Row(
                    Modifier.padding(bottom = (h * 0.03f).dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(label, size = 12.sp, tracking = 2.sp)
                    marks()
                }
                Spacer(Modifier.weight(1f))
                Big(value, number, color = color)
                if (suffix != null) {
                    // The suffix is drawn at 55% of the value size in the muted colour, lifted by
                    // 1.5% of the height to sit on the value's baseline.
                    Big(suffix, (number.value * 0.55f).sp, modifier = Modifier.padding(bottom = (h * 0.015f).dp),
                        weight = FontWeight.Medium, color = Design.current.textMuted)
                }
            }
        }

        // SpaceBetween pins the health block to the top and the ammunition block to the bottom of
        // the strip.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
            // HEALTH — value + segment bar + lives.
            Column(verticalArrangement = Arrangement.spacedBy((h * 0.03f).dp), horizontalAlignment = Alignment.Start) {
                Header(healthLabel, health.toString(), null, healthColor,
                    marks = { LivesInline(lives, healthColor, hearts = true) })
                // Share of health across all sections; each section below takes its own quarter of
                // it.
                val fraction = health.toFloat() / maxHealth
                Canvas(Modifier.fillMaxWidth().height((h * 0.11f).dp)) {
                    // Slanted health sections; a section fills by drawing a narrower slab over the track.
                    val n = STRIP_SECTIONS
                    val gap = size.height * 0.4f
                    val slant = size.height * 0.35f
                    // Width of one section after removing three gaps and one slant; at 10 px tall
                    // and 200 px wide this is (200 − 12 − 3.5) / 4 = 46.125.
                    val w = (size.width - gap * (n - 1) - slant) / n
                    for (i in 0 until n) {
                        // The slab is a parallelogram whose top edge is shifted right by slant; a
                        // narrower slab keeps the same left edge, so a partial fill grows from the
                        // left.
                        val x = i * (w + gap)
                        fun slab(width: Float) = Path().apply {
                            moveTo(x + slant, 0f); lineTo(x + slant + width, 0f)
                            lineTo(x + width, size.height); lineTo(x, size.height); close()
                        }
                        // Fill of this section; at fraction 0.6, 4 × 0.6 = 2.4 fills sections 0
                        // and 1, fills 40% of section 2 and leaves section 3 empty.
                        val k = (n * fraction - i).coerceIn(0f, 1f)
                        drawPath(slab(w), track)
                        if (k > 0f) drawPath(slab(w * k), healthColor)
                    }
                }
            }

            // AMMUNITION — magazine segments; reserve beside the count; tap reloads.
            Column(
                modifier = Modifier.tappable(reloadLabel, onReload),
                verticalArrangement = Arrangement.spacedBy((h * 0.03f).dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The suffix shows the reserve when present and falls back to the clip size when
                // the reserve is null.
                Header(ammoLabel, ammo?.toString() ?: "–", " / ${reserve ?: clip}", ammoColor)
                // At least one tick and at most 40, whatever the clip size.
                val n = clip.coerceIn(1, MAX_ROUND_TICKS)
                // The small subtraction keeps an exact multiple from rounding up through float
                // error, while any remainder still rounds up; with a clip of 100 and 40 ticks, 1
                // round gives ceil(0.399) = 1 tick.
                val filled = ceil(((ammo ?: 0).toFloat() / clip).coerceIn(0f, 1f) * n - 0.001f).toInt()
                Row(
                    Modifier.fillMaxWidth().height((h * 0.11f).dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Filled ticks take the full bar height in the ammo colour; empty ones are 55%
                    // high in the track colour, bottom-aligned.
                    repeat(n) { i ->
                        val isFilled = i < filled
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight(if (isFilled) 1f else 0.55f)
                                .background(if (isFilled) ammoColor else track, RoundedCornerShape(1.dp)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A tile — title, big figure, sub-line, fixed 10-cell indicator. With glow, a 12dp blueprint grid
 * sits behind it. The content gets 9% of the height as vertical padding.
 */
@Composable
fun GlassTile(
    label: String,
    value: Int?,
    fraction: Float,
    color: Color,
    sub: String,
    modifier: Modifier = Modifier,
    right: @Composable () -> Unit = {},
    onClickLabel: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Light designs tint the ground and border with the tile colour; dark designs use surface
    // colours and the shared line colour.
    val design = Design.current
    val ground =
        if (design.light) {
            Brush.linearGradient(listOf(color.copy(alpha = 0.16f), design.surface))
        } else {
            Brush.linearGradient(listOf(design.surface, design.surfaceDeep))
        }
    // The tile is clipped before the background is drawn, so the gradient, the grid and the
    // content all stay inside the tile shape.
    val tileModifier = modifier
        .clip(design.tileShape)
        .background(ground)
    val tileLine = if (design.light) color.copy(alpha = 0.4f) else design.line
    // The border uses the same tile shape as the clip, so the outline follows the rounded edge.
    BoxWithConstraints(
        modifier = tileModifier.border(1.dp, tileLine, design.tileShape).tappable(onClickLabel, onClick),
    ) {
        val h = maxHeight.value
        if (design.glow) {  // Blueprint grid behind the tile content.
            val grid = design.line.copy(alpha = 0.14f)
            Canvas(Modifier.fillMaxSize()) {
                // Lines are drawn every 12 dp from the top-left corner up to but not past the far
                // edge, so the last cell may be partial.
                val step = 12.dp.toPx()
                var x = 0f
                while (x < size.width) {
                    drawLine(grid, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                    x += step
                }
                var y = 0f
                while (y < size.height) {
                    drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                    y += step
                }
            }
        }
        // The vertical padding is 9% of the tile height and SpaceBetween spreads the header,
        // figure, sub-line and indicator across what remains.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = (h * 0.09f).dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Label(label, color = if (design.light) color else design.textMuted, size = 12.sp, tracking = 2.sp)
                Spacer(Modifier.weight(1f))
                right()
            }
            // The figure is sized at 36% of the tile height, and a null value shows a dash.
            Big(value?.toString() ?: "–", dpToSp((h * 0.36f).dp), color = design.text)
            Text(sub, color = design.textSoft, fontSize = 12.sp, fontFamily = design.bodyFont, lineHeight = 13.sp, maxLines = 1)
            Row(
                Modifier.fillMaxWidth().height(5.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cells to light out of ten; fraction 0.35 gives ceil(3.499) = 4 and 0.3 gives 3,
                // because the small subtraction absorbs float error on exact tenths.
                val filled = ceil(fraction.coerceIn(0f, 1f) * TILE_SEGMENTS - 0.001f).toInt()
                repeat(TILE_SEGMENTS) { i ->
                    Box(
                        Modifier.weight(1f).fillMaxHeight()
                            .background(if (i < filled) color else design.track),
                    )
                }
            }
        }
    }
}

/**
 * Lives inline: a mark row (hearts on the health strip), one heart plus the count, a diamond plus
 * the count, or `∞`.
 */
@Composable
fun LivesInline(lives: GaugeExtra?, color: Color, hearts: Boolean = false) {
    // The branch order matters: a Count with hearts is caught before the plain Count branch and
    // shows a single heart with the number.
    when {
        lives is GaugeExtra.Marks ->
            Marks(lives.left, lives.max, color, modifier = Modifier.height(if (hearts) 12.dp else 8.dp), hearts = hearts)
        (lives is GaugeExtra.Count) && hearts ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One mark out of one, filled, used as the heart icon beside the count.
                Marks(1, 1, color, modifier = Modifier.height(12.dp), hearts = true)
                Label(lives.value.toString(), color = color, tracking = 1.sp)
            }
        lives is GaugeExtra.Count ->
            Label("♦ ${lives.value}", color = color, tracking = 1.sp)
        lives is GaugeExtra.Unlimited ->
            Label("∞", color = color, tracking = 0.sp, size = 16.sp)
        else -> Unit
    }
}

/**
 * Composable because it reads LocalDensity to convert dp to sp.
 */
@Composable
private fun dpToSp(size: androidx.compose.ui.unit.Dp) = with(LocalDensity.current) { size.toSp() }

/** Clickable as a button when there is an action; no interaction source and no indication. */
private fun Modifier.tappable(onClickLabel: String?, onClick: (() -> Unit)?): Modifier =
    if (onClick != null) {
        // A null interaction source and indication mean no ripple or press feedback, while the
        // button role and click label are still exposed to accessibility.
        clickable(
            interactionSource = null,
            indication = null,
            onClickLabel = onClickLabel,
            role = Role.Button,
            onClick = onClick,
        )
    } else {
        // Without an action the modifier is returned unchanged, so no click semantics are added.
        this
    }
