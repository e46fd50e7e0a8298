/*
 * Draws the voice overlay: a scrim fades in, and a bottom-anchored sheet springs up holding the
 * conversation text, an answer card, the orb and a rail. VoiceScreen collects the assistant's ui
 * and level flows and passes them down. Conversation picks what text to show from the state and
 * transcript, and RevealText paces the answer in word by word. Orb turns state and level into
 * animated size, wobble and glow. Every dismissal, a tap (tapToDismiss) or a long drag
 * (dragToDismiss), goes through voiceScreenLeave(), which cancels the assistant, animates the scrim
 * and sheet out, and only then calls onDismiss. Cards and chips
 * carry click handlers so their taps do not reach the scrim's tap detector.
 */
package com.galtara.vanta.voice

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.VoiceLoop
import com.galtara.vanta.core.vantaGlass
import com.galtara.vanta.core.vantaSpring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Gives each call site its own remembered interaction source, so every clickable can run with no
 * indication while keeping a stable source across recompositions.
 */
@Composable
private fun noRipple() = remember { MutableInteractionSource() }

/** Voice overlay: a dimming scrim with the conversation and the orb rising from the bottom.
 *  Tapping the scrim or dragging the sheet down far enough dismisses it. */
@Composable
fun VoiceScreen(
    assistant: Assistant,
    onDismiss: () -> Unit,
    onOpenHub: () -> Unit,
) {
    val ui by assistant.ui.collectAsState()
    val level by assistant.level.collectAsState()
    val scope = rememberCoroutineScope()
    // Alpha of the black backdrop: 0 → 0.6 on entry, back to 0 on exit.
    val scrim = remember { Animatable(0f) }
    // Hidden fraction of the sheet: at 1 it sits 520 dp lower at 40% alpha, at 0 it is in place
    // and fully opaque.
    val rise = remember { Animatable(1f) }
    // Set on the first voiceScreenLeave() call, so a tap and a drag ending together cannot cancel
    // the assistant or call onDismiss twice.
    val leaving = remember { mutableStateOf(false) }
    // Drag distance needed to dismiss; for example, 120 dp is 360 px at density 3.
    val dismissPx = with(LocalDensity.current) { 120.dp.toPx() }
    // Accumulated downward drag in px; the drag handler clamps it at zero, so dragging up never
    // lifts the sheet above its resting place.
    val drag = remember { mutableStateOf(0f) }

    // Runs once on entry; the scrim fade is launched as a child so it runs alongside the rise
    // spring rather than before it.
    LaunchedEffect(Unit) {
        launch { scrimFadeIn(scrim) }
        rise.animateTo(0f, vantaSpring())
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrim.value))
            .pointerInput(Unit) {
                // Any tap that a child's clickable has not consumed dismisses the overlay.
                tapToDismiss(assistant, scope, leaving, scrim, onDismiss, rise)
            }
            .pointerInput(Unit) {
                // On release, the total drag is compared with dismissPx; short drags reset drag to
                // 0, and the spring below then eases the sheet back.
                dragToDismiss(dismissPx, drag, assistant, scope, leaving, scrim, onDismiss, rise)
            },
    ) {
        // Follows drag through a spring, so the sheet trails the finger slightly and settles
        // smoothly after a reset.
        val dragOffset by animateFloatAsState(drag.value, spring(stiffness = 380f), label = "drag")

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .graphicsLayer {
                    // Worked example at density 3 with rise 0.5: 0.5 × 1560 px = 780 px, plus the
                    // drag offset, at alpha 0.7.
                    translationY = rise.value * 520.dp.toPx() + dragOffset
                    alpha = 1f - rise.value * 0.6f
                },
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In setup mode the setup card replaces the conversation, and the orb below is forced
            // to IDLE whatever the loop reports.
            if (ui.needsSetup) SetupCard(onOpenHub)
            else Conversation(ui, onOpenHub)

            Spacer(Modifier.height(8.dp))

            Orb(
                state = if (ui.needsSetup) VoiceLoop.State.IDLE else ui.state,
                level = level,
                modifier = Modifier
                    .size(200.dp)
                    .clickable(interactionSource = noRipple(), indication = null) {
                        // The same orb tap opens the hub in setup mode and otherwise goes to
                        // assistant.tapOrb().
                        if (ui.needsSetup) onOpenHub() else assistant.tapOrb()
                    },
            )

            // The rail brightens only while listening.
            EdgeRail(active = ui.state == VoiceLoop.State.LISTENING)
            Spacer(Modifier.height(6.dp))
        }
    }
}

