package com.obrinex.app

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Profile-photo picker sheet + move/scale crop. The user picks an image
 * (gallery or camera), then frames it: pinch/drag to move and scale, and
 * rotate in 90° steps if needed. The image is drawn with drawImage and the
 * crop rect is computed from the same pan/zoom math when exporting.
 */

/**
 * Bottom sheet offering "Take photo" / "Choose from gallery" / "Remove
 * photo". Caller is responsible for showing it and launching the picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilePhotoSheet(
    hasPhoto: Boolean,
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onRemove: () -> Unit,
) {
    val vc = LocalVc.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = vc.panel) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                "Profile photo",
                color = vc.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            SheetRow(CallIcons.camera, "Take photo", color = vc.text, onClick = onCamera)
            SheetRow(PhotoCrop.gallery, "Choose from gallery", color = vc.text, onClick = onGallery)
            // "Remove photo" is offered only when a photo already exists.
            if (hasPhoto) {
                SheetRow(PhotoCrop.delete, "Remove photo", color = Color(0xFFE5484D), onClick = onRemove)
            }
        }
    }
}

@Composable
private fun SheetRow(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(24.dp))
        Text(label, color = color, fontSize = 15.sp)
    }
}

/**
 * Move/scale editor for [source]. On confirm, crops the framed region and
 * passes the resulting image bytes to [onDone].
 */
@Composable
fun PhotoCropDialog(
    source: Bitmap,
    onCancel: () -> Unit,
    onDone: (ByteArray) -> Unit,
) {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Working bitmap; replaced by a rotated copy when the user rotates.
    var working by remember(source) { mutableStateOf(source) }
    // Zoom multiplier on top of "fit to frame" — 1 = the whole image just
    // covers the frame. Pan offsets in screen px.
    var zoom by remember(source) { mutableFloatStateOf(1f) }
    var ox by remember(source) { mutableFloatStateOf(0f) }
    var oy by remember(source) { mutableFloatStateOf(0f) }
    // areaPx is not keyed on source, so a new source keeps the last measured size.
    var areaPx by remember { mutableStateOf(IntSize.Zero) }
    var saving by remember { mutableStateOf(false) }
    // The ImageBitmap wrapper is rebuilt only when working changes, not on every pan or zoom.
    val image = remember(working) { working.asImageBitmap() }

    val marginPx = with(density) { 24.dp.toPx() }
    // Before the canvas is measured, areaPx is zero and the frame falls back to 1 px. For a
    // 1080×1920 px area with a 66 px margin, the frame is 1080 − 132 = 948 px.
    val frame = max(1f, min(areaPx.width, areaPx.height) - 2f * marginPx)
    // Minimum scale: image must cover the frame entirely.
    val minScale = max(frame / working.width, frame / working.height)

    // Panning is limited to half the overhang on each axis. For a 1000×800 image in a 948 px
    // frame, minScale = max(0.948, 1.185) = 1.185. At zoom 1 the image is 1185×948, so limX =
    // 118.5 and limY = 0.
    val dragClamp = {
        // Clamp ox/oy so the image always covers the frame.
        val scale = zoom * minScale
        val limX = max(0f, (working.width * scale - frame) / 2f)
        val limY = max(0f, (working.height * scale - frame) / 2f)
        ox = ox.coerceIn(-limX, limX); oy = oy.coerceIn(-limY, limY)
    }

    // Back presses and outside taps are ignored while a save is in progress.
    fun onCancelSafe() { if (!saving) onCancel() }

    Dialog(
        onDismissRequest = ::onCancelSafe,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            // Header: Cancel · title · Rotate.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button is disabled during a save, so this direct call cannot fire mid-save.
                TextButton(onClick = onCancel, enabled = !saving) { Text("Cancel", color = Color.White) }
                Spacer(Modifier.weight(1f))
                Text("Move and scale", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                IconButton(enabled = !saving, onClick = {
                    working = PhotoCrop.rotate(working, 90)
                    // Rotating swaps width/height, so the old transform no
                    // longer fits — reset it.
                    zoom = 1f; ox = 0f; oy = 0f
                }) {
                    Icon(PhotoCrop.rotate, "Rotate", tint = Color.White)
                }
            }

            // Photo canvas; its measured size (areaPx) determines the frame.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { areaPx = it }
                        .pointerInput(working, frame) {
                            detectTransformGestures { _, pan, zoomChange, _ ->
                                zoom = (zoom * zoomChange).coerceIn(1f, 4f)
                                ox += pan.x; oy += pan.y
                                // The clamp runs after both zoom and pan, so zooming out also
                                // pulls an offset back inside the new, smaller limits.
                                dragClamp()
                            }
                        },
                ) {
                    // The scaled photo, centered + panned.
                    val scale = minScale * zoom
                    val dW = working.width * scale; val dH = working.height * scale
                    val cx = size.width / 2f; val cy = size.height / 2f
                    // The draw rect uses the same centre-plus-offset placement as the export math.
                    // Rounding to whole pixels can shift the preview by up to half a pixel from
                    // the crop.
                    drawImage(
                        image = image,
                        srcOffset = IntOffset.Zero,
                        srcSize = IntSize(working.width, working.height),
                        dstOffset = IntOffset(
                            (cx - dW / 2f + ox).roundToInt(),
                            (cy - dH / 2f + oy).roundToInt(),
                        ),
                        dstSize = IntSize(dW.roundToInt(), dH.roundToInt()),
                        filterQuality = FilterQuality.Medium,
                    )
                    // Dark cutout: paint the backdrop everywhere except the
                    // frame square, using an even-odd fill of two rects.
                    val circleL = cx - frame / 2f; val circleT = cy - frame / 2f
                    val cutout = Path().apply {
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(0f, 0f, size.width, size.height))
                        // This frame rect is centred on the canvas, the same point the image is
                        // centred on before panning.
                        addRect(Rect(circleL, circleT, circleL + frame, circleT + frame))
                    }
                    drawPath(cutout, Color.Black.copy(alpha = 0.6f))
                    // White outline around the frame.
                    drawRect(
                        color = Color.White,
                        topLeft = Offset(circleL, circleT),
                        size = Size(frame, frame),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                    // Faint circle showing the round profile picture.
                    drawCircle(
                        color = Color.White.copy(alpha = 0.55f),
                        radius = frame / 2f,
                        center = Offset(cx, cy),
                        style = Stroke(width = 1.5f.dp.toPx()),
                    )
                }
            }

            // Hint line ("Pinch to zoom, drag to move…").
            Text(
                "Pinch to zoom, drag to move. The circle shows your round profile picture.",
                color = Color(0xFFBBBBBB),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp).align(Alignment.CenterHorizontally),
            )

            // Use photo CTA. Disabled until the canvas has been measured
            // (areaPx != zero) — otherwise the crop would use frame = 1.
            val canSave = !saving && areaPx != IntSize.Zero
            Button(
                enabled = canSave,
                onClick = {
                    if (saving) return@Button
                    saving = true
                    // Convert pan/zoom into a source-rect of pixels and crop.
                    val scale = zoom * minScale
                    val squareSide = frame / scale
                    val cx = (working.width * scale / 2f - ox - frame / 2f) / scale
                    val cy = (working.height * scale / 2f - oy - frame / 2f) / scale
                    val src = working
                    scope.launch {
                        // cx and cy are the top-left corner of the frame in source pixels, and
                        // squareSide is its side length. For the 1000×800 case above, at zoom 1
                        // with ox = oy = 0, this gives cx = (592.5 − 474) / 1.185 = 100, cy = 0
                        // and squareSide = 800, a centred 800 px square. The math assumes the
                        // frame sits at the canvas centre, as drawn. saving stays true until
                        // photoCropSave calls the trailing lambda.
                        photoCropSave(src, cx, cy, squareSide, onDone) { saving = false }
                    }
                },
                modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp).fillMaxWidth().widthIn(max = 360.dp).align(Alignment.CenterHorizontally),
                colors = ButtonDefaults.buttonColors(containerColor = vc.accent, contentColor = vc.onAccent),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text(if (saving) "Saving…" else "Use photo", fontWeight = FontWeight.Bold)
            }
        }
    }

}

