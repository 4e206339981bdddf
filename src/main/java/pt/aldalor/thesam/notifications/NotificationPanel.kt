/*
 * Builds and posts one notification entirely inside the public constructor, so creating the object
 * is what shows it. The caller supplies the texts, an optional large image, the tap action and a
 * channel name. The private constructor only looks up the NotificationManager, and that field is
 * ready before the secondary constructor's body runs.
 */
package pt.aldalor.thesam.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import pt.aldalor.thesam.R

class NotificationPanel private constructor(parent: Context) {
    private val nManager: NotificationManager = parent.getSystemService(
            Context.NOTIFICATION_SERVICE) as NotificationManager
    constructor (
            parent: Context, title: String?, description: String?, body: String?,
            bitmap: Bitmap?, contentIntent: PendingIntent, channel: String) : this(parent) {
        // Every notification uses this single channel id. The channel argument only sets the
        // user-visible channel name.
        val CHANNEL_ID = "my_channel_01"
        val defaultSound =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mBuilder = NotificationCompat.Builder(parent, CHANNEL_ID)
                .setSmallIcon(notificationIcon)
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))

                .setLargeIcon(bitmap)
                .setColor(parent.resources.getColor(R.color.gray))
                .setContentText(description)
                .setVibrate(longArrayOf(500, 500, 500))
                .setSound(defaultSound)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
        // Channels exist only from Android O onward. Creating a channel whose id already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(CHANNEL_ID, channel,
                    NotificationManager.IMPORTANCE_DEFAULT)
            nManager.createNotificationChannel(notificationChannel)
        }
        // The id is the current epoch second. Posts made in different seconds stay separate, while
        // two in the same second replace each other.
        nManager.notify((System.currentTimeMillis() / 1000).toInt(),
                mBuilder.build())
    }

    /**
     * Lollipop and later get the white icon, and older versions fall back to the launcher icon.
     */
    private val notificationIcon: Int
        get() {
            val useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            return if (useWhiteIcon) R.drawable.ic_sms_white_24dp else R.drawable.ic_launcher
        }
}
