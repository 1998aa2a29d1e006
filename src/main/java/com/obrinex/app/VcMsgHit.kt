package com.obrinex.app

// A message-search result, tagged with the conversation it came from.
data class VcMsgHit(val message: VcMessage, val conversation: VcConversation)
