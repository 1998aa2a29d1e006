/*
 * Runs one voice or video call at a time over WebRTC and keeps the Compose state that a call
 * screen reads. Signaling travels as JSON through Live.sendCall, and replies come back into
 * handle. The caller sends vc_call_start and waits for vc_call_accepted, then builds the peer and
 * sends an offer. The callee accepts, receives ICE servers in vc_call_accept_ok, builds its peer
 * and answers the offer that arrives in onSignal. The state moves from IDLE to OUTGOING or
 * INCOMING, then CONNECTING, ACTIVE and ENDED, and returns to IDLE 1.8 s after ending. All
 * teardown goes through finish and reset, which release the camera, peer, tones, audio route and
 * wake lock.
 */
package com.obrinex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import java.util.UUID

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * A single process-wide controller, so at most one call exists at a time; a second incoming ring
 * is declined while isBusy holds.
 */
object Call {
    private lateinit var appCtx: Context
    /**
     * Only the first call stores the application context; later calls are ignored. appCtx is
     * lateinit, so any method that reaches it before init throws.
     */
    fun init(ctx: Context) { if (!::appCtx.isInitialized) appCtx = ctx.applicationContext }

    /**
     * WebRTC and camera callbacks arrive on their own threads; they post here so call state
     * changes happen on the main looper, and the timeouts are scheduled here too.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── public UI state ───────────────────────────────────────────────────────
    var state by mutableStateOf(CallState.IDLE); private set
    /**
     * Correlates every inbound message: handle drops anything whose call_id differs, except
     * vc_call_ring.
     */
    var callId: String? = null; private set
    var conversationId: Long? = null; private set
    var peerName by mutableStateOf(""); private set
    var peerPhoto by mutableStateOf<String?>(null); private set
    /**
     * Chooses the role. The caller adds the video transceiver and sends the offer, the callee
     * answers, and "missed" is worded "No answer" or "Missed call" depending on this flag.
     */
    var isCaller = false; private set
    var muted by mutableStateOf(false); private set
    var speaker by mutableStateOf(false); private set
    var connectedAt by mutableLongStateOf(0L); private set   // epoch ms; 0 = not connected
    var endText by mutableStateOf(""); private set
    var reconnecting by mutableStateOf(false); private set
    var alerting by mutableStateOf(false); private set       // callee confirmed ringing
    /**
     * Set by accept when a permission is missing; the setter is public so the UI can clear it
     * after asking and then call accept(afterAsk = true).
     */
    var askPerms by mutableStateOf(false)

    // ── video call state ──────────────────────────────────────────────────────
    // video = this call carries camera. camOn = our camera is streaming now.
    // remoteVideo = the other side's stated intent (from their "video" signal);
    // their actual frames arrive separately via the remote track. A call can
    // start audio-only and add the camera mid-call.
    var video by mutableStateOf(false); private set
    var camOn by mutableStateOf(false); private set
    var remoteVideo by mutableStateOf(false); private set
    /**
     * The preferred camera facing. startCamera and switchCamera overwrite it with the facing of
     * the device actually opened.
     */
    var frontCam by mutableStateOf(true); private set

    // Sinks registered by the UI. Kept here so they can be re-bound when the
    // track changes or arrives after the surface does.
    private val localSinks = ArrayList<VideoSink>()
    /**
     * Renderers for the peer's video, attached when onAddTrack delivers the remote track.
     */
    private val remoteSinks = ArrayList<VideoSink>()

    private var everJoined = false   // for rejoin-after-reconnect decisions
    /**
     * True when the user accepted while Vc was not ready; onVcReady sends the accept once the
     * connection is back.
     */
    private var pendingAccept = false

    /**
     * True in every state except IDLE and ENDED, so a finished call still showing its end text
     * does not block a new one.
     */
    val isBusy: Boolean get() = state != CallState.IDLE && state != CallState.ENDED

    // ── WebRTC plumbing ───────────────────────────────────────────────────────
    private var factory: PeerConnectionFactory? = null
    /**
     * Created lazily by createPeer and set back to null by closePeer, so it is null before the
     * callee picks up and after the call ends.
     */
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Filled from the server's vc_call_ringing (caller) or vc_call_accept_ok (callee); if
     * createPeer runs first, the peer is configured with no ICE servers.
     */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Remote candidates that arrive before the remote description is applied are held here and
     * flushed in onSetSuccess, because adding them earlier is rejected.
     */
    private val pendingCandidates = ArrayList<IceCandidate>()
    /**
     * Decides whether an incoming candidate is added now or buffered; reset whenever the peer is
     * rebuilt or closed.
     */
    private var remoteDescSet = false

