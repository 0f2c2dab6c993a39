package de.fenvizo.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.fenvizo.R
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/** Shared UI building blocks, styled by the current Design. */

/** Minimum touch target size. */
val TouchTarget = 64.dp

/**
 * Used by compact buttons in place of the Material default padding, so short labels fit narrow
 * layouts.
 */
private val CompactPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)

// ---- Typography -----------------------------------------------------------

/** Section heading / dim caption — the quiet lines of the screen. */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Design.current.textMuted,
    tracking: TextUnit = 3.sp,
    size: TextUnit = 13.sp,
    align: TextAlign? = null,
    singleLine: Boolean = false,
    lineHeight: TextUnit = TextUnit.Unspecified,
    bold: Boolean = false,
) {
    ShrinkText(
        text,
        modifier,
        TextStyle(
            color = color,
            fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            fontFamily = Design.current.displayFont,
            letterSpacing = tracking,
            lineHeight = lineHeight,
        ),
        align,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
    )
}

/** A large display number; glowing designs add a soft shadow in the text colour. */
@Composable
fun Big(
    text: String,
    size: TextUnit,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Bold,
    color: Color = Design.current.text,
    spacing: TextUnit = 0.5.sp,
    align: TextAlign? = null,
) {
    val d = Design.current
    // The blur grows with the font size, so the halo keeps the same proportion. Example: 52sp
    // gives a 23.4px blur radius.
    val shadow = if (d.glow) Shadow(color = color.copy(alpha = GLOW_ALPHA), blurRadius = size.value * GLOW_TEXT_BLUR) else null
    ShrinkText(
        text,
        modifier,
        TextStyle(
            color = color,
            fontSize = size,
            fontWeight = weight,
            fontFamily = d.displayFont,
            letterSpacing = spacing,
            shadow = shadow,
            lineHeight = size,
        ),
        align,
        overflow = TextOverflow.Visible,
    )
}

/** Running prose: readable UI font, wraps and clips rather than shrinking. */
@Composable
fun Body(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Design.current.textSoft,
    size: TextUnit = 15.sp,
    align: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size,
        fontFamily = Design.current.bodyFont,
        textAlign = align,
        lineHeight = lineHeight,
        maxLines = maxLines,
        overflow = overflow,
    )
}

// ---- Surfaces -------------------------------------------------------------

/** A screen card / row, styled by the active Design. */
@Composable
fun Tile(
    modifier: Modifier = Modifier,
    border: Color = Design.current.line,
    spacing: Dp = 8.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val d = Design.current
    Column(
        modifier
            .frame(d, color = border)
            .background(d.surface, d.tileShape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** A plain progress bar. */
@Composable
fun Bar(fraction: Float, color: Color) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .background(Design.current.track),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(6.dp)
                .background(color)
        )
    }
}

// ---- Buttons --------------------------------------------------------------

/** The primary accent button. `compact` uses tighter padding and a smaller
 *  label. */