/** Runs once: stops the assistant, fades the scrim, drops the sheet, then dismisses. */
internal fun voiceScreenLeave(
    assistant: Assistant,
    scope: CoroutineScope,
    leaving: MutableState<Boolean>,
    scrim: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    rise: Animatable<Float, AnimationVector1D>,
) {
    if (leaving.value) return
    leaving.value = true
    // Cancelling before the exit animation starts stops the assistant at once instead of 240
    // ms later.
    assistant.cancel()
    scope.launch {
        // The sheet drop runs in parallel, and onDismiss waits only on the scrim fade; both
        // tweens last 240 ms, so they finish together.
        launch { riseToFull(rise) }
        scrim.animateTo(0f, tween(240))
        onDismiss()
    }
}

@Composable
private fun Conversation(ui: Assistant.Ui, onSettings: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StatusLabel(ui.state)

        Spacer(Modifier.height(10.dp))

        // A non-empty transcript always wins. Otherwise a placeholder comes from the state. IDLE
        // with a null hint, THINKING, SPEAKING and ERROR all show an empty string.
        val said = ui.transcript.ifEmpty {
            when (ui.state) {
                VoiceLoop.State.IDLE -> ui.hint ?: ""
                VoiceLoop.State.LISTENING -> "Listening"
                VoiceLoop.State.TRANSCRIBING -> "…"
                else -> ""
            }
        }
        // Placeholder text is dim and 22 sp, while real speech is full colour and 30 sp. Either is
        // cut at four lines.
        BasicText(
            text = said,
            style = TextStyle(
                color = if (ui.transcript.isEmpty()) VantaTokens.textDim else VantaTokens.text,
                fontSize = if (ui.transcript.isEmpty()) 22.sp else 30.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center,
                lineHeight = 36.sp,
            ),
            maxLines = 4,
        )

        // Shown only while there is an answer; on enter it slides up from a third of its own
        // height below.
        AnimatedVisibility(
            visible = ui.answer.isNotEmpty(),
            enter = fadeIn(tween(240)) + slideInVertically(vantaSpring()) { it / 3 },
            exit = fadeOut(tween(140)) + slideOutVertically { it / 3 },
        ) {
            Box(
                Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .vantaGlass(
                        tintAlpha = if (ui.state == VoiceLoop.State.SPEAKING) 0.8f else 0.25f,
                    )
                    // Only here to stop the scrim's click-dismiss from reading an answer tap.
                    .clickable(interactionSource = noRipple(), indication = null) {}
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 18.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                RevealText(ui.answer)
            }
        }

        // The error line and the configure chip appear only in ERROR; a null error renders as
        // empty text.
        if (ui.state == VoiceLoop.State.ERROR) {
            Spacer(Modifier.height(16.dp))
            BasicText(
                text = ui.error ?: "",
                style = TextStyle(color = VantaTokens.danger, fontSize = 16.sp, textAlign = TextAlign.Center),
                maxLines = 4,
            )
            Spacer(Modifier.height(12.dp))
            Chip("configure", onSettings)
        }

        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun StatusLabel(state: VoiceLoop.State) {
    // Every state is listed with no else branch, so the when expression has to cover each state to
    // compile.
    val label = when (state) {
        VoiceLoop.State.LISTENING -> "listening"
        VoiceLoop.State.TRANSCRIBING -> "hearing you"
        VoiceLoop.State.IDLE -> "vanta"
        VoiceLoop.State.THINKING -> "thinking"
        VoiceLoop.State.SPEAKING -> "speaking"
        VoiceLoop.State.ERROR -> "stalled"
    }
    // Locale.ROOT keeps the uppercase labels the same on every device, unaffected by
    // locale-specific case rules such as Turkish dotted I.
    BasicText(
        label.uppercase(Locale.ROOT),
        style = TextStyle(
            color = if (state == VoiceLoop.State.ERROR) VantaTokens.danger else VantaTokens.edge,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 3.sp,
        ),
    )
}

/** Words settle in one by one, not linear, not mechanical. Paces itself off the
 *  punctuation it's reading, so a sentence lands on its full stop. */
@Composable
private fun RevealText(full: String) {
    // The lookbehind splits right after each whitespace character, keeping it on the word before,
    // so joining the tokens rebuilds the exact text; "Hi, there." becomes "Hi, " and "there.".
    val tokens = remember(full) { full.split(Regex("(?<=\\s)")) }
    // Keyed on the text, so a new answer starts again from zero words.
    var shown by remember(full) { mutableIntStateOf(0) }

    // Restarts whenever the answer changes. Before each token appears, the loop waits 110 ms if
    // that token ends in . , ? or ! and 42 ms otherwise. For "Hi, there." both waits are 110 ms.
    LaunchedEffect(full) {
        while (shown < tokens.size) {
            val prev = tokens[shown].trimEnd()
            val stop = prev.lastOrNull() in listOf('.', ',', '?', '!')
            delay(if (stop) 110L else 42L)
            shown += 1
        }
    }

    // Always a prefix of the answer, growing one token per step.
    BasicText(
        text = tokens.take(shown).joinToString(""),
        style = TextStyle(color = VantaTokens.text, fontSize = 19.sp, lineHeight = 27.sp),
    )
}

/** Shown in place of the conversation while the assistant still needs setup. */
@Composable
private fun SetupCard(onSettings: () -> Unit) {
    // The empty click handler catches taps on the card so they never fall through to the scrim.
    Column(
        Modifier
            .padding(horizontal = 24.dp)
            .fillMaxWidth()
            .vantaGlass(tintAlpha = 0.4f)
            .clickable(interactionSource = noRipple(), indication = null) {}
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicText(
            "Bring your own AI",
            style = TextStyle(color = VantaTokens.text, fontSize = 26.sp, fontWeight = FontWeight.Light),
        )
        Spacer(Modifier.height(10.dp))
        BasicText(
            "Vanta Voice has no brain of its own. Point it at any OpenAI-compatible endpoint or your Zo, and it answers with that. Your key stays on this phone.",
            style = TextStyle(
                color = VantaTokens.textDim,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
            ),
        )
        Spacer(Modifier.height(18.dp))
        // Opens the hub through the same callback as the orb tap in setup mode.
        Chip("Open VantaHub", onSettings)
    }
    // Sits outside the card, leaving a gap above the orb.
    Spacer(Modifier.height(12.dp))
}

/**
 * Glass pill button with no press indication; its clickable also absorbs the tap, so the scrim
 * stays open.
 */
@Composable
private fun Chip(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .vantaGlass(cornerRadius = VantaTokens.radiusChip, tintAlpha = 0.5f)
            .clickable(interactionSource = noRipple(), indication = null, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        BasicText(
            label,
            style = TextStyle(color = VantaTokens.edge, fontSize = 15.sp, fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
private fun EdgeRail(active: Boolean) {
    // Full alpha while active, 0.55 otherwise, easing between them over 240 ms.
    val a by animateFloatAsState(if (active) 1f else 0.55f, tween(240), label = "rail")
    Box(
        modifier = Modifier
            .width(VantaTokens.railWidth)
            .height(VantaTokens.railHeight)
            .drawBehind {
                // The glow is drawn behind the bar, extending 8 px (raw pixels, not dp) past each
                // edge. A corner radius of height + 8 fully rounds its ends, and its alpha is a
                // quarter of the bar's.
                drawRoundRect(
                    color = VantaTokens.glow.copy(alpha = a * 0.25f),
                    topLeft = Offset(-8f, -8f),
                    size = Size(size.width + 16f, size.height + 16f),
                    cornerRadius = CornerRadius(size.height + 8f),
                )
            }
            .background(VantaTokens.edge.copy(alpha = a), RoundedCornerShape(VantaTokens.radiusOrb)),
    )
}

/** The voice orb: a wobbling blob whose size, wobble and glow follow the loop state and the
 *  input level, with expanding rings while speaking. */
@Composable
fun Orb(state: VoiceLoop.State, level: Float, modifier: Modifier = Modifier) {
    // Smooths the raw input level with a bouncy spring so scale, wobble and glow do not jitter
    // with every sample.
    val lvl by animateFloatAsState(level, spring(dampingRatio = 0.6f, stiffness = 700f), label = "lvl")
    val transition = rememberInfiniteTransition(label = "orb")
    // Linear and restarting, it drives the outline's harmonics, so the blob keeps shifting shape.
    val phase by transition.animateFloat(
        0f,
        2f * PI.toFloat(),
        infiniteRepeatable(tween(4200, easing = LinearEasing)),
        label = "phase",
    )
    // Swings 0 → 1 → 0, 1500 ms each way; only THINKING reads it, for scale and glow.
    val pulse by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "pulse",
    )
    // Sawtooth from 0 to 1 every 1600 ms, driving the speaking rings.
    val ripple by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1600, easing = LinearEasing)),
        label = "ripple",
    )

    // Target scale per state; LISTENING at level 0.5 aims for 1.175. The THINKING target moves
    // with pulse on every frame, so the spring keeps chasing it.
    val scale by animateFloatAsState(
        when (state) {
            VoiceLoop.State.LISTENING -> 1f + lvl * 0.35f
            VoiceLoop.State.TRANSCRIBING -> 0.94f
            VoiceLoop.State.IDLE -> 0.88f
            VoiceLoop.State.THINKING -> 0.9f + pulse * 0.12f
            VoiceLoop.State.SPEAKING -> 1.02f
            VoiceLoop.State.ERROR -> 0.82f
        },
        vantaSpring(),
        label = "scale",
    )
    // Multiplier on the harmonic sum below; LISTENING at full level gives 0.35 + 2.4 = 2.75.
    val wobble by animateFloatAsState(
        when (state) {
            VoiceLoop.State.LISTENING -> 0.35f + lvl * 2.4f
            VoiceLoop.State.TRANSCRIBING -> 0.9f
            VoiceLoop.State.THINKING -> 0.5f
            VoiceLoop.State.SPEAKING -> 0.7f
            else -> 0.2f
        },
        vantaSpring(),
        label = "wobble",
    )
    // Uses a short tween rather than a spring, so glow tracks level changes quickly.
    val glow by animateFloatAsState(
        when (state) {
            VoiceLoop.State.LISTENING -> 0.55f + lvl * 0.45f
            VoiceLoop.State.THINKING -> 0.4f + pulse * 0.35f
            VoiceLoop.State.SPEAKING -> 0.85f
            VoiceLoop.State.ERROR -> 0.35f
            else -> 0.45f
        },
        tween(140),
        label = "glow",
    )
    val color = if (state == VoiceLoop.State.ERROR) VantaTokens.danger else VantaTokens.glow
    // The outline churns faster while the assistant is working.
    val speed = if (state == VoiceLoop.State.TRANSCRIBING || state == VoiceLoop.State.THINKING) 2.2f else 1f

    Canvas(modifier) {
        val c = center
        // Base radius is 24% of the smaller side times scale; a 200 dp canvas at density 3 is 600
        // px, giving r = 144 at scale 1.
        val r = size.minDimension * 0.24f * scale

        // A soft halo fades to transparent at 2.1 × r.
        val halo = r * 2.1f
        drawCircle(
            brush = Brush.radialGradient(
                0f to color.copy(alpha = glow * 0.55f),
                0.45f to color.copy(alpha = glow * 0.16f),
                1f to Color.Transparent,
                center = c,
                radius = halo,
            ),
            radius = halo,
            center = c,
        )

        if (state == VoiceLoop.State.SPEAKING) {
            for (i in 0 until 3) {
                // Three rings spaced a third of a cycle apart. With ripple 0.8, ring 1 has p =
                // 0.133. As p grows, a ring widens from r to 2.1 r, fades out and thins from 2.5
                // dp to 1 dp.
                val p = (ripple + i / 3f) % 1f
                drawCircle(
                    color = color.copy(alpha = (1f - p) * 0.55f),
                    radius = (1.1f * p + 1f) * r,
                    center = c,
                    style = Stroke((2.5f - p * 1.5f).dp.toPx()),
                )
            }
        }

        // Closed outline of 72 segments, radius modulated by three sine harmonics.
        val path = Path()
        // The inclusive range gives 73 points, and the last point lands back on the first, so
        // close() adds no visible seam.
        for (i in 0..72) {
            val angle = i / 72f * 2f * PI.toFloat()
            val ph = phase * speed
            // The harmonic amplitudes add up to at most 0.14, so k stays within 1 ± 0.14 × wobble;
            // at wobble 2.75 the radius can swing about ±38%.
            val k = wobble * (
                sin(3f * angle + ph) * 0.07f +
                    sin(5f * angle - 1.7f * ph) * 0.045f +
                    sin(8f * angle + ph * 2.3f) * 0.025f
                ) + 1f
            val rr = k * r
            val x = c.x + cos(angle) * rr
            val y = c.y + rr * sin(angle)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()

        // The fill's gradient centre is offset up and to the left of the blob's centre, so the
        // white core reads as a highlight.
        drawPath(
            path,
            Brush.radialGradient(
                0f to Color.White.copy(alpha = 0.95f),
                0.35f to color.copy(alpha = 0.95f),
                0.8f to VantaTokens.edgeDim.copy(alpha = 0.9f),
                1f to VantaTokens.surface,
                center = Offset(c.x - 0.25f * r, c.y - 0.3f * r),
                radius = r * 1.35f,
            ),
        )
        // The outline is stroked over the fill with the same path, so edge and body always match.
        drawPath(
            path,
            color = color.copy(alpha = 0.9f),
            style = Stroke(VantaTokens.edgeWidth.toPx()),
        )
    }
}
