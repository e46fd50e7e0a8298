/*
 * Follows a vertical drag in the shared drag state and, on release, either leaves the voice screen
 * or snaps the drag back.
 */
package com.galtara.vanta.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * dismissPx is in the same pixel units as dy.
 */
internal suspend fun PointerInputScope.dragToDismiss(
    dismissPx: Float,
    drag: MutableState<Float>,
    assistant: Assistant,
    scope: CoroutineScope,
    leaving: MutableState<Boolean>,
    scrim: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    rise: Animatable<Float, AnimationVector1D>,
) {
    // Downward drag accumulates (never below 0); releasing past dismissPx leaves, otherwise the drag resets.
    detectVerticalDragGestures(
        onVerticalDrag = { change, dy ->
            drag.value = (drag.value + dy).coerceAtLeast(0f)
            change.consume()
        },
        onDragEnd = {
            if (drag.value > dismissPx) voiceScreenLeave(assistant, scope, leaving, scrim, onDismiss, rise)
            else drag.value = 0f
        },
        onDragCancel = { drag.value = 0f },
    )
}