    // Video. The egl context backs both the camera capturer and the renderers.
    private var egl: EglBase? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localTrack: VideoTrack? = null
    private var remoteTrack: VideoTrack? = null
    private var videoSender: RtpSender? = null   // kept to attach the camera mid-call

    // ── system / effects ──────────────────────────────────────────────────────
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var ringback: ToneGenerator? = null
    private var proximity: PowerManager.WakeLock? = null
    private var speakerTouched = false   // user manually picked a route this call

    /**
     * Clears the end screen 1.8 s after finish. The ENDED check keeps it from wiping a new call
     * started in the meantime.
     */
    private val idleTask = Runnable { if (state == CallState.ENDED) reset() }
    /**
     * Scheduled by startRinging for 35 s; if the call is still INCOMING by then, it ends locally
     * as missed.
     */
    private val ringTimeout = Runnable { if (state == CallState.INCOMING) finish("Missed call") }
    /**
     * Scheduled for 40 s on entering CONNECTING; if ICE never reaches CONNECTED, the peer is told
     * to hang up.
     */
    private val connectTimeout = Runnable { if (state == CallState.CONNECTING) hangupWith("The call could not be connected.") }

    // ── outgoing ──────────────────────────────────────────────────────────────

    fun start(convId: Long?, peer: VcProfile, withVideo: Boolean = false) {
        // Ignored while another call is live; with no signaling connection, the user only sees a
        // notice.
        if (isBusy) return
        if (!Vc.ready) {
            Live.showNotice("Not connected — trying to reconnect…"); return
        }
        // Clears any leftover ENDED call, since isBusy lets that state through.
        reset()
        val id = UUID.randomUUID().toString()
        callId = id
        conversationId = convId
        isCaller = true
        peerName = Vc.shownName(peer)
        peerPhoto = peer.photoUrl
        video = withVideo
        val msg = JSONObject().put("type", "vc_call_start").put("call_id", id)
            .put("media", if (video) "video" else "audio")
        if (convId != null) msg.put("conversation_id", convId) else msg.put("to_profile_id", peer.id)
        // If the start message cannot be sent, the state returns to IDLE without ever entering
        // OUTGOING.
        if (!Live.sendCall(msg)) { reset(); return }
        state = CallState.OUTGOING
        everJoined = true   // we've committed to this call; a drop = rejoin
        audioMode(true)
        // If the camera fails, the call goes on audio-only with camOn false; the loudspeaker is
        // chosen only when the camera really starts.
        if (video && startCamera()) { camOn = true; autoSpeaker() }
        CallService.start(appCtx)
        // PC is created when the callee accepts (vc_call_accepted).
    }

    // ── incoming ──────────────────────────────────────────────────────────────

    private fun ring(d: JSONObject) {
        val id = d.optString("call_id")
        // Busy: this ring is declined at once with its own call_id, and the current call is left
        // untouched.
        if (isBusy) {
            Live.sendCall(JSONObject().put("type", "vc_call_decline").put("call_id", id)); return
        }
        reset()
        callId = id
        isCaller = false
        conversationId = d.optLongOrNull("conversation_id")
        val from = VcProfile.from(d.optJSONObject("from"))
        // With no usable "from" profile, a fixed fallback name is shown.
        peerName = from?.let { Vc.shownName(it) } ?: "Obrinex"
        peerPhoto = from?.photoUrl
        video = d.optString("media") == "video"
        state = CallState.INCOMING
        startRinging()
        // Tells the caller that this phone is ringing, which lets the caller start its ringback
        // tone.
        Live.sendCall(JSONObject().put("type", "vc_call_alerting").put("call_id", id))
        // If the app isn't visible, also post the full-screen notification so
        // the call rings over the lock screen.
        if (!Live.isForeground) {
            // 0 stands for "no conversation" when the ring carried no conversation_id.
            Notif.showIncomingCall(appCtx, id, conversationId ?: 0L, peerName, peerPhoto, video, true)
        }
    }

    /** Answer, or keep ringing, for a call opened from the incoming-call
     *  notification (the app may have just launched, with nothing in memory yet). */
    fun fromNotification(id: String, convId: Long?, name: String, photo: String?, isVideo: Boolean, answer: Boolean) {
        // While busy with another call, a tap on a notification for a different id is ignored; the
        // same id passes through.
        if (isBusy && callId != id) return
        // Rebuilds the incoming call from the notification extras when memory holds no call or a
        // different one, for example after the process was started from the notification.
        if (callId != id) {
            reset()
            callId = id
            isCaller = false
            conversationId = convId
            peerName = name
            peerPhoto = photo
            video = isVideo
            state = CallState.INCOMING
        }
        Notif.cancelIncomingCall(appCtx, id)
        // Declining is not handled here; answer=false only resumes ringing in the app.
        if (answer) accept() else startRinging()
    }