@Composable
fun AccentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    val d = Design.current
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = TouchTarget),
        enabled = enabled,
        shape = d.buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = d.accent,
            contentColor = d.onAccent,
            disabledContainerColor = d.track,
            disabledContentColor = d.textMuted,
        ),
        contentPadding = if (compact) CompactPadding else ButtonDefaults.ContentPadding,
    ) {
        ShrinkText(
            text.uppercase(),
            style = TextStyle(
                color = Color.Unspecified,
                fontSize = if (compact) 16.sp else 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = d.displayFont,
                letterSpacing = if (compact) 1.sp else 4.sp,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/** Secondary bordered action; takes a semantic colour for warnings. A
 *  neutral `color`, or a disabled button, keeps the neutral line border. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Design.current.textSoft,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    val d = Design.current
    // Compared by value with the design's default, so passing textSoft explicitly still counts as
    // neutral.
    val border = if (color == d.textSoft || !enabled) d.line else color
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        enabled = enabled,
        shape = d.buttonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = color,
            disabledContentColor = d.track,
        ),
        border = BorderStroke(1.dp, border),
        contentPadding = if (compact) CompactPadding else ButtonDefaults.ContentPadding,
    ) {
        ShrinkText(
            text.uppercase(),
            style = TextStyle(
                color = Color.Unspecified,
                fontSize = if (compact) 15.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = d.displayFont,
                letterSpacing = if (compact) 1.sp else 3.sp,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/** A bare icon button at touch-target size; `lit` tints the icon with the
 *  accent colour. */
@Composable
fun IconAction(icon: Int, description: Int, onClick: () -> Unit, modifier: Modifier = Modifier, lit: Boolean = false) {
    IconButton(onClick = onClick, modifier = modifier.size(TouchTarget)) {
        val d = Design.current
        Icon(painterResource(icon), stringResource(description), Modifier.size(24.dp), tint = if (lit) d.accent else d.textSoft)
    }
}

/**
 * The settings gear is an IconAction with the default unlit tint.
 */
@Composable
fun SettingsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconAction(R.drawable.ic_settings, R.string.settings_open, onClick, modifier)
}

/** Battery readout: an outlined cell with a nub, filled to the percentage in
 *  the level's colour. `null` draws the empty outline only. */
@Composable
fun BatteryIndicator(battery: de.fenvizo.protocol.BatteryGauge.Reading?, modifier: Modifier = Modifier) {
    val d = Design.current
    val fill = when (battery?.level) {
        de.fenvizo.protocol.BatteryGauge.Level.OK -> de.fenvizo.ui.theme.GameColors.ok
        de.fenvizo.protocol.BatteryGauge.Level.LOW -> de.fenvizo.ui.theme.GameColors.warning
        de.fenvizo.protocol.BatteryGauge.Level.CRITICAL -> de.fenvizo.ui.theme.GameColors.hit
        null -> Color.Transparent
    }
    val level = battery?.percent ?: 0
    // The text description covers the drawn cell for accessibility services, since the Canvas has
    // no semantics of its own.
    val desc = if (battery == null) stringResource(R.string.battery_none) else stringResource(R.string.battery_level, battery.percent)
    androidx.compose.foundation.Canvas(
        modifier
            .size(30.dp, 16.dp)
            .semantics { contentDescription = desc },
    ) {
        val stroke = 1.5.dp.toPx()
        val nub = 3.dp.toPx()
        // The nub is taken off the right so the body and nub together fill the 30dp width.
        val body = Size(size.width - nub, size.height)
        // The outline is offset by half its stroke so the line stays inside the canvas.
        drawRect(d.textSoft, Offset(stroke / 2, stroke / 2), Size(body.width - stroke, body.height - stroke), style = Stroke(stroke))
        drawRect(d.textSoft, Offset(body.width, size.height * 0.3f), Size(nub, size.height * 0.4f))
        // The fill is inset by twice the stroke on every side, which leaves a visible gap between
        // the fill and the outline.
        val inner = Size(body.width - stroke * 2 * 2, body.height - stroke * 2 * 2)
        drawRect(
            fill,
            Offset(stroke * 2, stroke * 2),
            Size(inner.width * level.coerceIn(0, 100) / 100f, inner.height),
        )
    }
}

// ---- Steppers -------------------------------------------------------------

/** A small square outlined stepper button in the tile shape. */
@Composable
fun StepButton(text: String, enabled: Boolean, size: Dp = 48.dp, onClick: () -> Unit) {
    val d = Design.current
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.size(size),
        enabled = enabled,
        shape = d.tileShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = d.accent,
            disabledContentColor = d.track,
        ),
        border = BorderStroke(1.dp, d.line),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(text, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = d.displayFont)
    }
}

// ---- Dialogs --------------------------------------------------------------

/** Yes/no confirmation over a neutrally-hued card. */
@Composable
fun ConfirmDialog(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val d = Design.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }, content = confirmYesLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = confirmNoLabel) },
        text = { Body(text, color = d.text) },
        containerColor = d.surface,
    )
}

/**
 * The yes label takes the hit colour while no stays soft, so the confirming choice stands out;
 * both are upper-cased from ordinary resources.
 */
internal val confirmYesLabel: @Composable RowScope.() -> Unit = { Label(stringResource(R.string.confirm_yes).uppercase(), color = GameColors.hit) }
internal val confirmNoLabel: @Composable RowScope.() -> Unit = { Label(stringResource(R.string.confirm_no).uppercase(), color = Design.current.textSoft) }

// ---- Gauges ---------------------------------------------------------------

private const val GAUGE_SWEEP = 250f          // big value ring, open at the bottom
private const val CELL_SWEEP = 270f           // segmented ring
private const val SHIELD_RING_STROKE = 0.4f   // relative stroke of the shield ring

// ---- Tunable gauge constants -----------------------------------------------
private const val GLOW_ALPHA = 0.75f          // gauge/readout glow brightness (fills and numbers alike)
private const val GLOW_TEXT_BLUR = 0.45f      // text glow halo = font size × this
private const val TICK_DEGREES = 25f          // degrees between scale tick marks
private const val SECONDARY_SCALE = 0.45f     // secondary value text = main size × this
private const val SHIELD_RING_ROOM = 0.05f    // extra inset of the value ring when a shield ring sits outside it
private const val SHIELD_TRACK_ALPHA = 0.45f  // how faint the shield ring's track is

