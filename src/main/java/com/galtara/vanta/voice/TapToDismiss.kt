/*
 * Turns any tap in this pointer input area into the voice screen's leave path, passing every piece
 * of shared state through unchanged.
 */
package com.galtara.vanta.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** A tap closes the screen through the same leave path the drag uses. */
internal suspend fun PointerInputScope.tapToDismiss(
    assistant: Assistant,
    scope: CoroutineScope,
    leaving: MutableState<Boolean>,
    scrim: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    rise: Animatable<Float, AnimationVector1D>,
) {
    // detectTapGestures keeps running for the whole pointer input, so every tap calls
    // voiceScreenLeave again, including one made while leaving.
    detectTapGestures(onTap = {
        voiceScreenLeave(assistant, scope, leaving, scrim, onDismiss, rise)
    })
}
