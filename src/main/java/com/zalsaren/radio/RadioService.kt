package com.zalsaren.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.zalsaren.model.TunerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Serviço em primeiro plano enquanto o áudio toca: mantém o app vivo e mostra
 * a frequência (e o nome RDS, quando houver) numa notificação de reprodução.
 */
class RadioService : Service() {

    /**
     * Main dispatcher for the notify calls. It is cancelled in onDestroy, so the collector stops
     * with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist, and are required, from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Reprodução", NotificationManager.IMPORTANCE_LOW))
        }
        // A notificação acompanha a frequência e o nome RDS enquanto o serviço vive.
        scope.launch {
            // Renotifies only when the frequency text or the RDS name changes; the notification is
            // built from the full current state.
            Radio.engine.state.map { it.frequencyMhzText to it.rdsPs }.distinctUntilChanged().collect {
                nm.notify(NOTIFICATION_ID, notification(Radio.engine.state.value))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cada startForegroundService exige o startForeground logo em seguida.
        val n = notification(Radio.engine.state.value)
        // From API 29 the foreground type is passed and must match the declared media playback
        // type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NOTIFICATION_ID, n)
        // Sem conexão depois de o processo morrer não há o que tocar: não recria.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun notification(s: TunerState): Notification {
        // A blank RDS name leaves the title as just the frequency.
        val rds = s.rdsPs.trim()
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(if (rds.isNotEmpty()) "$rds · ${s.frequencyMhzText}" else s.frequencyMhzText)
            .setContentText("Ouvindo FM")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build()
    }

    private companion object {
        const val CHANNEL = "playback"
        const val NOTIFICATION_ID = 1
    }
}
