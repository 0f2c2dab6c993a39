package de.fenvizo.ui.theme

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.fenvizo.R

private val Barlow = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_medium, FontWeight.Medium),
    Font(R.font.barlow_semibold, FontWeight.SemiBold),
)
private val BarlowCondensed = FontFamily(
    Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
)
private val ChakraPetch = FontFamily(
    Font(R.font.chakra_petch_medium, FontWeight.Medium),
    Font(R.font.chakra_petch_semibold, FontWeight.SemiBold),
    Font(R.font.chakra_petch_bold, FontWeight.Bold),
    Font(R.font.chakra_petch_bold_italic, FontWeight.Bold, FontStyle.Italic),
)
private val IbmPlexSans = FontFamily(Font(R.font.ibm_plex_sans, FontWeight.Normal))
private val Rajdhani = FontFamily(
    Font(R.font.rajdhani_medium, FontWeight.Medium),
    Font(R.font.rajdhani_semibold, FontWeight.SemiBold),
    Font(R.font.rajdhani_bold, FontWeight.Bold),
)

/** The designs the settings offer, each named by its design_* strings. */
object Designs {
    val all: List<FenviZoDesign> = listOf(
        FenviZoDesign(
            id = "ember_dark", nameRes = R.string.design_ember_dark,
            descriptionRes = R.string.design_ember_dark_description,
            background = Color(0xFF16110E), surface = Color(0xFF221A15), surfaceDeep = Color(0xFF0F0B09),
            track = Color(0xFF3A2D25), line = Color(0xFF4A3A30),
            text = Color(0xFFFFF3EA), textSoft = Color(0xFFD9C4B5), textMuted = Color(0xFF9A8678),
            accent = Color(0xFFFF6A2A), onAccent = Color(0xFF1A0E07), accentGround = Color(0x33FF6A2A),
            displayFont = BarlowCondensed, bodyFont = Barlow,
            buttonShape = RoundedCornerShape(10.dp), tileShape = RoundedCornerShape(12.dp), smallShape = RoundedCornerShape(6.dp),
            frame = FrameStyle.DOCKED, gauges = GaugeStyle.STRIP,
        ),
        FenviZoDesign(
            id = "ember_light", nameRes = R.string.design_ember_light,
            descriptionRes = R.string.design_ember_light_description,
            background = Color(0xFFF6F1EA), surface = Color(0xFFFFFFFF), surfaceDeep = Color(0xFFEDE4D8),
            track = Color(0xFFE2D6C7), line = Color(0xFFD3C4B2),
            text = Color(0xFF2E2925), textSoft = Color(0xFF5C5048), textMuted = Color(0xFF8C7F74),
            accent = Color(0xFFE0541A), onAccent = Color(0xFFFFFFFF), accentGround = Color(0x1FE0541A),
            displayFont = BarlowCondensed, bodyFont = Barlow,
            buttonShape = RoundedCornerShape(10.dp), tileShape = RoundedCornerShape(12.dp), smallShape = RoundedCornerShape(6.dp),
            frame = FrameStyle.FLOATING, gauges = GaugeStyle.TILES, light = true,
        ),
        FenviZoDesign(
            id = "halo", nameRes = R.string.design_halo, descriptionRes = R.string.design_halo_description,
            background = Color(0xFF0B1220), surface = Color(0xFF131D30), surfaceDeep = Color(0xFF070C16),
            track = Color(0xFF22304A), line = Color(0xFF2C3C5A),
            text = Color(0xFFEAF4FF), textSoft = Color(0xFFB5C8E0), textMuted = Color(0xFF7589A6),
            accent = Color(0xFF4FC3FF), onAccent = Color(0xFF04121E), accentGround = Color(0x264FC3FF),
            displayFont = Rajdhani, bodyFont = IbmPlexSans,
            buttonShape = RoundedCornerShape(18.dp), tileShape = RoundedCornerShape(18.dp), smallShape = RoundedCornerShape(9.dp),
            glow = true, frame = FrameStyle.EDGE_LIT, gauges = GaugeStyle.GLOW,
        ),
        FenviZoDesign(
            id = "plasma", nameRes = R.string.design_plasma, descriptionRes = R.string.design_plasma_description,
            background = Color(0xFF120A1C), surface = Color(0xFF1D1230), surfaceDeep = Color(0xFF0B0612),
            track = Color(0xFF33224D), line = Color(0xFF45305F),
            text = Color(0xFFF7EEFF), textSoft = Color(0xFFD0BDE8), textMuted = Color(0xFF9783B0),
            accent = Color(0xFFFF3FD2), onAccent = Color(0xFF1E0319), accentGround = Color(0x29FF3FD2),
            displayFont = ChakraPetch, bodyFont = IbmPlexSans,
            buttonShape = CutCornerShape(8.dp), tileShape = CutCornerShape(10.dp), smallShape = CutCornerShape(4.dp),
            glow = true, frame = FrameStyle.SPECTRUM, gauges = GaugeStyle.HEX,
        ),
        FenviZoDesign(
            id = "recoil_dark", nameRes = R.string.design_recoil_dark,
            descriptionRes = R.string.design_recoil_dark_description,
            background = Color(0xFF0C0C0E), surface = Color(0xFF18181C), surfaceDeep = Color(0xFF060607),
            track = Color(0xFF2A2A30), line = Color(0xFF34343C),
            text = Color(0xFFFFFFFF), textSoft = Color(0xFFC8C8D0), textMuted = Color(0xFF8A8A94),
            accent = Color(0xFFE3262E), onAccent = Color(0xFFFFFFFF), accentGround = Color(0x26E3262E),
            displayFont = BarlowCondensed, bodyFont = Barlow,
            buttonShape = RoundedCornerShape(4.dp), tileShape = RoundedCornerShape(6.dp), smallShape = RoundedCornerShape(3.dp),
            frame = FrameStyle.HAIRLINE, gauges = GaugeStyle.STRIP,
        ),
        FenviZoDesign(
            id = "recoil_light", nameRes = R.string.design_recoil_light,
            descriptionRes = R.string.design_recoil_light_description,
            background = Color(0xFFFFFFFF), surface = Color(0xFFF3F3F5), surfaceDeep = Color(0xFFE8E8EC),
            track = Color(0xFFDADADF), line = Color(0xFFCACAD0),
            text = Color(0xFF111114), textSoft = Color(0xFF44444C), textMuted = Color(0xFF7A7A84),
            accent = Color(0xFFD81E27), onAccent = Color(0xFFFFFFFF), accentGround = Color(0x1AD81E27),
            displayFont = BarlowCondensed, bodyFont = Barlow,
            buttonShape = RoundedCornerShape(4.dp), tileShape = RoundedCornerShape(6.dp), smallShape = RoundedCornerShape(3.dp),
            frame = FrameStyle.HAIRLINE, gauges = GaugeStyle.TILES, light = true,
        ),
        FenviZoDesign(
            id = "signal", nameRes = R.string.design_signal, descriptionRes = R.string.design_signal_description,
            background = Color(0xFF000000), surface = Color(0xFF111111), surfaceDeep = Color(0xFF000000),
            track = Color(0xFF2B2B2B), line = Color(0xFF3A3A3A),
            text = Color(0xFFFFFFFF), textSoft = Color(0xFFE0E0E0), textMuted = Color(0xFFA0A0A0),
            accent = Color(0xFFFFD400), onAccent = Color(0xFF000000), accentGround = Color(0x33FFD400),
            displayFont = Rajdhani, bodyFont = IbmPlexSans,
            buttonShape = RoundedCornerShape(0.dp), tileShape = RoundedCornerShape(0.dp), smallShape = RoundedCornerShape(0.dp),
            frame = FrameStyle.TECHNICAL, gauges = GaugeStyle.STRIP,
        ),
    )

    /** The design with [id]; the first one for an unknown id. */
    fun byId(id: String): FenviZoDesign = all.firstOrNull { it.id == id } ?: all.first()
}
