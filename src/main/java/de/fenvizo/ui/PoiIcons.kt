package de.fenvizo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiKind
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.TeamId
import de.fenvizo.ui.theme.GameColors

/**
 * POI tiles are drawn here: color-filled circles with a white rim
 * and a white glyph in the center. [PoiIcon] renders the same motif as a Compose image.
 */

// Gray for emptied boxes.
private const val LOOTED_COLOR = 0xFF6B7078.toInt()

// Side length of the bitmap for [PoiIcon], in px.
private const val ICON_PX = 96

/** ID of the marker image. [kind] sets the origin badge and is part of the ID. [looted] gives the emptied version - also part of the ID. */
fun poiImageId(code: PoiCode, kind: PoiKind, looted: Boolean = false): String =
    // Unique markers (control point/base/flag) get one image per code;
    // for the rest only the type decides.
    "poi-${(if (code.unique) code else PoiCode(code.type)).text}-$kind" +
        "${if (looted) "-looted" else ""}"

/**
 * The palette's function tiles, in this order: respawn, ammo,
 * shield, healing, loot box, control points, then one base per team.
 */
val PLACEABLE_CARDS: List<PoiCode> = buildList {
    add(PoiCode(PoiType.RESPAWN))
    add(PoiCode(PoiType.AMMO))
    add(PoiCode(PoiType.SHIELD))
    add(PoiCode(PoiType.HEALING))
    add(PoiCode(PoiType.LOOT_BOX))
    PoiCode.CONTROL_POINTS.forEach { add(PoiCode(PoiType.CONTROL_POINT, it)) }
    // One base per team, in TeamId.RANGE order, after the control points.
    TeamId.RANGE.forEach { add(PoiCode.base(TeamId(it))) }
}

/** One flag per team. */
val FLAG_CODES: List<PoiCode> = TeamId.RANGE.map { PoiCode.flag(TeamId(it)) }

// Background of the origin badge.
private const val BADGE_COLOR = 0xFF1E2228.toInt()

/**
 * Accent color per card: flag/base in the team color, otherwise by function
 * (healing red, shield blue, ammo yellow, loot box violet, respawn green).
 */
private fun poiColor(code: PoiCode): Int = when (code.type) {
    // With no team set, the tile falls back to the same gray as the else branch.
    PoiType.FLAG -> code.flagTeam?.let { GameColors.teams[it.value].toArgb() } ?: 0xFF4A4F57.toInt()
    PoiType.BASE -> code.baseTeam?.let { GameColors.teams[it.value].toArgb() } ?: 0xFF4A4F57.toInt()
    PoiType.HEALING -> 0xFFE5484D.toInt()
    PoiType.SHIELD -> 0xFF3E8BFF.toInt()
    PoiType.AMMO -> 0xFFE5A100.toInt()
    PoiType.LOOT_BOX -> 0xFF9A5BFF.toInt()
    PoiType.RESPAWN -> 0xFF13B57B.toInt()
    // Gray fallback, also for control points.
    else -> 0xFF4A4F57.toInt()
}

