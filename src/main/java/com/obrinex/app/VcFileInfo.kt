package com.obrinex.app

/** Metadaten einer Datei. */
data class VcFileInfo(val name: String, val size: Long, val mime: String) {
    /** Kurzes Endungs-Kürzel, ohne Endung "FILE". */
    val ext: String get() = name.substringAfterLast('.', "").uppercase().take(5).ifEmpty { "FILE" }
}
