/*
 * Turns pinch and drag gestures into zoom and offset changes for the tree, keeping the scale
 * within 0.18–2.5. Rotation is ignored.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFamilyZoomAndPan(
    currentScale: State<Float>,
    offset: MutableState<Offset>,
    zoomHandler: State<(Float) -> Unit>
) {
    detectTransformGestures { centroid, pan, zoom, rotation ->
        val z = (currentScale.value * zoom).coerceIn(.18f, 2.5f); val k = z / currentScale.value
        // Scales the offset's distance from the centroid by k, so the content under the fingers
        // stays put, then adds the pan.
        offset.value = Offset(centroid.x + (offset.value.x - centroid.x) * k + pan.x, centroid.y + (offset.value.y - centroid.y) * k + pan.y)
        // The handler is called only when the clamped scale differs, so a pan alone or a pinch at
        // a limit does not trigger a zoom update.
        if (z != currentScale.value) zoomHandler.value(z)
    }
}

/**
 * The pointer-input block of the tree: pinch and pan through detectFamilyZoomAndPan.
 */
internal fun familyTreeGesture(
    currentScale: State<Float>,
    offset: MutableState<Offset>,
    zoomHandler: State<(Float) -> Unit>
): suspend PointerInputScope.() -> Unit = { detectFamilyZoomAndPan(currentScale, offset, zoomHandler) }
