/*
 * Vanta's look: the colours and sizes of the dark glass style, the glass surface itself, the
 * spring that every Vanta motion uses, and the theme that the live overlays draw inside.
 */
package com.galtara.vanta.core

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colours and sizes of the Vanta look. */
object VantaTokens {
    val surface = Color(0xFF0B0D14)
    val text = Color(0xFFF2F4FA)
    val textDim = Color(0xFF9AA1B5)
    val edge = Color(0xFF8FD3FF)
    val edgeDim = Color(0xFF2B4A73)
    val glow = Color(0xFF5AB8FF)
    val danger = Color(0xFFFF6B6B)

    val radiusChip = 22.dp
    val radiusOrb = 999.dp
    val railWidth = 72.dp
    val railHeight = 4.dp
    val edgeWidth = 1.5.dp
}

/** Dark glass: the surface colour at [tintAlpha] in a rounded shape with a faint edge. */
fun Modifier.vantaGlass(cornerRadius: Dp = 28.dp, tintAlpha: Float): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    return clip(shape)
        .background(VantaTokens.surface.copy(alpha = tintAlpha), shape)
        .border(1.dp, VantaTokens.edge.copy(alpha = 0.25f), shape)
}

/** The springy, barely overshooting motion of every Vanta transition. */
fun <T> vantaSpring(): SpringSpec<T> = spring(dampingRatio = 0.78f, stiffness = 320f)

/** The live overlays draw straight over what's behind them: the look is all in [VantaTokens]. */
@Composable
fun VantaLiveTheme(content: @Composable () -> Unit) {
    content()
}
