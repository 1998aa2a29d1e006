package com.obrinex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shrinks an image to WEBP under ~1.9 MB with its longest side ≤ [maxSide].
 *  Decodes while downscaling (ImageDecoder/inSampleSize — doesn't decode full resolution to memory,
 *  prevents big photo OOM), then compresses to WEBP, lowering quality until it fits. */
object ImageShrink {

    /** Returns the WEBP bytes, or null if the image can't be decoded or doesn't fit the size limit. */
    suspend fun webp(ctx: Context, uri: Uri, maxSide: Int): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val bmp = decode(ctx, uri, maxSide) ?: return@withContext null
            // lossy WEBP on API 30+, the deprecated WEBP format on older devices
            val fmt = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
            else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            // The loop tries quality 82, 67, 52, 37 and then 22. After 22, q drops to 7 and the
            // loop ends.
            var q = 82
            var out: ByteArray
            do {
                val bos = ByteArrayOutputStream()
                bmp.compress(fmt, q, bos)
                out = bos.toByteArray()
                q -= 15
            } while (out.size > 1_900_000 && q > 20)
            // If the quality-22 attempt is still over the limit, the result is null.
            if (out.size <= 1_900_000) out else null
        } catch (e: Exception) { null } catch (e: OutOfMemoryError) { null }
    }

    private fun decode(ctx: Context, uri: Uri, maxSide: Int): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val src = ImageDecoder.createSource(ctx.contentResolver, uri)
            return ImageDecoder.decodeBitmap(src) { dec, info, _ ->
                val w = info.size.width; val h = info.size.height
                // For example, 4000x3000 with maxSide 1600 gives s = 0.4, so the target is
                // 1600x1200. At least 1 keeps very thin images from reaching zero width.
                val s = maxSide.toFloat() / maxOf(w, h)
                if (s < 1f) dec.setTargetSize((w * s).toInt().coerceAtLeast(1), (h * s).toInt().coerceAtLeast(1))
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // software bitmap so it can be compressed
            }
        }
        // Old device: several-fold downscaling while reading bytes (inSampleSize), then fine scale
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A missing stream or an undecodable header leaves the sizes at 0.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample is the largest power of two that keeps the longest side at least maxSide. For
        // 4000 with maxSide 1000, the sample is 4, giving 1000.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val opt = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is reopened because the bounds pass consumed the first one.
        val raw = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) } ?: return null
        val s = maxSide.toFloat() / maxOf(raw.width, raw.height)
        if (s >= 1f) return raw
        return Bitmap.createScaledBitmap(raw, (raw.width * s).toInt().coerceAtLeast(1),
            (raw.height * s).toInt().coerceAtLeast(1), true)
    }
}
