package de.fenvizo.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.isUnspecified

/**
 * Each overflowing layout lowers the scale by this much; from 1.0 it reaches the 0.75 floor in
 * five steps (0.95, 0.90, 0.85, 0.80, 0.75).
 */
private const val SHRINK_STEP = 0.05f
const val SHRINK_MIN_SHARE = 0.75f

/**
 * Text that makes itself fit instead of silently ellipsizing — but only down to a defined
 * minimum, so nothing ever shrinks into illegibility.
 *
 * The text is hidden until its size has settled, so no frame at full size is shown.
 * The rendered copy always derives from [style] at 100%, so steps are not compounded.
 */
@Composable
fun ShrinkText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    minShare: Float = SHRINK_MIN_SHARE,
) {
    // Current scale of the style; reset when the text or its size changes.
    val share = remember(text, style.fontSize, style.letterSpacing) { mutableFloatStateOf(1f) }
    // Whether the size has settled; the text is drawn only then.
    val drawn = remember(text, style.fontSize, style.letterSpacing) { mutableStateOf(false) }
    // At the floor, wrapping and the caller's maxLines take over.
    val atFloor = share.floatValue <= minShare
    // Scaled from the caller's style every time, so 0.90 means 90% of the original, not 95% of
    // 95%.
    val scaled = style.copy(
        fontSize = if (style.fontSize.isUnspecified) style.fontSize else style.fontSize * share.floatValue,
        letterSpacing = if (style.letterSpacing.isUnspecified) {
            // An unspecified value is passed through unchanged, since it cannot be multiplied.
            style.letterSpacing
        } else {
            style.letterSpacing * share.floatValue
        },
        lineHeight = if (style.lineHeight.isUnspecified) {
            style.lineHeight
        } else {
            style.lineHeight * share.floatValue
        },
    )
    // Above the floor the text is kept to one unwrapped line, so too much width shows up as
    // didOverflowWidth rather than as wrapping.
    Text(
        text = text,
        maxLines = if (atFloor) maxLines else 1,
        overflow = overflow,
        softWrap = atFloor,
        style = scaled,
        textAlign = textAlign,
        modifier = modifier.drawWithContent { if (drawn.value) drawContent() },
        onTextLayout = { result ->
            if (!atFloor && result.didOverflowWidth) {
                // Clamped so the last step lands exactly on minShare, which makes atFloor true and
                // stops further shrinking.
                share.floatValue = maxOf(minShare, share.floatValue - SHRINK_STEP)
            } else {
                // Fits, or is already at the floor, so the size has settled and may be shown.
                drawn.value = true
            }
        },
    )
}
