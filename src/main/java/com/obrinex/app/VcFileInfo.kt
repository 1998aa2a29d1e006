package com.obrinex.app

/** A file's metadata. */
data class VcFileInfo(val name: String, val size: Long, val mime: String) {
    /** Short extension label; "FILE" when there is no extension. */
    val ext: String get() = name.substringAfterLast('.', "").uppercase().take(5).ifEmpty { "FILE" }
}
