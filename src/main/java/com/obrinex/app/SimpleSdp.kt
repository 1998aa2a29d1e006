package com.obrinex.app

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An SdpObserver that ignores every callback; override the ones you need. */
open class SimpleSdp : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
