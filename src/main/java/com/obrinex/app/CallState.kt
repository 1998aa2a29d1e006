package com.obrinex.app

/** Where the current call is; IDLE when there is none. */
enum class CallState { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE, ENDED }