/** Heart mark height as a fraction of the gauge width, and the pitch between
 *  heart marks in mark heights. */
private const val HEART_SIZE = 0.07857143f
private const val HEART_SPACING = 1.2727273f

/** Pitch between diamond marks, in mark heights. */
private const val MARK_SPACING = 1.8f

/** Secondary reading under a GlowGauge's main number: a count (beside a
 *  heart when it counts lives), a row of marks, or the unlimited sign. */
sealed interface GaugeExtra {
    data class Count(val value: Int, val lives: Boolean = false) : GaugeExtra
    data class Marks(val left: Int, val max: Int) : GaugeExtra
    data object Unlimited : GaugeExtra
}

/** Infinity sign shown for an unlimited budget. */
const val UNLIMITED = "∞"

/** Square gauge: a segmented value ring around a big number, an optional
 *  secondary reading and a label. */
@Composable
fun GlowGauge(
    value: Int?,
    max: Int,
    label: String,
    color: Color,
    cells: Int,
    modifier: Modifier = Modifier,
    extra: GaugeExtra? = null,
    /** Optional ring drawn outside the value ring, with the same number of
     *  cells, in ShieldBlue. */
    shield: Float? = null,
    /** Accessibility label for the click action when the face is clickable. */
    onClickLabel: String? = null,
    onClick: (() -> Unit)? = null,
) {
    BoxWithConstraints(
        modifier
            .aspectRatio(1f, matchHeightConstraintsFirst = true)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = null,
                    indication = null,
                    onClickLabel = onClickLabel,
                    role = Role.Button,
                    onClick = onClick,
                ) else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        val d = Design.current
        val w = maxWidth
        val density = LocalDensity.current
        // Every size in the gauge scales with the measured width, so the face looks the same at
        // any size. Example: a 200dp gauge gives 52dp numbers.
        val big = with(density) { (w * 0.26f).toSp() }
        // The shield ring is drawn first at full size, and the value ring is pulled inward by
        // SHIELD_RING_ROOM so the two nest without overlapping.
        if (shield != null) {
            CellRing(
                fraction = shield,
                cells = cells,
                color = ShieldBlue,
                modifier = Modifier.fillMaxSize(),
                track = d.track.copy(alpha = SHIELD_TRACK_ALPHA),
                strokeScale = SHIELD_RING_STROKE,
            )
        }
        CellRing(
            fraction = (value ?: 0) / max.toFloat(),
            cells = cells,
            color = color,
            modifier = Modifier.fillMaxSize(),
            extraInset = if (shield != null) SHIELD_RING_ROOM else 0f,
        )
        // Top padding nudges the text stack down inside the ring.
        Column(
            Modifier.padding(top = w * 0.08f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A missing value shows a dash instead of 0.
            Big(value?.toString() ?: "–", big)
            // Space is reserved whether or not an extra appears, so the text
            // stack never shifts. The height follows the secondary text size.
            val secondaryDp = with(LocalDensity.current) { (big * SECONDARY_SCALE).toDp() }
            // The height is fixed even when there is no extra, so gauges with and without one line
            // up.
            Box(Modifier.padding(top = w * 0.012f).height(secondaryDp), contentAlignment = Alignment.Center) {
                when (extra) {
                    null -> Unit
                    GaugeExtra.Unlimited -> Big(UNLIMITED, big * SECONDARY_SCALE, weight = FontWeight.SemiBold, color = color)
                    is GaugeExtra.Marks -> Marks(
                        extra.left,
                        extra.max,
                        color,
                        Modifier.height(w * HEART_SIZE),
                        hearts = true,
                    )
                    is GaugeExtra.Count -> when {
                        // A single heart beside the count of lives.
                        extra.lives ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(w * 0.02f)) {
                                Marks(1, 1, color, Modifier.height(w * HEART_SIZE), true)
                                Big(extra.value.toString(), big * SECONDARY_SCALE, weight = FontWeight.SemiBold, color = color)
                            }
                        // Any other count sits between two short rules.
                        else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(w * 0.03f)) {
                            val rule = Modifier.width(w * 0.07f).height(1.dp).background(color)
                            Box(rule)
                            Big(extra.value.toString(), big * SECONDARY_SCALE, weight = FontWeight.SemiBold, color = color)
                            Box(rule)
                        }
                    }
                }
            }
            Label(
                label,
                color = d.textSoft,
                size = big * 0.2f,
                tracking = 2.sp,
            )
        }
    }
}

