/*
 * Shows a foreground notification for as long as a blaster link or a joined game exists. On
 * creation it registers a low-importance channel and watches gun and game state together, reduced
 * to the shown gun name and the joined flag. Each distinct pair either stops the service or
 * reposts the notification. Every start command puts the service in the foreground, and the
 * notification's disconnect action comes back as a start command that makes the repository forget
 * the blaster. The watching scope lives until onDestroy.
 */
package de.fenvizo.gun

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import dagger.hilt.android.AndroidEntryPoint
import de.fenvizo.R
import de.fenvizo.game.GameRepository
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process, and with it the blaster link and the game, alive
 * while the app is in the background. [GunRepository] starts it with a link; it ends itself once
 * there is neither a link nor a joined game.
 */
@AndroidEntryPoint(Service::class)
class GunConnectionService : Hilt_GunConnectionService() {

    @Inject lateinit var gun: GunRepository
    @Inject lateinit var game: GameRepository

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_channel))
                .build(),
        )
        scope.launch {
            // The name counts only while a link exists and its status is outside STOPPED. For
            // example, a REAL link in FAILED gives (null, joined), so the service stops unless a
            // game is joined.
            combine(gun.state, game.state) { link, play ->
                link.gunName.takeIf { link.link != LinkType.NONE && link.status !in STOPPED } to play.joined
            }.distinctUntilChanged().collect { (name, joined) ->
                if (name == null && !joined) stopSelf()
                else NotificationManagerCompat.from(this@GunConnectionService).notify(NOTIFICATION_ID, notification(name))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Done on every start, including the disconnect action, because a service started with
        // startForegroundService has to enter the foreground promptly.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(gun.state.value.gunName),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        // forgetGun clears the link, so the watcher in onCreate sees no name and stops the service
        // unless a game is joined.
        if (intent?.action == ACTION_DISCONNECT) gun.forgetGun()
        // The service is not restarted after its process is killed; GunRepository starts it again
        // with the next link it opens.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(gunName: String?) = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_pistol)
        .setContentTitle(getString(R.string.notification_title))
        .setContentText(gunName)
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE),
        )
        .addAction(
            0, getString(R.string.notification_disconnect),
            PendingIntent.getService(
                this, 0, Intent(this, GunConnectionService::class.java).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    private companion object {
        const val CHANNEL = "blaster"
        const val NOTIFICATION_ID = 1
        const val ACTION_DISCONNECT = "de.fenvizo.action.DISCONNECT_BLASTER"
        val STOPPED = setOf(GunStatus.IDLE, GunStatus.FAILED)
    }
}
