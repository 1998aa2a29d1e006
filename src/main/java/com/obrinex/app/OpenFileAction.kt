/*
 * Closes the message menu, then passes the context and message to VcFiles.open.
 */
package com.obrinex.app

import android.content.Context
import androidx.compose.runtime.MutableState

class OpenFileAction(
    private val ctx: Context,
    private val m: VcMessage,
    private val menuFor: MutableState<VcMessage?>,
) {
    operator fun invoke() {
        menuFor.value = null
        VcFiles.open(ctx, m)
    }
}
