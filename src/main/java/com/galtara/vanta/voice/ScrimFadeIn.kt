/*
 * Animates the scrim Animatable toward a fixed target and suspends until it finishes.
 */
package com.galtara.vanta.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fade the scrim in to 0.6 over 240ms. */
internal suspend fun scrimFadeIn(scrim: Animatable<Float, AnimationVector1D>) {
    // The animation starts from the scrim's current value, not from zero.
    scrim.animateTo(0.6f, tween(240))
}
