package com.obrinex.app

// Default content type for list items: every item shares the null type.
val VcChatItemNoType: (Any?) -> Nothing? = { null }