/** Tile bitmap with a side length of [sizePx] px. [kind] sets the origin badge (null = none). [looted] draws the tile gray, a loot box with an open lid. */
fun poiBitmap(code: PoiCode, sizePx: Int, kind: PoiKind? = null, looted: Boolean = false): Bitmap {
    // ARGB_8888 keeps the corners outside the circle transparent.
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val s = sizePx.toFloat()
    // Tile: a strongly filled circle with a white rim; gray once the box is empty.
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (looted) LOOTED_COLOR else poiColor(code) }
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = s * 0.06f
    }
    // Inset by the ring's stroke width: a stroke is centered on the circle, so half of it would
    // otherwise be clipped at the bitmap edge. At 96 px the stroke is 5.76 px and the radius 42.24
    // px.
    canvas.drawCircle(s / 2f, s / 2f, s / 2f - ring.strokeWidth, fill)
    // Drawn after the fill so the white ring covers the fill's anti-aliased edge.
    canvas.drawCircle(s / 2f, s / 2f, s / 2f - ring.strokeWidth, ring)
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    val linePaint = Paint(ink).apply {
        style = Paint.Style.STROKE; strokeWidth = s * 0.08f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    when (code.type) {
        PoiType.HEALING -> { // Cross
            val a = s * 0.13f
            canvas.drawRect(s / 2f - a, s * 0.28f, s / 2f + a, s * 0.72f, ink)
            canvas.drawRect(s * 0.28f, s / 2f - a, s * 0.72f, s / 2f + a, ink)
        }
        // Three cartridges centered at 34, 50 and 66 percent of the width, each 10 percent wide.
        PoiType.AMMO -> for (x in listOf(0.34f, 0.5f, 0.66f)) // Cartridges
            canvas.drawRoundRect(RectF((x - 0.05f) * s, s * 0.30f, (x + 0.05f) * s, s * 0.70f), s * 0.05f, s * 0.05f, ink)
        PoiType.SHIELD -> { // Crest
            val p = Path().apply {
                moveTo(s * 0.50f, s * 0.24f); lineTo(s * 0.72f, s * 0.32f); lineTo(s * 0.70f, s * 0.52f)
                quadTo(s * 0.66f, s * 0.68f, s * 0.50f, s * 0.77f)
                quadTo(s * 0.34f, s * 0.68f, s * 0.30f, s * 0.52f); lineTo(s * 0.28f, s * 0.32f); close()
            }
            canvas.drawPath(p, ink)
        }
        PoiType.LOOT_BOX -> if (looted) { // Box without its lid: body and swung-open lid
            // Body (below) and opened lid (above, tipped back at a slant), as lines.
            canvas.drawRect(s * 0.28f, s * 0.46f, s * 0.72f, s * 0.72f, linePaint)   // Body
            canvas.drawLine(s * 0.26f, s * 0.36f, s * 0.66f, s * 0.24f, linePaint)  // swung-open lid
        } else { // Box with its lid (lines)
            drawClosedBox(canvas, s, linePaint)
        }
        PoiType.FLAG -> { // Flagpole + triangular flag
            canvas.drawLine(s * 0.36f, s * 0.22f, s * 0.36f, s * 0.78f, linePaint)
            val flag = Path().apply { moveTo(s * 0.38f, s * 0.24f); lineTo(s * 0.70f, s * 0.36f); lineTo(s * 0.38f, s * 0.50f); close() }
            canvas.drawPath(flag, ink)
        }
        PoiType.BASE -> { // stylized house, with the ID on it in the tile color
            val h = Path().apply {
                moveTo(s * 0.50f, s * 0.20f); lineTo(s * 0.76f, s * 0.43f); lineTo(s * 0.68f, s * 0.43f)
                lineTo(s * 0.68f, s * 0.74f); lineTo(s * 0.32f, s * 0.74f); lineTo(s * 0.32f, s * 0.43f)
                lineTo(s * 0.24f, s * 0.43f); close()
            }
            canvas.drawPath(h, ink)
            // The text takes the tile color, so the ID reads as cut out of the white house. On a
            // looted tile that color is gray.
            val label = Paint(ink).apply { textSize = s * 0.28f; textAlign = Paint.Align.CENTER; isFakeBoldText = true; color = fill.color }
            // With no id, an empty string is drawn, so the house stays blank.
            canvas.drawText(code.id ?: "", s * 0.50f, s * 0.70f, label)
        }
        PoiType.CONTROL_POINT -> { // dashed circle = zone, plus the letter
            val ringPaint = Paint(linePaint).apply { strokeWidth = s * 0.05f; strokeCap = Paint.Cap.BUTT }
            // Dash pattern at 96 px: 7.68 px drawn, 5.28 px gap, starting with a dash at phase 0.
            ringPaint.pathEffect = DashPathEffect(floatArrayOf(s * 0.08f, s * 0.055f), 0f)
            canvas.drawCircle(s / 2f, s / 2f, s * 0.30f, ringPaint)
            val label = Paint(ink).apply { textSize = s * 0.34f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
            // Only the first character is drawn. If the chosen string is empty, nothing is drawn.
            val glyph = (code.id ?: code.type.code).take(1)
            // Adding -(ascent+descent)/2 to the middle puts the glyph's vertical center at the
            // tile center. Ascent is negative, so the baseline moves below the middle.
            canvas.drawText(glyph, s / 2f, s / 2f - (label.descent() + label.ascent()) / 2, label)
        }
        PoiType.RESPAWN -> { // circling arrow + arrowhead
            val o = RectF(s * 0.28f, s * 0.28f, s * 0.72f, s * 0.72f)
            // Sweeps 280 degrees clockwise from 200 degrees. The 80 degree gap at the upper left
            // is where the arrowhead is drawn.
            canvas.drawArc(o, 200f, 280f, false, linePaint)
            val head = Path().apply { moveTo(s * 0.22f, s * 0.36f); lineTo(s * 0.32f, s * 0.24f); lineTo(s * 0.40f, s * 0.38f); close() }
            canvas.drawPath(head, ink)
        }
        else -> { // fallback letter
            val label = Paint(ink).apply { textSize = s * 0.50f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
            val glyph = (code.id ?: code.type.code).take(1)
            canvas.drawText(glyph, s / 2f, s / 2f - (label.descent() + label.ascent()) / 2, label)
        }
    }
    // Origin badge at the bottom right (only when kind != null).
    if (kind != null) drawKindBadge(canvas, s, kind)
    return bmp
}

/** Closed box with its lid, as lines. */
private fun drawClosedBox(canvas: Canvas, s: Float, line: Paint) {
    canvas.drawRect(s * 0.28f, s * 0.38f, s * 0.72f, s * 0.70f, line)
    canvas.drawLine(s * 0.28f, s * 0.48f, s * 0.72f, s * 0.48f, line)
    canvas.drawLine(s * 0.50f, s * 0.38f, s * 0.50f, s * 0.70f, line)
}

/** Round badge at the bottom right: QR = corner squares, virtual = locator waves, physical = rectangle with a circle. */
private fun drawKindBadge(canvas: Canvas, s: Float, kind: PoiKind) {
    val r = s * 0.20f
    // Badge center sits one percent in from the bottom-right corner. At 96 px, r is 19.2 and cx =
    // cy = 75.84.
    val cx = s - r - s * 0.01f
    val cy = s - r - s * 0.01f
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BADGE_COLOR }
    canvas.drawCircle(cx, cy, r, fill)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = s * 0.03f }
    canvas.drawCircle(cx, cy, r, ring)
    val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    val stroke = Paint(glyph).apply { style = Paint.Style.STROKE; strokeWidth = s * 0.025f; strokeCap = Paint.Cap.ROUND }
    when (kind) {
        PoiKind.QR -> { // 3 corner squares + a peg
            val q = r * 0.42f
            val gap = r * 0.10f
            // The lower-right quadrant gets no outlined square; the small filled square below
            // takes that place.
            for ((dx, dy) in listOf(-1 to -1, 1 to -1, -1 to 1)) {
                val ox = if (dx < 0) cx - gap - q else cx + gap
                val oy = if (dy < 0) cy - gap - q else cy + gap
                canvas.drawRect(ox, oy, ox + q, oy + q, stroke)
            }
            // The filled square is 0.45 q wide, placed at the inner corner of the empty
            // lower-right quadrant.
            canvas.drawRect(cx + gap, cy + gap, cx + gap + q * 0.45f, cy + gap + q * 0.45f, glyph)
        }
        PoiKind.VIRTUAL -> { // dot + locator waves rising above it
            canvas.drawCircle(cx, cy + r * 0.45f, r * 0.13f, glyph)
            for (k in listOf(0.45f, 0.80f)) {
                val wr = RectF(cx - r * k, cy + r * 0.45f - r * k, cx + r * k, cy + r * 0.45f + r * k)
                // Android angles run clockwise from three o'clock, so 225 to 315 degrees is the
                // upper quarter, giving waves rising above the dot.
                canvas.drawArc(wr, 225f, 90f, false, stroke)
            }
        }
        PoiKind.PHYSICAL -> { // rectangle with a circle above it
            canvas.drawRect(cx - r * 0.5f, cy - r * 0.15f, cx + r * 0.5f, cy + r * 0.5f, stroke)
            canvas.drawCircle(cx, cy - r * 0.38f, r * 0.17f, glyph)
        }
    }
}

/** The marker image, small, as a Compose image. */
@Composable
fun PoiIcon(code: PoiCode, size: Dp = 32.dp, kind: PoiKind? = null) {
    // Always rendered at ICON_PX and scaled into the composable's size, so the sharpness does not
    // depend on the size parameter. The bitmap is rebuilt on every call.
    val img = poiBitmap(code, ICON_PX, kind).asImageBitmap()
    // The destination size is the canvas size truncated to whole pixels.
    Canvas(modifier = Modifier.size(size)) { drawImage(img, dstSize = IntSize(this.size.width.toInt(), this.size.height.toInt())) }
}

/** Unique markers: control point, base and flag. */
val PoiCode.unique: Boolean
    get() = type == PoiType.CONTROL_POINT || type == PoiType.BASE || type == PoiType.FLAG
