package com.obrinex.app

import androidx.compose.runtime.mutableStateListOf

// One settings section per page. The active page (if any) is a short
// navigation stack; back pops one level, popping the last one returns to the
// main hub.
object SettingsUi {
    const val HOME = "home"          // main settings hub (empty stack)
    const val AI = "ai"
    const val AI_ACTIONS = "ai_actions"
    const val SHORTCUTS = "shortcuts"
    const val TEAMS = "teams"
    const val BAN = "ban"
    const val PROMPT = "prompt"
    const val AI_SETTINGS = "ai_settings" // mode / reply language / widget language
    const val INSTALL = "install"
    const val WIDGET = "widget"

    /**
     * An empty stack means HOME; the last element is the page shown.
     */
    val stack = mutableStateListOf<String>()
    fun open(page: String) { stack.add(page) }
    /**
     * Does nothing on an empty stack, so extra back presses are harmless.
     */
    fun back() { if (stack.isNotEmpty()) { stack.removeAt(stack.size - 1) } }
    /**
     * Returns straight to the main hub from any depth.
     */
    fun reset() { stack.clear() }
}
