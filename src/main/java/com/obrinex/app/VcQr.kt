package com.obrinex.app

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR scanning with ML Kit via Google Play services and QR rendering with ZXing.
 */
object VcQr {
    /**
     * A scanned payload must start with this exact prefix. Anything else gets the "not a Obrinex
     * code" notice.
     */
    const val PREFIX = "obrinex:add:"

    /** Scans a code and hands a Obrinex payload on to [Vc]. */
    fun scan(ctx: Context) {
        val opts = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        val scanner = GmsBarcodeScanning.getClient(ctx, opts)
        scanner.startScan()
            .addOnSuccessListener { b ->
                val raw = (b.rawValue ?: "").trim()
                // The value is trimmed first, so surrounding whitespace does not defeat the prefix
                // check.
                if (raw.startsWith(PREFIX)) Vc.scanQrCode(raw)
                else Live.showNotice("This is not a Obrinex code.")
            }
            .addOnFailureListener {
                Live.showNotice("The scanner is getting ready. Please try again in a moment.")
                // Request installation of the scanner module so a later attempt can succeed.
                try {
                    // Errors from the install request are swallowed, so a failed scan only ever
                    // shows the notice above.
                    ModuleInstall.getClient(ctx).installModules(
                        ModuleInstallRequest.newBuilder().addApi(scanner).build()
                    )
                } catch (_: Exception) {}
            }
    }

    /** The QR for a payload as a bitmap, or null if encoding fails. */
    fun bitmap(text: String, size: Int): Bitmap? = try {
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1)
        )
        // Row-major layout at index y * size + x. A size of 256 gives 65536 pixels.
        val px = IntArray(size * size)
        for (y in 0 until size) for (x in 0 until size)
            // Set modules become opaque black; all other pixels become opaque white.
            px[y * size + x] = if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    } catch (_: Exception) { null }
}