    /**
     * afterAsk lets a video call proceed without the camera once the user has been asked. Example:
     * mic granted and camera denied. The first call sets askPerms and returns; accept(true) then
     * connects with the camera off, because cam is still false at the startCamera check.
     */
    fun accept(afterAsk: Boolean = false) {
        val id = callId ?: return
        if (state != CallState.INCOMING) return
        // The mic is always required; a video call also asks for the camera once.
        val mic = granted(Manifest.permission.RECORD_AUDIO)
        val cam = granted(Manifest.permission.CAMERA)
        // The mic has no such bypass: without it, askPerms is set on every attempt and the call
        // keeps ringing.
        if (!mic || (video && !cam && !afterAsk)) { askPerms = true; return }
        stopRinging()
        Notif.cancelIncomingCall(appCtx, id)
        state = CallState.CONNECTING
        // The old timeout is removed before a new one is posted, so at most one 40 s countdown
        // runs.
        main.removeCallbacks(connectTimeout)
        main.postDelayed(connectTimeout, 40_000)
        audioMode(true)   // grab the audio route + proximity before we talk
        if (video && cam && startCamera()) { camOn = true; autoSpeaker() }
        CallService.start(appCtx)
        // The callee builds no peer here; it waits for vc_call_accept_ok, which carries the ICE
        // servers.
        if (Vc.ready) sendAccept() else pendingAccept = true
    }

    private fun sendAccept() {
        pendingAccept = false
        // From now on a signaling drop triggers vc_call_rejoin in onVcReady.
        everJoined = true
        Live.sendCall(JSONObject().put("type", "vc_call_accept").put("call_id", callId))
    }

    /**
     * Sends the decline and then ends locally; with no callId, nothing happens.
     */
    fun decline() {
        val id = callId ?: return
        Live.sendCall(JSONObject().put("type", "vc_call_decline").put("call_id", id))
        finish("Call declined")
    }

    /**
     * The end text depends on whether media was ever live: hanging up from ACTIVE says "Call
     * ended", from any other busy state "Call cancelled".
     */
    fun hangup() {
        val id = callId ?: return
        Live.sendCall(JSONObject().put("type", "vc_call_hangup").put("call_id", id))
        finish(if (state == CallState.ACTIVE) "Call ended" else "Call cancelled")
    }

    // ── in-call controls ──────────────────────────────────────────────────────

    fun toggleMute() { muted = !muted; audioTrack?.setEnabled(!muted) }

    /**
     * Marks a manual choice so that autoSpeaker no longer overrides it for the rest of this call.
     */
    fun toggleSpeaker() { speakerTouched = true; speaker = !speaker; routeAudio() }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(appCtx, p) == PackageManager.PERMISSION_GRANTED

    /** Once video is on, route to the loudspeaker — holding a video phone to
     *  your ear can't show anything. Only the default is moved; a manual pick
     *  always wins. */
    private fun autoSpeaker() {
        // Only turns the loudspeaker on, never off, and does nothing once the user has chosen a
        // route.
        if (!speakerTouched && !speaker) { speaker = true; routeAudio() }
    }

    /**
     * Creates the EGL base on first use and reuses it afterwards. The camera's texture helper, the
     * codec factories and any renderer given this context all share it.
     */
    fun eglContext(): EglBase.Context {
        val e = egl ?: EglBase.create().also { egl = it }
        return e.eglBaseContext
    }

    /** Turn the camera on/off mid-call. The call stays up either way, and the
     *  other side is told what our camera is doing. */
    fun toggleVideo() {
        // No camera control while ringing in or when there is no call; OUTGOING is allowed, but
        // sendVideoState only announces from CONNECTING or ACTIVE.
        if (!isBusy || state == CallState.INCOMING) return
        if (camOn) {
            stopCamera(); camOn = false
        } else {
            if (!startCamera()) { Live.showNotice("Could not start the camera."); return }
            camOn = true
            autoSpeaker()
            CallService.start(appCtx)
        }
        // Re-evaluates the route and the proximity lock, which must stay off while any camera is
        // on.
        routeAudio()
        sendVideoState()
    }