/** A segmented ring open at the bottom. `fraction` maps to how many of
 *  `cells` are lit. `strokeScale` thins the ring and `extraInset` pulls it
 *  inward, so two rings can nest. */
@Composable
fun CellRing(fraction: Float, cells: Int, color: Color, modifier: Modifier = Modifier, track: Color = Design.current.track, strokeScale: Float = 1f, extraInset: Float = 0f) {
    val glow = Design.current.glow
    Canvas(modifier) {
        val strokePx = size.minDimension * 0.085f * strokeScale
        // Half the stroke plus a margin, widened by extraInset.
        val inset = strokePx / 2 + size.minDimension * (0.05f + extraInset)
        val arc = Size(size.width - inset * 2, size.height - inset * 2)
        val topLeft = Offset(inset, inset)
        // 135° in Compose's clockwise-from-3-o'clock system starts at the lower left. With
        // CELL_SWEEP of 270 the ring ends at 45°, lower right, leaving the 90° opening centred at
        // the bottom.
        val start = 135f
        // Degrees per cell. This divides a Float by an Int, so `cells` of 0 gives Infinity instead
        // of throwing, and the repeat below then draws nothing. Example: 270 / 10 = 27° per cell.
        val segment = CELL_SWEEP / cells
        // The gap between cells is cut from each segment, half on each side, so the lit cells stay
        // centred on their slots. Dense rings (more than 25 cells) get a narrower gap so the cells
        // don't shrink to slivers. Example: 30 cells gives 9° segments and 6.8° of visible arc
        // each.
        val gap = if (cells > 25) 2.2f else 3.2f
        // Rounds up so any nonzero fraction lights at least one cell, and the small 0.001 bias
        // keeps float error from lighting an extra cell when the value lands exactly on a
        // boundary. Example: 3 of 10 gives 0.3 × 10 = 3.0000002, and ceil would give 4 without the
        // bias; 0.01 × 10 = 0.1 still lights 1.
        val lit = kotlin.math.ceil(fraction.coerceIn(0f, 1f) * cells - 0.001f).toInt()
        // The halo is one blurred arc across all lit cells, drawn before the cells so they paint
        // over it. It is skipped at zero lit cells, so an empty ring gets no glow.
        if (glow && lit > 0) {
            // Compose's DrawScope has no blur mask, so the halo is drawn on the framework canvas
            // with a native Paint.
            val paint = Paint().asFrameworkPaint().apply {
                isAntiAlias = true
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = strokePx * 1.4f
                this.color = color.copy(alpha = GLOW_ALPHA).toArgb()
                maskFilter = android.graphics.BlurMaskFilter(strokePx * 1.1f, android.graphics.BlurMaskFilter.Blur.NORMAL)
            }
            drawContext.canvas.nativeCanvas.drawArc(
                topLeft.x, topLeft.y, topLeft.x + arc.width, topLeft.y + arc.height,
                start, lit * segment, false, paint,
            )
        }
        repeat(cells) { i ->
            drawArc(
                color = if (i < lit) color else track,
                startAngle = start + i * segment + gap / 2,
                sweepAngle = segment - gap,
                useCenter = false,
                topLeft = topLeft,
                size = arc,
                style = Stroke(strokePx),
            )
        }
    }
}

val ShieldBlue = Color(0xFF3DA5FF)

/** A continuous value ring open at the bottom; with glow on it adds scale
 *  ticks and a blurred halo. */
