/*
 * STAND-IN for ML Kit's code scanner (com.google.android.gms:play-services-code-scanner), not that
 * library: the real scanner needs a camera and Google Play services and throws on the JVM. It comes
 * before the real AAR on the test and start class path. Scanning reads the picture the run holds up
 * to the camera ([heldUp]) and decodes the QR code in it with ZXing; with nothing held up, or no code
 * in the picture, the scan fails as the real one does when it can't read a code.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

object GmsBarcodeScanning {
    /** The picture in front of the camera, or null when nothing is held up. */
    @JvmStatic var heldUp: Bitmap? = null

    @JvmStatic fun getClient(ctx: Context?, options: GmsBarcodeScannerOptions?): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            val text = heldUp?.let(::decode) ?: return Tasks.forException(IllegalStateException("No code in view"))
            return Tasks.forResult(Barcode(text))
        }
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }

    private fun decode(b: Bitmap): String? = try {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
    } catch (_: Exception) { null }
}
