/* STAND-IN for ML Kit's Barcode (part of the code-scanner stand-in in GmsBarcodeScanning.kt): a scanned code's text. */
package com.google.mlkit.vision.barcode.common

class Barcode(private val raw: String?) {
    fun getRawValue(): String? = raw
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
