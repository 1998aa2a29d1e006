package com.obrinex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

private val CallBg = Color(0xFF0F1A24)
private val CallText = Color(0xFFFFFFFF)
private val CallDim = Color(0xFF9FB3C2)
private val CallGreen = Color(0xFF18C99F)
private val CallRed = Color(0xFFE5484D)
private val CallBtn = Color(0xFF2A3540)
private val CallIconOff = Color(0xFF6B7785)

// Readability scrim behind chrome + caption, so they stay legible over any frame.
private val CallShade = Color(0x99000000)

/** Full-screen call UI: status, video tiles and call controls. */
@Composable
fun CallScreen() {
    val ctx = LocalContext.current

    // Runtime perms are requested when Call.askPerms is raised.
    // Without the microphone the call can't be answered.
    val askAnswer = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        Call.askPerms = false
        // The result map is checked first, with the live permission check as a fallback. Only the
        // microphone gates answering; a denied CAMERA still answers the call.
        val has = res[Manifest.permission.RECORD_AUDIO] == true ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (has) Call.accept(true) else Live.showNotice("Obrinex needs the microphone to answer calls.")
    }
    // Keyed on the flag, so it runs on each change but only launches the prompt when the flag is
    // true. CAMERA is asked for only on video calls.
    LaunchedEffect(Call.askPerms) {
        if (Call.askPerms) {
            askAnswer.launch(
                if (Call.video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                else arrayOf(Manifest.permission.RECORD_AUDIO)
            )
        }
    }

    // Turning the camera ON after answer (voice→video upgrade) needs CAMERA.
    // Request it here, then toggle on grant. Deny → keep the call voice-only.
    val askCam = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) Call.toggleVideo()
        else Live.showNotice("Obrinex needs the camera for video.")
    }
    // The permission prompt only appears when turning the camera on. Turning it off, or turning it
    // on with CAMERA already granted, toggles directly.
    val onVideo: () -> Unit = {
        if (!Call.camOn &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) askCam.launch(Manifest.permission.CAMERA)
        else Call.toggleVideo()
    }

    BackHandler(enabled = true) {} // don't back out mid-call; End via the button

    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val st = Call.state
    // This restarts on every state change. The loop reads the live `Call.state`, not `st`, so
    // ticking stops as soon as the call leaves ACTIVE.
    LaunchedEffect(st) {
        while (Call.state == CallState.ACTIVE) {
            now = System.currentTimeMillis(); delay(1000)
        }
    }

    // INCOMING and ENDED are excluded, so no video tiles are shown while ringing in or after
    // hangup.
    val inCall = st == CallState.OUTGOING || st == CallState.CONNECTING || st == CallState.ACTIVE
    val status = when (st) {
        CallState.OUTGOING -> if (Call.alerting) "Ringing…" else "Calling…"
        CallState.INCOMING -> if (Call.video) "Incoming video call" else "Incoming voice call"
        CallState.CONNECTING -> "Connecting…"
        CallState.ACTIVE -> if (Call.reconnecting) "Reconnecting…"
            else durationText(((now - Call.connectedAt) / 1000L).toInt())
        CallState.ENDED -> Call.endText
        else -> ""
    }

    // ── Video layout ─────────────────────────────────────────────────────
    // Which video tiles are on screen.
    val showRemote = inCall && Call.remoteVideo
    val showLocal = inCall && Call.camOn
    val anyVideo = showRemote || showLocal
    val both = showRemote && showLocal

    // Picture-in-picture: tap the little tile to swap it with the full picture.
    // When only one side is on screen it IS the full image.
    var swapped by remember { mutableStateOf(false) }
    // Clearing the swap when a side drops out means the remote is the big picture again when both
    // return.
    LaunchedEffect(both) { if (!both) swapped = false } // reset on add/remove
    // With both tiles, the swap flag decides. With only local, local is big. With only remote, or
    // neither, it is false.
    val bigLocal = if (both) swapped else (showLocal && !showRemote)

    // Auto-hide chrome once video is up and connected so nothing blocks the
    // picture. A short caption keeps the peer's name + live status visible.
    val autoHide = anyVideo && st == CallState.ACTIVE
    var controls by remember { mutableStateOf(true) }
    // `touched` bumps on EVERY interaction so tapping a button re-arms the
    // 3s timer (LaunchedEffect cancels and restarts when it changes).
    var touched by remember { mutableIntStateOf(0) }
    // Any change to `touched` cancels a pending hide and starts a fresh 3s wait. Nothing is
    // scheduled unless autoHide is true.
    LaunchedEffect(controls, autoHide, touched) {
        if (controls && autoHide) { delay(3000); controls = false }
    }
    // This equals `controls || !autoHide`. A `controls` left false still shows the chrome once
    // autoHide turns off, for example when video stops or the call leaves ACTIVE.
    val showControls = !(autoHide && !controls)

    // `controls = true` alone would not restart the timer if the chrome were already showing. The
    // counter bump forces it.
    val poke = { controls = true; touched++ }

    Box(Modifier.fillMaxSize().background(CallBg), contentAlignment = Alignment.TopStart) {
        // Full-bleed primary: tap to show/hide chrome (when video is up).
        if (anyVideo) {
            // The key changes when the tiles swap, so the old renderer is released and a new one
            // is built. The factory reads `local` and `onTop` only once and `update` only
            // re-applies the mirror, so without the key a renderer would stay bound to its old
            // source.
            key(if (bigLocal) "big_local" else "big_remote") {
                VideoView(local = bigLocal, mirror = bigLocal && Call.frontCam, onTop = false, Modifier.fillMaxSize())
            }
            // One gesture layer over the whole picture area: a tap toggles chrome,
            // a swipe up reveals it and a swipe down hides it. The PiP tile is
            // composed after it, so the tile's own clickable still gets the swap tap.
            // The two pointerInputs are separate so the swipe can't swallow the tap.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { if (controls) controls = false else poke() } }
                    .pointerInput(Unit) {
                        // Per-event deltas of 6px or less in either direction are ignored, so
                        // small jitters neither show nor hide the chrome.
                        detectVerticalDragGestures { _, dy ->
                            if (dy < -6f) poke() else if (dy > 6f) controls = false
                        }
                    }
            )
        }

        // Picture-in-picture tile (only when both present) — tap to swap.
        if (both) {
            // A full-size clickable on top of the video gives a reliable tap.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 56.dp, end = 16.dp)
                    .size(width = 108.dp, height = 156.dp)
            ) {
                // Keyed opposite to the primary tile so the pair swaps together; see the key on
                // the primary tile.
                key(if (bigLocal) "small_remote" else "small_local") {
                    VideoView(local = !bigLocal, mirror = !bigLocal && Call.frontCam, onTop = true, Modifier.fillMaxSize())
                }
                Box(
                    Modifier
                        .fillMaxSize()
                        .clickable { swapped = !swapped; poke() }
                )
            }
        }

        // This column is composed last, so its buttons sit above the gesture layer and the PiP
        // tile.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            if (anyVideo) {
                // Caption bar over the video.
                AnimatedVisibility(visible = showControls, enter = fadeIn(), exit = fadeOut()) {
                    Column(
                        Modifier.fillMaxWidth()
                            .background(Brush.verticalGradient(listOf(CallShade, Color.Transparent)))
                            .padding(
                                start = 20.dp, top = 24.dp, bottom = 28.dp,
                                // Reserve room for the PiP tile (108dp wide + 16dp
                                // margin) so the caption never slides under it.
                                end = if (both) 136.dp else 20.dp
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(Call.peerName.ifEmpty { "Obrinex" }, color = CallText,
                            fontWeight = FontWeight.Bold, fontSize = 20.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        Text(status,
                            color = if (st == CallState.ACTIVE && !Call.reconnecting) CallGreen else CallDim,
                            fontSize = 14.sp)
                    }
                }
            } else {
                // No video: avatar + name + status.
                Spacer(Modifier.height(72.dp))
                Avatar(
                    VcProfile(id = 0L, handle = null, displayName = Call.peerName, bio = "", photoUrl = Call.peerPhoto,
                        verified = false, online = null, lastSeenAt = null, deleted = false, status = null, readReceipts = null),
                    112.dp
                )
                Spacer(Modifier.height(18.dp))
                Text(Call.peerName.ifEmpty { "Obrinex" }, color = CallText, fontWeight = FontWeight.Bold,
                    fontSize = 24.sp, textAlign = TextAlign.Center, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 24.dp))
                Spacer(Modifier.height(10.dp))
                Text(status, color = if (st == CallState.ACTIVE && !Call.reconnecting) CallGreen else CallDim,
                    fontSize = 16.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text("🔒 End-to-end encrypted", color = CallDim, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))

            // Bottom control bar — fades out with the caption while video plays.
            AnimatedVisibility(
                visible = showControls,
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut() + slideOutVertically { it / 2 }
            ) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                if (anyVideo) listOf(Color.Transparent, CallShade)
                                else listOf(Color.Transparent, Color.Transparent)
                            )
                        )
                        .padding(top = 20.dp, bottom = 36.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    when (st) {
                        CallState.OUTGOING, CallState.CONNECTING, CallState.ACTIVE -> {
                            // The camera switch is offered only while the local camera is on.
                            if (showLocal) {
                                SmallRound(CallIcons.FlipCamera, "Switch camera") { Call.switchCamera(); poke() }
                                Spacer(Modifier.height(18.dp))
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                                ToggleButton("Speaker", CallIcons.Speaker, Call.speaker) { Call.toggleSpeaker(); poke() }
                                ToggleButton("Video", CallIcons.Videocam, Call.camOn) { onVideo(); poke() }
                                ToggleButton(if (Call.muted) "Unmute" else "Mute", CallIcons.MicOff, Call.muted) {
                                    Call.toggleMute(); poke()
                                }
                            }
                            Spacer(Modifier.height(28.dp))
                            // Hang up does not poke: the chrome is about to go away with the call.
                            BigButton("Hang up", CallRed, CallIcons.CallEnd) { Call.hangup() }
                        }
                        CallState.INCOMING -> {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                                BigButton("Decline", CallRed, CallIcons.CallEnd) { Call.decline() }
                                BigButton(
                                    "Accept", CallGreen,
                                    if (Call.video) CallIcons.Videocam else CallIcons.Call
                                ) { Call.accept() }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
        // At the top, so the notice never covers the call controls.
        Box(Modifier.align(Alignment.TopCenter)) { NoticeBar() }
    }
}

/**
 * Starts a call from a chat, a profile or the calls list. As for answering, the microphone (and
 * the camera for a video call) is asked for first when not granted; only the microphone gates
 * the call.
 */
@Composable
fun rememberCallStarter(): (Long?, VcProfile, Boolean) -> Unit {
    val ctx = LocalContext.current
    var wanted by remember { mutableStateOf<Triple<Long?, VcProfile, Boolean>?>(null) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val (conv, peer, video) = wanted ?: return@rememberLauncherForActivityResult
        wanted = null
        val has = res[Manifest.permission.RECORD_AUDIO] == true ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (has) Call.start(conv, peer, video) else Live.showNotice("Obrinex needs the microphone to make calls.")
    }
    return { conv, peer, video ->
        val need = listOfNotNull(Manifest.permission.RECORD_AUDIO, if (video) Manifest.permission.CAMERA else null)
            .filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isEmpty()) Call.start(conv, peer, video)
        else { wanted = Triple(conv, peer, video); ask.launch(need.toTypedArray()) }
    }
}