/** Icons and the rotation step of the crop editor. */
object PhotoCrop {
    /** Longest side of the saved profile photo, in pixels. */
    const val SIDE = 512
    val gallery: ImageVector get() = Icons.Filled.PhotoLibrary
    val delete: ImageVector get() = Icons.Filled.Delete
    val rotate: ImageVector get() = Icons.AutoMirrored.Filled.RotateRight

    /** A copy of [src] turned clockwise by [degrees]; 90 swaps width and height. */
    fun rotate(src: Bitmap, degrees: Int): Bitmap =
        Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
}

/**
 * Crops the square ([x], [y], [side]) given in source pixels, clamped to the bitmap, scales it down to
 * [PhotoCrop.SIDE] and encodes it as JPEG off the main thread. [onDone] gets the bytes on the caller's
 * thread; [done] always runs afterwards, on failure too.
 */
suspend fun photoCropSave(src: Bitmap, x: Float, y: Float, side: Float, onDone: (ByteArray) -> Unit, done: () -> Unit) {
    try {
        val bytes = withContext(Dispatchers.Default) {
            val s = side.roundToInt().coerceIn(1, min(src.width, src.height))
            val sq = Bitmap.createBitmap(src, x.roundToInt().coerceIn(0, src.width - s),
                y.roundToInt().coerceIn(0, src.height - s), s, s)
            val out = if (s > PhotoCrop.SIDE) Bitmap.createScaledBitmap(sq, PhotoCrop.SIDE, PhotoCrop.SIDE, true) else sq
            ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()
        }
        onDone(bytes)
    } catch (_: Exception) {
        Live.showNotice("Could not save the photo.")
    } finally { done() }
}
