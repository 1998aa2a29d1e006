package com.obrinex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

// Alert sounds + vibration for the two events that need the agent to act:
//  - newChat → a new conversation appeared
//  - human   → the AI handed a conversation off to a real person
// The sounds are bundled as raw resources and decoded once into a SoundPool
// by init(). The tick is a short faint buzz.
object Sounds {
    private lateinit var appCtx: Context
    private var pool: SoundPool? = null
    private var newChatId = 0
    private var humanId = 0

    fun init(ctx: Context) {
        // Repeated calls keep the first context and pool.
        if (pool != null) return
        // The application context avoids holding an activity alive.
        appCtx = ctx.applicationContext
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Two streams let both alerts sound at once.
        val p = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build()
        // Loading is asynchronous; playing before it finishes may be silent.
        newChatId = p.load(appCtx, R.raw.new_chat, 1)
        humanId = p.load(appCtx, R.raw.human_needed, 1)
        pool = p
    }

    fun newChat() {
        pool?.play(newChatId, 1f, 1f, 1, 0, 1f)
        vibrate(longArrayOf(0, 120))
    }

    fun human() {
        // Priority 2 beats newChat's 1 when streams run out.
        pool?.play(humanId, 1f, 1f, 2, 0, 1f)
        // No delay, two 300 ms pulses 150 ms apart.
        vibrate(longArrayOf(0, 300, 150, 300))
    }

    fun tick() {
        vibrate(longArrayOf(0, 40))
    }

    // Plays the waveform once; silently does nothing before init() or when the
    // device has no vibrator.
    private fun vibrate(pattern: LongArray) {
        if (!::appCtx.isInitialized) return
        try {
            // VibratorManager exists only from API 31.
            val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                appCtx.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                appCtx.getSystemService(Vibrator::class.java)
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        } catch (e: Exception) {}
    }
}
