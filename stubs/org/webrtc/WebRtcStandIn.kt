/*
 * STAND-IN for the WebRTC engine of io.github.webrtc-sdk:android, not that library. The real engine
 * is native Android code (it can't load on the JVM) and drives a camera, a microphone and a renderer.
 * This holds only the org.webrtc classes and members that Call.kt and CallScreen.kt use; stubs/ comes
 * before the real AAR on the test and start class path, while the app still compiles against the AAR.
 * No media flows: a peer connection answers createOffer / createAnswer with a session description that
 * lists its transceivers, reports set success, emits one ICE candidate for each local description,
 * adds the remote video track the other side's description offers, and reports CONNECTED to its
 * observer once both descriptions are set (CLOSED on close). Callbacks run on one signaling thread,
 * as the real engine's do.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

/**
 * Holds in-memory imitations of the org.webrtc classes. Peer connections and the camera switch
 * queue their callbacks on this one shared executor, so callbacks arrive in the order their calls
 * were made.
 */
private val signaling = Executors.newSingleThreadExecutor()

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

open class SessionDescription(@JvmField val type: Type, @JvmField val description: String?) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;
        fun canonicalForm(): String = name.lowercase()
        companion object {
            @JvmStatic fun fromCanonicalForm(canonical: String?): Type = valueOf(canonical.orEmpty().uppercase())
        }
    }
}

open class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String?)

open class MediaConstraints {
    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
    open class KeyValuePair(val key: String, val value: String)
}

interface EglBase {
    fun getEglBaseContext(): Context
    fun release()
    interface Context
    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            private val context = object : Context {}
            override fun getEglBaseContext(): Context = context
            override fun release() {}
        }
    }
}

interface CapturerObserver
interface VideoEncoderFactory
interface VideoDecoderFactory
open class DefaultVideoEncoderFactory(ctx: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean) : VideoEncoderFactory
open class DefaultVideoDecoderFactory(ctx: EglBase.Context?) : VideoDecoderFactory
open class MediaStream
open class DataChannel

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, ctx: Context?, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, fps: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    fun switchCamera(handler: CameraSwitchHandler?)
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFront: Boolean)
        fun onCameraSwitchError(error: String?)
    }
    interface CameraEventsHandler
}

/** A phone with a front and a back camera; the capturer switches between them. */
open class Camera2Enumerator(ctx: Context?) {
    /**
     * The device names are fixed at "front" and "back" here, while the real enumerator lists the
     * ids of the phone's cameras.
     */
    open fun getDeviceNames(): Array<String> = arrayOf("front", "back")
    open fun isFrontFacing(name: String?): Boolean = name == "front"
    open fun isBackFacing(name: String?): Boolean = name == "back"
    open fun createCapturer(name: String?, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            var front = name == "front"
            var capturing = false
            override fun initialize(helper: SurfaceTextureHelper?, ctx: Context?, observer: CapturerObserver?) {}
            override fun startCapture(width: Int, height: Int, fps: Int) { capturing = true }
            override fun stopCapture() { capturing = false }
            override fun dispose() {}
            override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
                // Flips between the two names without touching a camera and always reports
                // success. The real capturer can report a switch error, for example on a phone
                // with one camera.
                signaling.execute { front = !front; handler?.onCameraSwitchDone(front) }
            }
        }
}

open class SurfaceTextureHelper private constructor() {
    open fun dispose() {}
    companion object {
        @JvmStatic fun create(threadName: String?, ctx: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

open class MediaStreamTrack(private val type: MediaType) {
    private var on = true
    open fun setEnabled(enable: Boolean): Boolean { on = enable; return true }
    open fun enabled(): Boolean = on
    open fun kind(): String = if (type == MediaType.MEDIA_TYPE_VIDEO) "video" else "audio"
    open fun dispose() {}
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
}

open class AudioTrack : MediaStreamTrack(MediaType.MEDIA_TYPE_AUDIO)

open class VideoTrack : MediaStreamTrack(MediaType.MEDIA_TYPE_VIDEO) {
    val sinks = ArrayList<VideoSink>()
    open fun addSink(sink: VideoSink) { sinks.add(sink) }
    open fun removeSink(sink: VideoSink) { sinks.remove(sink) }
}

open class MediaSource { open fun dispose() {} }
open class AudioSource : MediaSource()
open class VideoSource : MediaSource() {
    private val observer = object : CapturerObserver {}
    open fun getCapturerObserver(): CapturerObserver = observer
}

open class RtpSender {
    private var current: MediaStreamTrack? = null
    open fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean { current = track; return true }
    open fun track(): MediaStreamTrack? = current
}

open class RtpReceiver(private val remote: MediaStreamTrack?) {
    open fun track(): MediaStreamTrack? = remote
}

open class RtpTransceiver(private val type: MediaStreamTrack.MediaType, private var dir: RtpTransceiverDirection) {
    private val out = RtpSender()
    open fun getMediaType(): MediaStreamTrack.MediaType = type
    open fun getSender(): RtpSender = out
    open fun getDirection(): RtpTransceiverDirection = dir
    open fun setDirection(direction: RtpTransceiverDirection): Boolean { dir = direction; return true }
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }
    class RtpTransceiverInit(val direction: RtpTransceiverDirection)
}

open class PeerConnection(private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    }

    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var user = ""
            private var pass = ""
            fun setUsername(u: String?): Builder { user = u.orEmpty(); return this }
            fun setPassword(p: String?): Builder { pass = p.orEmpty(); return this }
            fun createIceServer(): IceServer = IceServer(urls, user, pass)
        }
        companion object {
            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    open class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    private val list = ArrayList<RtpTransceiver>()
    /** Candidates the other side sent. */
    val remoteCandidates = ArrayList<IceCandidate>()
    var localDescription: SessionDescription? = null; private set
    var remoteDescription: SessionDescription? = null; private set
    private var state = IceConnectionState.NEW

    open fun getTransceivers(): List<RtpTransceiver> = ArrayList(list)

    open fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        // Every track gets an audio transceiver here, even a video track, whereas the real engine
        // gives the transceiver the track's media type.
        val t = RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        t.getSender().setTrack(track, false)
        list.add(t)
        return t.getSender()
    }

