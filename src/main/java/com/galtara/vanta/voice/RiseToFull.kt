/*
 * Suspends until the rise Animatable completes its tween to full.
 */
package com.galtara.vanta.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate rise to 1 over 240ms. */
internal suspend fun riseToFull(rise: Animatable<Float, AnimationVector1D>) {
    // Uses the same 240ms duration as the scrim fade.
    rise.animateTo(1f, tween(240))
}