    /**
     * The switch result comes back on a camera thread, so frontCam is updated through main. A
     * failure or an exception leaves the current camera and frontCam as they were.
     */
    fun switchCamera() {
        val c = capturer ?: return
        try {
            c.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFront: Boolean) { main.post { frontCam = isFront } }
                override fun onCameraSwitchError(error: String?) {}
            })
        } catch (_: Exception) {}
    }

    /** Register/unregister a renderer. Sinks may come and go before or after
     *  the track exists, so track them and (re)attach on change. */
    fun bind(local: Boolean, sink: VideoSink, on: Boolean) {
        // Registration is idempotent: a duplicate add or the removal of an unknown sink returns
        // early. A sink added before the track exists is attached by startCamera or onAddTrack.
        val track = if (local) localTrack else remoteTrack
        val list = if (local) localSinks else remoteSinks
        if (on) { if (list.contains(sink)) return; list.add(sink); track?.let { try { it.addSink(sink) } catch (_: Exception) {} } }
        else { if (!list.remove(sink)) return; track?.let { try { it.removeSink(sink) } catch (_: Exception) {} } }
    }

    private fun startCamera(): Boolean {
        // Already capturing counts as success, so repeated toggles do not open a second camera.
        if (localTrack != null) return true
        if (!granted(Manifest.permission.CAMERA)) return false
        return try {
            val f = ensureFactory()
            val enumerator = Camera2Enumerator(appCtx)
            val name = (if (frontCam) enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                else enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) })
                ?: enumerator.deviceNames.firstOrNull() ?: return false
            // Each part is kept as soon as it exists, so stopCamera releases it if a later step throws.
            val cap = (enumerator.createCapturer(name, null) ?: return false).also { capturer = it }
            val helper = SurfaceTextureHelper.create("obrinex_camera", eglContext()).also { surfaceHelper = it }
            val source = f.createVideoSource(false).also { videoSource = it }
            cap.initialize(helper, appCtx, source.capturerObserver)
            // Requests 1280×720 at 30 fps; the camera may deliver something else.
            cap.startCapture(1280, 720, 30)
            val track = f.createVideoTrack("obrinex_video", source)
            localTrack = track
            for (s in localSinks) track.addSink(s)
            // Puts the camera on the existing video transceiver without renegotiation. Before the
            // peer exists videoSender is null, and createPeer or attachOfferedVideo picks
            // localTrack up later.
            videoSender?.setTrack(track, false)
            frontCam = enumerator.isFrontFacing(name)
            true
        } catch (_: Exception) { stopCamera(); false }
    }

    /**
     * The sender is detached first, then the sinks, before capture stops and the objects are
     * disposed, so nothing keeps using a disposed track. Each step tolerates missing or half-built
     * parts.
     */
    private fun stopCamera() {
        try { videoSender?.setTrack(null, false) } catch (_: Exception) {}
        localTrack?.let { t -> for (s in localSinks) { try { t.removeSink(s) } catch (_: Exception) {} } }
        try { capturer?.stopCapture() } catch (_: Exception) {}
        try { capturer?.dispose() } catch (_: Exception) {}
        try { localTrack?.dispose() } catch (_: Exception) {}
        try { videoSource?.dispose() } catch (_: Exception) {}
        try { surfaceHelper?.dispose() } catch (_: Exception) {}
        capturer = null; localTrack = null; videoSource = null; surfaceHelper = null
    }

    /** Our own intent: tell the other side what our camera is doing. */
    private fun sendVideoState() {
        // Only meaningful once the peer is negotiating or live; for earlier states, the ACTIVE
        // transition and vc_call_rejoined announce the state later.
        val id = callId ?: return
        if (state != CallState.ACTIVE && state != CallState.CONNECTING) return
        Live.sendCall(JSONObject().put("type", "vc_call_signal").put("call_id", id).put("video", camOn))
    }

    /** Callee side: take over the video transceiver from the caller's offer,
     *  so our answer can send the camera on it. */
    private fun attachOfferedVideo(p: PeerConnection) {
        // Runs once per peer, after the remote offer is applied; the caller already has
        // videoSender from createPeer, so this returns at once for the caller.
        if (videoSender != null) return
        // With no video section in the offer, the callee's camera stays local only.
        val t = p.transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO } ?: return
        try {
            t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            videoSender = t.sender
            localTrack?.let { t.sender.setTrack(it, false) }
        } catch (_: Exception) {}
    }

    // ── signaling in from the server ──────────────────────────────────────────

    fun onVcReady() {
        val id = callId ?: return
        when {
            pendingAccept && state == CallState.CONNECTING -> sendAccept()
            everJoined && (state == CallState.ACTIVE || state == CallState.CONNECTING || state == CallState.OUTGOING) ->
                Live.sendCall(JSONObject().put("type", "vc_call_rejoin").put("call_id", id))
        }
    }

    fun handle(d: JSONObject) {
        val type = d.optString("type")
        // A ring carries a new call_id, so it skips the id filter below.
        if (type == "vc_call_ring") { ring(d); return }
        if (d.optString("call_id") != callId) return
        when (type) {
            "vc_call_ringing" -> {   // ack for our start — server filled in the ICE servers
                // Caller side: the ICE servers arrive here, before the callee accepts, and the
                // server may also supply the conversation id.
                iceServers = parseIce(d)
                conversationId = d.optLongOrNull("conversation_id") ?: conversationId
            }
            "vc_call_alerting" -> if (isCaller && state == CallState.OUTGOING && !alerting) {
                alerting = true; startRingback()
            }
            "vc_call_accepted" -> {   // callee picked up — build the PC and offer
                stopRingback()
                state = CallState.CONNECTING
                main.removeCallbacks(connectTimeout)
                main.postDelayed(connectTimeout, 40_000)
                // If createPeer fails, it has already hung up, so no offer is made.
                if (createPeer()) makeOffer()
            }
            "vc_call_signal" -> onSignal(d)
            "vc_call_end" -> {
                // Known server reasons map to fixed texts; any other reason uses the server's
                // "text", or a generic message when that is absent.
                val r = d.optString("reason")
                finish(
                    when (r) {
                        "missed" -> if (isCaller) "No answer" else "Missed call"
                        "declined" -> "Call declined"
                        "cancelled" -> "Call cancelled"
                        "ended" -> "Call ended"
                        "busy" -> "Busy"
                        "connection_lost" -> "Connection lost"
                        "answered_elsewhere" -> "Answered on another phone"
                        "gone" -> "The call has ended"
                        else -> d.str("text") ?: "The call could not be connected"
                    }
                )
            }
            "vc_call_accept_ok" -> {   // our accept-confirm — server handed over ICE
                iceServers = parseIce(d)
                // The callee's peer exists from here and waits for the caller's offer, which
                // onSignal answers.
                createPeer()
            }
            "vc_call_rejoined" -> {   // partner is back
                // The partner is back; this side's own camera state is re-sent because they may
                // have lost it.
                reconnecting = false
                sendVideoState()   // publish our current state to the rejoiner
            }
        }
    }

    /**
     * Entries with no urls are skipped, and username and credential are optional. Example:
     * [{"urls":["stun:a"]},{"urls":[]}] yields one server.
     */
    private fun parseIce(d: JSONObject): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        val arr = d.optJSONArray("ice_servers") ?: return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val urls = ArrayList<String>()
            val ua = o.optJSONArray("urls")
            if (ua != null) for (j in 0 until ua.length()) urls.add(ua.optString(j))
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            o.str("username")?.let { b.setUsername(it) }
            o.str("credential")?.let { b.setPassword(it) }
            out.add(b.createIceServer())
        }
        return out
    }

    // ── WebRTC engine ─────────────────────────────────────────────────────────

    private fun ensureFactory(): PeerConnectionFactory {
        // Built once and reused; PeerConnectionFactory.initialize runs only on that first build.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx).createInitializationOptions()
        )
        // Asks for the hardware echo canceller and noise suppressor through the Java audio device
        // module.
        val adm = JavaAudioDeviceModule.builder(appCtx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        val ctx = eglContext()
        // The encoder and decoder share the EGL context with the camera, so frames can stay on the
        // GPU.
        return PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(ctx, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(ctx))
            .createPeerConnectionFactory().also { factory = it }
    }

    /**
     * Every callback that changes state posts to main; the unused callbacks are empty.
     */
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate?) {
            // A null candidate is skipped; each real one is sent to the peer as its own
            // vc_call_signal.
            if (c == null) return
            main.post {
                val id = callId ?: return@post
                Live.sendCall(JSONObject().put("type", "vc_call_signal").put("call_id", id)
                    .put("candidate", JSONObject().put("sdpMid", c.sdpMid)
                        .put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp)))
            }
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
            main.post {
                when (s) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        reconnecting = false
                        // Only the first connect moves CONNECTING to ACTIVE; later reconnects just
                        // clear the reconnecting flag, and connectedAt keeps the first time.
                        if (state == CallState.CONNECTING) {
                            state = CallState.ACTIVE
                            if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
                            routeAudio()
                            sendVideoState()   // publish our current camera intent once live
                        }
                    }
                    PeerConnection.IceConnectionState.DISCONNECTED -> {
                        // Marks a drop without ending the call, so ICE may still recover.
                        if (state == CallState.ACTIVE) reconnecting = true
                    }
                    PeerConnection.IceConnectionState.FAILED -> {
                        // An ICE failure ends the call, and the peer is told.
                        if (isBusy) hangupWith("Connection lost")
                    }
                    else -> {}
                }
            }
        }
        // Remote video track: attach every registered renderer's sink.
        override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {
            // Only video tracks are kept; the audio track plays through the audio device module.
            val t = r?.track()
            if (t is VideoTrack) main.post {
                remoteTrack = t
                remoteSinks.forEach { try { t.addSink(it) } catch (_: Exception) {} }
            }
        }
        override fun onSignalingChange(p: PeerConnection.SignalingState?) {}
        override fun onIceGatheringChange(p: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(p: Array<out IceCandidate>?) {}
        override fun onAddStream(p: MediaStream?) {}
        override fun onRemoveStream(p: MediaStream?) {}
        override fun onDataChannel(p: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onIceConnectionReceivingChange(p: Boolean) {}
    }

    /**
     * Runs once per call; later calls return true. On any exception it hangs up and returns false.
     */
    private fun createPeer(): Boolean {
        if (pc != null) return true
        return try {
            val f = ensureFactory()
            // Unified Plan enables the per-transceiver calls used here, and continual gathering
            // keeps finding candidates as networks change.
            val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            val p = f.createPeerConnection(cfg, observer) ?: return false
            val source = f.createAudioSource(MediaConstraints())
            val track = f.createAudioTrack("obrinex_audio", source)
            // Respects a mute chosen before the peer existed.
            track.setEnabled(!muted)
            p.addTrack(track, listOf("obrinex_stream"))
            // The caller reserves a send/recv video transceiver so its offer
            // always carries video, even if the camera is off. The callee
            // instead gets it from the offer via attachOfferedVideo().
            if (isCaller) {
                val t = p.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                )
                videoSender = t.sender
                localTrack?.let { t.sender.setTrack(it, false) }
            }
            audioSource = source; audioTrack = track
            pc = p
            // A fresh peer has no remote description, so the candidate buffer starts empty.
            remoteDescSet = false
            pendingCandidates.clear()
            true
        } catch (_: Exception) {
            hangupWith("The call could not start on this phone."); false
        }
    }

    /**
     * Both offers and answers ask to receive audio and video, so a camera added later needs no
     * renegotiation.
     */
    private fun audioConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
    }

    private fun makeOffer() {
        val p = pc ?: return
        p.createOffer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) return
                // The local description is set and the SDP is sent without waiting for that set to
                // finish.
                p.setLocalDescription(SimpleSdp(), sdp)
                main.post { sendSdp(sdp) }
            }
            override fun onCreateFailure(error: String?) {
                main.post { hangupWith("The call could not be connected.") }
            }
        }, audioConstraints())
    }

    /**
     * Called only after a remote offer is applied, from onSetSuccess in onSignal.
     */
    private fun makeAnswer() {
        val p = pc ?: return
        p.createAnswer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) return
                p.setLocalDescription(SimpleSdp(), sdp)
                main.post { sendSdp(sdp) }
            }
            override fun onCreateFailure(error: String?) {
                main.post { hangupWith("The call could not be connected.") }
            }
        }, audioConstraints())
    }

    /**
     * Sends the SDP with its canonical type ("offer" or "answer") and text, so the other side can
     * rebuild it in onSignal.
     */
    private fun sendSdp(sdp: SessionDescription) {
        val id = callId ?: return
        Live.sendCall(JSONObject().put("type", "vc_call_signal").put("call_id", id)
            .put("sdp", JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description)))
    }

    /**
     * One message carries one payload, checked in order: the camera flag, then an SDP, then an ICE
     * candidate.
     */
    private fun onSignal(d: JSONObject) {
        // The other side's camera turned on/off. Their frames simply start/stop
        // arriving on the track, so this is pure UI state.
        if (d.has("video")) {
            remoteVideo = d.optBoolean("video", false)
            if (remoteVideo) autoSpeaker()
            routeAudio()   // e.g. their screen lights up → keep it off the ear
            return
        }
        var p = pc
        // A signal that arrives before vc_call_accept_ok builds the peer now; if that fails,
        // createPeer has already ended the call.
        if (p == null) { if (createPeer()) p = pc; if (p == null) return }
        d.optJSONObject("sdp")?.let { s ->
            // Parse the type before touching the peer; a bad type is ignored.
            val type = try { SessionDescription.Type.fromCanonicalForm(s.optString("type")) }
                catch (_: Exception) { return }
            val sdp = SessionDescription(type, s.optString("sdp"))
            p.setRemoteDescription(object : SimpleSdp() {
                override fun onSetSuccess() {
                    main.post {
                        remoteDescSet = true
                        // Flushes the buffered candidates to the current peer once it can take
                        // them.
                        pendingCandidates.forEach { pc?.addIceCandidate(it) }
                        pendingCandidates.clear()
                        // An offer means this side is the callee: it takes over the offered video
                        // transceiver before creating the answer.
                        if (type == SessionDescription.Type.OFFER) {
                            pc?.let { attachOfferedVideo(it) }
                            makeAnswer()
                        }
                    }
                }
                override fun onSetFailure(error: String?) {
                    main.post { hangupWith("The call could not be connected.") }
                }
            }, sdp)
            return
        }
        d.optJSONObject("candidate")?.let {
            // A missing sdpMLineIndex defaults to 0.
            val c = IceCandidate(it.str("sdpMid"), it.optInt("sdpMLineIndex", 0), it.optString("candidate"))
            if (remoteDescSet) p.addIceCandidate(c) else pendingCandidates.add(c)
        }
    }

    /** Fail the call but first tell the peer, so they don't ring out. */
    private fun hangupWith(text: String) {
        val id = callId
        if (id != null) Live.sendCall(JSONObject().put("type", "vc_call_hangup").put("call_id", id))
        finish(text)
    }

    // ── audio + alerting helpers ──────────────────────────────────────────────

    private fun audioManager(): AudioManager? =
        appCtx.getSystemService(AudioManager::class.java)

    /**
     * On, the call mode and route apply; off, the communication device or speakerphone is released
     * and the mode returns to normal. The proximity lock follows.
     */
    private fun audioMode(on: Boolean) {
        val am = audioManager() ?: return
        try {
            if (on) { am.mode = AudioManager.MODE_IN_COMMUNICATION; routeAudio() }
            else {
                // API 31+ routes through communication devices; older versions use the
                // speakerphone flag.
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
                else speakerOff(am)
                am.mode = AudioManager.MODE_NORMAL
            }
        } catch (_: Exception) {}
        // Going off always drops the wake lock, because on is false.
        proximityLock(on && !speaker)
    }

    @Suppress("DEPRECATION")
    private fun speakerOff(am: AudioManager) { am.isSpeakerphoneOn = false }

    /** Apply the current speaker preference to the live call. */
    private fun routeAudio() {
        val am = audioManager() ?: return
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                val want = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val dev = am.availableCommunicationDevices.firstOrNull { it.type == want }
                if (dev != null) am.setCommunicationDevice(dev) else am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION") run { am.isSpeakerphoneOn = speaker }
            }
        } catch (_: Exception) {}
        // The proximity sensor only matters with the phone at your ear. With the
        // speaker or any video on it must not black out the screen, since the
        // screen is what lets you hang up.
        proximityLock(isBusy && !speaker && !camOn && !remoteVideo && state != CallState.INCOMING)
    }

    @Suppress("DEPRECATION")
    private fun proximityLock(on: Boolean) {
        // Creates the wake lock lazily and only where the level is supported; a held lock is not
        // acquired twice. Its timeout is 4 h, that is 14,400,000 ms.
        try {
            if (on) {
                if (proximity == null) {
                    val pm = appCtx.getSystemService(PowerManager::class.java) ?: return
                    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
                    proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "obrinex:call")
                }
                // A hard cap, in case nothing ever releases it.
                proximity?.let { if (!it.isHeld) it.acquire(4 * 60 * 60 * 1000L) }
            } else {
                proximity?.let { if (it.isHeld) it.release() }
            }
        } catch (_: Exception) {}
    }

    /**
     * Restarts cleanly: any previous tone and vibration stop first, and the 35 s missed-call timer
     * is reset.
     */
    private fun startRinging() {
        stopRinging()
        main.removeCallbacks(ringTimeout)
        main.postDelayed(ringTimeout, 35_000)
        try {
            val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(appCtx, uri)?.apply {
                // Looping is set only on API 28+; on older versions the ringtone plays once.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        } catch (_: Exception) {}
        try {
            val v = if (Build.VERSION.SDK_INT >= 31)
                appCtx.getSystemService(VibratorManager::class.java)?.defaultVibrator
            else @Suppress("DEPRECATION") appCtx.getSystemService(Vibrator::class.java)
            if (v != null && v.hasVibrator()) {
                // 0 ms wait, 800 ms on, 1200 ms off; repeat index 0 loops the whole 2 s cycle
                // until stopRinging.
                val pattern = longArrayOf(0, 800, 1200)   // repeat
                v.vibrate(VibrationEffect.createWaveform(pattern, 0))
                vibrator = v
            }
        } catch (_: Exception) {}
    }

    /**
     * Also cancels the missed-call timer, so answering or ending stops it.
     */
    private fun stopRinging() {
        main.removeCallbacks(ringTimeout)
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    private fun startRingback() {
        stopRingback()
        try {
            // The supervisory ringing tone plays on the voice-call stream at volume 70 out of 100.
            ringback = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
                .apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }   // caller's "ringing"
        } catch (_: Exception) {}
    }

    private fun stopRingback() {
        // Stops and releases the generator; the field is cleared even if either call throws.
        try { ringback?.stopTone(); ringback?.release() } catch (_: Exception) {}
        ringback = null
    }

    /** Let the call screen show over the lock screen, and turn the screen on,
     *  while a call is ringing, connecting or live. */
    fun applyLockScreen(a: Activity) {
        // The activity may show over the lock screen and wake the display only while ringing in,
        // connecting or active; on API levels below 27 nothing changes.
        val inCall = state == CallState.INCOMING || state == CallState.CONNECTING || state == CallState.ACTIVE
        if (Build.VERSION.SDK_INT >= 27) {
            a.setShowWhenLocked(inCall)
            a.setTurnScreenOn(inCall)
        }
    }

    /**
     * The single end path for every cause, and idempotent: a second call while IDLE or ENDED does
     * nothing. The end text stays visible until idleTask resets everything.
     */
    private fun finish(text: String) {
        if (state == CallState.IDLE || state == CallState.ENDED) return
        callId?.let { Notif.cancelIncomingCall(appCtx, it) }
        stopRinging(); stopRingback()
        stopCamera()
        camOn = false
        remoteVideo = false
        closePeer()
        audioMode(false)
        CallService.stop(appCtx)
        endText = text
        state = CallState.ENDED
        pendingAccept = false
        main.removeCallbacks(connectTimeout)
        main.removeCallbacks(idleTask)
        // Restarts the 1.8 s countdown from this end, replacing any earlier one.
        main.postDelayed(idleTask, 1800)
        Live.onCallOver()
    }

    /**
     * Removes our sinks from the remote track before the peer is closed and disposed; the audio
     * track is only dropped, its source is disposed.
     */
    private fun closePeer() {
        remoteTrack?.let { t -> remoteSinks.forEach { try { t.removeSink(it) } catch (_: Exception) {} } }
        remoteTrack = null
        videoSender = null
        try { pc?.close() } catch (_: Exception) {}
        try { pc?.dispose() } catch (_: Exception) {}
        pc = null
        try { audioSource?.dispose() } catch (_: Exception) {}
        audioSource = null; audioTrack = null
        pendingCandidates.clear()
        remoteDescSet = false
    }

    /**
     * Returns every field to its starting value, releasing any live media. The ICE credentials are
     * cleared too, so a new call must receive fresh ones.
     */
    fun reset() {
        main.removeCallbacks(idleTask)
        main.removeCallbacks(connectTimeout)
        stopRinging(); stopRingback()
        stopCamera()
        closePeer()
        callId = null; conversationId = null; isCaller = false
        everJoined = false; pendingAccept = false
        peerName = ""; peerPhoto = null; muted = false; speaker = false
        askPerms = false; speakerTouched = false
        video = false; camOn = false; remoteVideo = false; frontCam = true
        connectedAt = 0L; endText = ""; reconnecting = false; alerting = false
        iceServers = emptyList()
        state = CallState.IDLE
    }

    /** The still-ringing incoming call with this id was cancelled: end it as missed. */
    fun onCancelled(id: String) {
        // Affects only the call with this id while it is still ringing; other states ignore the
        // cancellation.
        if (callId == id && state == CallState.INCOMING) finish("Missed call")
    }

    fun onLogout() {
        // hangup moves a live call to ENDED and sends vc_call_hangup; reset then clears it at once
        // instead of waiting for idleTask.
        if (isBusy) hangup()
        reset()   // also drops the server's ICE credentials
    }
}
