package com.obrinex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** UI state that must survive switching tabs.
 *  Tab / search / Live sub-tab / Chats sub-tab (+ each sub-search) kept here; tab and sub-tabs saved in ui prefs. */
object HomeUi {
    private const val PREFS = "obrinex_ui"

    /** -1 until [load] restores the saved tab. */
    var tab by mutableIntStateOf(-1)
        /**
         * Changes go through the setters so the stored prefs stay in step with the state.
         */
        private set
    var liveSection by mutableIntStateOf(0)
        private set
    /** Per-sub-tab search/filter — kept when switching sub-tabs */
    var qActive by mutableStateOf("")
    var qHistory by mutableStateOf("")
    var qVisitors by mutableStateOf("")

    var vcSection by mutableIntStateOf(0)
        private set
    var qVcChats by mutableStateOf("")
    var qVcContacts by mutableStateOf("")
    var qVcCalls by mutableStateOf("")

    /** Restores the tab and sub-tabs saved in ui prefs, clamped to their valid ranges. */
    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With nothing saved, the tab defaults to 1. A saved value outside 0..1 is clamped, so 5
        // becomes 1.
        tab = p.getInt("tab", 1).coerceIn(0, 1)
        liveSection = p.getInt("live_section3", 0).coerceIn(0, 2)
        vcSection = p.getInt("vc_section", 0).coerceIn(0, 3)
    }

    /**
     * The value is stored unchecked. Out-of-range values are clamped only on the next load.
     * apply() writes asynchronously.
     */
    fun setVcSection(ctx: Context, s: Int) {
        vcSection = s
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("vc_section", s).apply()
    }

    fun setTab(ctx: Context, t: Int) {
        tab = t
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("tab", t).apply()
    }
    fun setLiveSection(ctx: Context, s: Int) {
        liveSection = s
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("live_section3", s).apply()
    }
}