/** One WebRTC video tile. `onTop` z-orders the small tile above the primary
 *  within this window. */
@Composable
private fun VideoView(local: Boolean, mirror: Boolean, onTop: Boolean, modifier: Modifier) {
    AndroidView(
        modifier = modifier,
        factory = { c ->
            SurfaceViewRenderer(c).apply {
                // The renderer is initialised with the call's EGL context before `Call.bind` hands
                // it frames.
                init(Call.eglContext(), null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                // This must be set here in the factory, before the view is attached to a window;
                // Android ignores z-order changes made on an attached SurfaceView.
                if (onTop) setZOrderMediaOverlay(true) // draw the small tile above the primary
                setMirror(mirror)
                // Bound here and unbound in onRelease before `release()`, so frames never reach a
                // released renderer. Every bind(true) has exactly one bind(false).
                Call.bind(local, this, true)
            }
        },
        update = { v -> v.setMirror(mirror) },
        onRelease = { v -> Call.bind(local, v, false); v.release() }
    )
}

@Composable
private fun BigButton(label: String, color: Color, icon: ImageVector, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { Icon(icon, label, tint = CallText, modifier = Modifier.size(32.dp)) }
        Spacer(Modifier.height(8.dp))
        Text(label, color = CallText, fontSize = 13.sp)
    }
}

// A labeled toggle: round button with its label below, fixed width so the three
// buttons stay evenly spaced at any size. `on` flips both fill and tint.
@Composable
private fun ToggleButton(label: String, icon: ImageVector, on: Boolean, onClick: () -> Unit) {
    val fill = if (on) CallText else CallBtn
    // When off, the Video icon is dimmed while the other toggles stay white. This matches on the
    // label text, so renaming "Video" changes the colour.
    val tint = when { on -> CallBg; label == "Video" -> CallIconOff; else -> CallText }
    // The fixed 88dp width keeps SpaceEvenly spacing identical when the Mute label switches to
    // "Unmute".
    Column(Modifier.width(88.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(fill).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { Icon(icon, label, tint = tint, modifier = Modifier.size(28.dp)) }
        Spacer(Modifier.height(10.dp))
        Text(label, color = CallText, fontSize = 13.sp)
    }
}

@Composable
private fun SmallRound(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)).background(CallBtn).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Icon(icon, label, tint = CallText, modifier = Modifier.size(24.dp)) }
}
