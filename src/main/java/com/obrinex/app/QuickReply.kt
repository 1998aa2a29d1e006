package com.obrinex.app

// Canned reply ready to send
data class QuickReply(val n: Int, val text: String)
