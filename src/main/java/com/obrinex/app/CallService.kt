package com.obrinex.app

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Foreground service that keeps an active call alive in the background. */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notif.ensureChannels(this)
        val hangup = PendingIntent.getBroadcast(this, 0,
            Intent(this, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_HANGUP)
                .putExtra("call_id", Call.callId), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, Notif.CH_ONGOING).setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(Call.peerName.ifEmpty { "Obrinex" }).setContentText("Call in progress")
            .setOngoing(true).setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(Notif.open(this, ID)).addAction(0, "Hang up", hangup).build()
        // Camera joins the types while it streams, so start() is called again when it comes on.
        val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            (if (Call.camOn) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        try { ServiceCompat.startForeground(this, ID, n, types) } catch (_: Exception) { stopSelf() }
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 5
        fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, CallService::class.java))
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, CallService::class.java)) }
    }
}
