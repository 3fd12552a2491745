/*
 * Shows a dialog in which a photo loaded from a Uri sits in a fixed square frame, can be zoomed by
 * pinch or slider and dragged, and on confirm has the square of the source bitmap under the frame
 * cut out and passed to onAccept. At zoom 1 the bitmap is fitted so that its shorter side fills
 * the frame. Zoom and pan are Compose state written by both the gesture handler and the slider,
 * and each of them clamps the pan so the photo keeps covering the frame. The accept handler
 * converts that zoom and pan back into bitmap pixels.
 */
package com.lorvaria.arbol

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Recorte cuadrado de una foto. La imagen se muestra en un marco fijo donde se
 * puede acercar y desplazar; al aceptar se entrega la parte visible del marco.
 */
@Composable
fun PhotoCropDialog(uri: Uri, onDismiss: () -> Unit, onAccept: (Bitmap) -> Unit) {
    val context = LocalContext.current
    // Keyed on the uri, so the photo loads once per uri rather than on every recomposition. Any
    // exception while loading becomes null, which selects the error branch below.
    val bitmap = remember(uri) {
        runCatching { Photos.preview(context, uri) }.getOrNull()
    }
    // Also keyed on the uri, so a new photo starts at zoom 1 with no pan instead of inheriting the
    // previous view.
    var zoom by remember(uri) { mutableFloatStateOf(1f) }
    var pan by remember(uri) { mutableStateOf(Offset.Zero) }
    val frameSize = 280.dp
    // Frame side in pixels, so that bitmap pixels and screen pixels can be compared in the fit,
    // clamp and crop arithmetic.
    val frameSizePx = with(LocalDensity.current) { frameSize.toPx() }
    // Cover scale: taking the larger ratio makes the bitmap's shorter side exactly match the
    // frame. For example, an 840 px frame and a 1200 by 900 bitmap give max(0.7, 0.933) = 0.933,
    // so the photo is shown at 1120 by 840.
    val minScale = bitmap
        ?.let { max(frameSizePx / it.width, frameSizePx / it.height) }
        ?: 1f

    // Limita el desplazamiento para que la imagen siga cubriendo el marco con el zoom dado.
    fun clamp(offset: Offset, nextZoom: Float): Offset {
        // With no bitmap there is nothing to move, so the pan collapses to zero.
        val b = bitmap ?: return Offset.Zero
        val scale = minScale * nextZoom
        // This is half of the scaled image's overhang beyond the frame, which is how far the
        // centered image may slide. In the 1200 by 900 example at zoom 1, maxX is (1120 − 840) / 2
        // = 140 and maxY is 0, so only horizontal panning is possible.
        val maxX = ((b.width * scale - frameSizePx) / 2f).coerceAtLeast(0f)
        val maxY = ((b.height * scale - frameSizePx) / 2f).coerceAtLeast(0f)
        return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), tonalElevation = 4.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Ajustar fotografía", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Acerca y mueve la imagen para centrar la cara.",
                    style = MaterialTheme.typography.bodySmall
                )
                if (bitmap != null) {
                    Box(
                        Modifier
                            .size(frameSize)
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .pointerInput(bitmap) {
                                // Handles pinch and drag together. The zoom is held to the
                                // slider's 1 to 4 range, and the pan limits are computed for the
                                // new zoom, so zooming out also pulls the image back inside the
                                // frame.
                                detectTransformGestures { _, panChange, zoomChange, _ ->
                                    val nextZoom = (zoom * zoomChange).coerceIn(1f, 4f)
                                    val scale = minScale * nextZoom
                                    val maxX = ((bitmap.width * scale - frameSizePx) / 2f).coerceAtLeast(0f)
                                    val maxY = ((bitmap.height * scale - frameSizePx) / 2f).coerceAtLeast(0f)
                                    // The pan below is clamped with limits from nextZoom, so zoom
                                    // and pan agree after each gesture event.
                                    zoom = nextZoom
                                    pan = Offset(
                                        (pan.x + panChange.x).coerceIn(-maxX, maxX),
                                        (pan.y + panChange.y).coerceIn(-maxY, maxY)
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Vista previa del recorte",
                            // The whole photo at minScale, larger than the frame, so the
                            // frame clips it only after the zoom and pan.
                            modifier = Modifier
                                .requiredSize(frameSize * (bitmap.width * minScale / frameSizePx), frameSize * (bitmap.height * minScale / frameSizePx))
                                .graphicsLayer {
                                    // graphicsLayer scales about the image's center by default and
                                    // translates in screen pixels. That is why the pan limits
                                    // multiply by minScale times zoom and the crop divides by it.
                                    scaleX = zoom
                                    scaleY = zoom
                                    translationX = pan.x
                                    translationY = pan.y
                                },
                            contentScale = ContentScale.Crop
                        )
                    }
                    Text("Acercar", style = MaterialTheme.typography.labelMedium)
                    // Moving the slider re-clamps the current pan, because a lower zoom shrinks
                    // the allowed range.
                    Slider(
                        value = zoom,
                        onValueChange = {
                            zoom = it
                            pan = clamp(pan, it)
                        },
                        valueRange = 1f..4f
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        TextButton(onDismiss) { Text("Cancelar") }
                        // Maps the frame back to bitmap pixels. The frame covers frameSizePx /
                        // scale source pixels, starting from the centered position and shifted
                        // against the pan divided by scale. In the example at zoom 1 with pan.x of
                        // 140, the side is 900, the centered x is 150, and x becomes 150 − 150 =
                        // 0, the left edge. The coerceIn calls keep the square inside the bitmap
                        // despite rounding.
                        Button(
                            onClick = {
                                val scale = minScale * zoom
                                val visibleSide = (frameSizePx / scale).coerceIn(1f, min(bitmap.width, bitmap.height).toFloat())
                                val cropSide = visibleSide.roundToInt()
                                val centeredX = (bitmap.width - cropSide) / 2f
                                val centeredY = (bitmap.height - cropSide) / 2f
                                val x = (centeredX - pan.x / scale).roundToInt()
                                    .coerceIn(0, bitmap.width - cropSide)
                                val y = (centeredY - pan.y / scale).roundToInt()
                                    .coerceIn(0, bitmap.height - cropSide)
                                val cropped = Bitmap.createBitmap(bitmap, x, y, cropSide, cropSide)
                                try {
                                    onAccept(cropped)
                                } finally {
                                    // onAccept must copy or finish using the bitmap before it
                                    // returns, because it is recycled right after. A crop of the
                                    // whole photo is the dialog's own bitmap, which stays.
                                    if (cropped !== bitmap) cropped.recycle()
                                }
                            }
                        ) { Text("Usar fotografía") }
                    }
                } else {
                    // Shown when loading failed; the only option is to close the dialog.
                    Text("No se pudo abrir esta fotografía")
                    TextButton(onDismiss) { Text("Cerrar") }
                }
            }
        }
    }
}