    open fun addTransceiver(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        RtpTransceiver(type, init.direction).also { list.add(it) }

    /** One m= line per transceiver, as a real description lists its media sections. */
    private fun describe(type: SessionDescription.Type) = SessionDescription(type,
        "v=0\r\no=- ${System.identityHashCode(this)} 2 IN IP4 0.0.0.0\r\ns=-\r\n" +
            list.joinToString("") { "m=${if (it.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) "video" else "audio"} 9 UDP/TLS/RTP/SAVPF 96\r\n" })

    open fun createOffer(observer: SdpObserver, constraints: MediaConstraints?) {
        signaling.execute { observer.onCreateSuccess(describe(SessionDescription.Type.OFFER)) }
    }

    open fun createAnswer(observer: SdpObserver, constraints: MediaConstraints?) {
        signaling.execute {
            if (remoteDescription == null) observer.onCreateFailure("no remote offer")
            else observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER))
        }
    }

    open fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        signaling.execute {
            localDescription = sdp
            observer.onSetSuccess()
            // No onSignalingChange or onIceGatheringChange callback is made here, unlike the real
            // engine, which reports both as descriptions are set and candidates are gathered.
            this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 standin.local 9 typ host"))
            connectWhenReady()
        }
    }

    open fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        signaling.execute {
            remoteDescription = sdp
            // The other side sends video: its track arrives, and an offer's video section gets a transceiver here.
            if (sdp.description.orEmpty().contains("m=video")) {
                if (list.none { it.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO })
                    list.add(RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
                // Only a video track is announced. A remote audio section never reaches onAddTrack
                // here, unlike the real engine, which reports each remote track.
                this.observer.onAddTrack(RtpReceiver(VideoTrack()), emptyArray())
            }
            observer.onSetSuccess()
            connectWhenReady()
        }
    }

    private fun connectWhenReady() {
        if (localDescription != null && remoteDescription != null && state == IceConnectionState.NEW) {
            // Goes straight from NEW to CONNECTED, skipping CHECKING, and never reaches COMPLETED,
            // FAILED or DISCONNECTED.
            state = IceConnectionState.CONNECTED
            observer.onIceConnectionChange(state)
        }
    }

    /**
     * Candidates are only recorded; none is checked against the remote description, and true comes
     * back even for a malformed one.
     */
    open fun addIceCandidate(candidate: IceCandidate): Boolean { remoteCandidates.add(candidate); return true }

    open fun close() {
        signaling.execute {
            if (state != IceConnectionState.CLOSED) { state = IceConnectionState.CLOSED; observer.onIceConnectionChange(state) }
        }
    }

    open fun dispose() {}
}

open class PeerConnectionFactory {
    class InitializationOptions {
        class Builder {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(ctx: Context?): Builder = Builder()
        }
    }

    class Builder {
        fun setAudioDeviceModule(module: AudioDeviceModule?): Builder = this
        fun setVideoEncoderFactory(factory: VideoEncoderFactory?): Builder = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory?): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    open fun createPeerConnection(config: PeerConnection.RTCConfiguration?, observer: PeerConnection.Observer?): PeerConnection? =
        observer?.let { PeerConnection(it) }
    open fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource()
    open fun createAudioTrack(id: String?, source: AudioSource?): AudioTrack = AudioTrack()
    open fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()
    open fun createVideoTrack(id: String?, source: VideoSource?): VideoTrack = VideoTrack()

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions?) {}
        @JvmStatic fun builder(): Builder = Builder()
    }
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    interface RendererEvents
}

/** The video view: a plain SurfaceView that counts the frames it is given. */
open class SurfaceViewRenderer(ctx: Context) : SurfaceView(ctx), VideoSink {
    var frames = 0; private set
    var mirrored = false; private set
    open fun init(shared: EglBase.Context?, events: RendererCommon.RendererEvents?) {}
    open fun setScalingType(type: RendererCommon.ScalingType?) {}
    open fun setEnableHardwareScaler(on: Boolean) {}
    open fun setMirror(mirror: Boolean) { mirrored = mirror }
    open fun release() {}
    /**
     * Only counts, nothing is drawn. VideoTrack here never delivers frames to its sinks, so the
     * count rises only when onFrame is called directly.
     */
    override fun onFrame(frame: VideoFrame?) { frames++ }
}