@Composable
fun GlowRing(fraction: Float, color: Color, modifier: Modifier = Modifier, track: Color = Design.current.track, sweep: Float = GAUGE_SWEEP) {
    val glow = Design.current.glow
    val mark = Design.current.textMuted
    Canvas(modifier) {
        val stroke = size.minDimension * 0.085f
        val inset = stroke + size.minDimension * 0.06f
        val arc = Size(size.width - inset * 2, size.height - inset * 2)
        val topLeft = Offset(inset, inset)
        // Centres the opening at the bottom, where 90° points straight down. Example: a sweep of
        // 250 leaves 110° open and starts at 90 + 55 = 145°.
        val start = 90f + (360f - sweep) / 2f
        val value = sweep * fraction.coerceIn(0f, 1f)
        // The track is drawn first under the value arc. It is thinner (stroke × SECONDARY_SCALE)
        // with a butt cap, so the round-capped value arc reads on top of it.
        drawArc(track, start, sweep, false, topLeft, arc, style = Stroke(stroke * SECONDARY_SCALE))
        if (glow) {
            // Scale ticks every TICK_DEGREES around the sweep.
            val radius = size.minDimension / 2f
            val center = Offset(size.width / 2f, size.height / 2f)
            // Truncates, so a sweep that isn't a multiple of TICK_DEGREES leaves the last part
            // without an end tick. Example: 250 / 25 = 10 steps, which gives 11 ticks from 145° to
            // 395°, covering both ends.
            val steps = (sweep / TICK_DEGREES).toInt()
            repeat(steps + 1) { i ->
                val angle = Math.toRadians((start + i * TICK_DEGREES).toDouble())
                // The ticks sit just inside the canvas edge, outside the arc's inset (stroke +
                // 6%), so they never overlap the ring.
                val outer = radius - size.minDimension * 0.005f
                val inner = outer - size.minDimension * 0.035f
                val dx = kotlin.math.cos(angle).toFloat()
                val dy = kotlin.math.sin(angle).toFloat()
                drawLine(mark.copy(alpha = 0.6f), center + Offset(dx * inner, dy * inner), center + Offset(dx * outer, dy * outer), strokeWidth = size.minDimension * 0.008f)
            }
        }
        // The halo is drawn after the ticks and before the crisp value arc, so the arc stays sharp
        // on top.
        if (glow) {
            val paint = Paint().asFrameworkPaint().apply {
                isAntiAlias = true
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = stroke * 1.6f
                strokeCap = android.graphics.Paint.Cap.ROUND
                this.color = color.copy(alpha = GLOW_ALPHA).toArgb()
                maskFilter = android.graphics.BlurMaskFilter(stroke * 1.4f, android.graphics.BlurMaskFilter.Blur.NORMAL)
            }
            drawContext.canvas.nativeCanvas.drawArc(
                topLeft.x, topLeft.y, topLeft.x + arc.width, topLeft.y + arc.height,
                start, value, false, paint,
            )
        }
        // At fraction 0 the sweep is 0, but the round cap can still paint a dot at the start
        // angle.
        drawArc(color, start, value, false, topLeft, arc, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}

/** `left` of `max` marks filled, the rest outlined: hearts, or diamonds
 *  otherwise. `modifier.height` sets the scale; the footprint's aspect
 *  follows max × spacing mark heights. */
@Composable
fun Marks(left: Int, max: Int, color: Color, modifier: Modifier = Modifier, hearts: Boolean = false) {
    val d = Design.current
    val hollow = d.textMuted
    val glow = d.glow
    val spacing = if (hearts) HEART_SPACING else MARK_SPACING
    // The aspect ratio makes the width follow from the height that the caller's modifier sets: max
    // × spacing mark heights. `max` of 0 passes 0 to aspectRatio, which requires a positive ratio.
    Canvas(modifier.aspectRatio(spacing * max)) {
        val cap = size.height
        for (i in 0 until max) {
            // Each mark is centred in its own slot, which is spacing × height wide. Example: with
            // diamonds, mark 1 is centred at 1.8 × 1.5 = 2.7 heights.
            val cx = cap * spacing * (i + 0.5f)
            val cy = cap / 2
            val path = Path()
            if (hearts) {
                // The heart is built from two mirrored cubics that meet at the bottom tip and the
                // top notch, both on cx. This keeps it symmetric about the slot centre.
                path.moveTo(cx, cy + cap * 0.48f)
                path.cubicTo(cx - cap * 0.62f, cy + cap * 0.02f, cx - cap * 0.52f, cy - cap * 0.62f, cx, cy - cap * 0.2f)
                path.cubicTo(cx + cap * 0.52f, cy - cap * 0.62f, cx + cap * 0.62f, cy + cap * 0.02f, cx, cy + cap * 0.48f)
            } else {
                path.moveTo(cx, cy - cap / 2)
                path.lineTo(cx + cap / 2, cy)
                path.lineTo(cx, cy + cap / 2)
                path.lineTo(cx - cap / 2, cy)
            }
            path.close()
            // Marks below `left` are filled and the rest are outlined. A `left` above `max` just
            // fills them all.
            if (i < left) {
                // With glow on, filled diamonds get a soft halo; hearts stay
                // crisp.
                if (glow && !hearts) {
                    drawCircle(color.copy(alpha = 0.35f), radius = cap * 0.75f, center = Offset(cx, cy))
                }
                drawPath(path, color)
            } else {
                drawPath(path, hollow, style = Stroke(cap * 0.1f))
            }
        }
    }
}
