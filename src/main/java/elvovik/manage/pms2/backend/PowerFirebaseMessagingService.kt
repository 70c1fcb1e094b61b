/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a single system notification.
 * onMessageReceived logs the message and chooses a path by whether its data payload has entries. A
 * non-empty payload goes to sendNotification, which can attach a launch of Login with page
 * details. An empty payload goes to sendEmptyNotification. Both paths register the same
 * "Notification" channel on Android O and later, build a notification titled with the message and
 * showing the shared User's email, and post it under id 0, so each new push replaces the previous
 * one.
 */
package elvovik.manage.pms2.backend

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import elvovik.manage.pms2.Login
import elvovik.manage.pms2.R

class PowerFirebaseMessagingService : FirebaseMessagingService() {
    val TAG: String = "Service"

    /**
     * The User singleton is read when the service is created; its email and local key names are
     * used for every notification built here.
     */
    val user = User.instance

    @Override
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // The !! throws if a null message arrives, so all later steps assume a message is present.
        println("From server: " + remoteMessage!!.from)
        println("remoteMessage = " + remoteMessage.data)
        println("data " + remoteMessage.data)
        println("not " + remoteMessage.notification)
// Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data : " + remoteMessage.data)
        } else {
            Log.d(TAG, "Message data : no data ")
        }

        // A payload with any entry takes the detailed path, even one without a "message" key,
        // where it may end up posting nothing.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message body : " + remoteMessage.data)
            sendNotification(remoteMessage!!)
        }else{
            sendEmptyNotification(remoteMessage!!)
        }
    }
    private fun sendEmptyNotification(remoteMessage: RemoteMessage) {
        val intent = Intent();
        // Request code 0 with FLAG_ONE_SHOT means this pending intent can be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION)
        // This method runs only when the data map is empty, so the title always falls back to
        // "test" here.
        val message = remoteMessage.data.getOrDefault("message", "test")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26, and the id must match the one given to the
        // builder or the notification is not shown there; creating an existing channel again does
        // not reset settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = android.app.NotificationChannel("Notification", "My Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            // Configure the notification channel.
            channel.description = "Channel description"
            channel.enableLights(true)
            channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }
        val notificationBuilder = NotificationCompat.Builder(this, "Notification")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(message)
            .setContentText(user.email)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000))
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);
        // The fixed id 0 makes each post replace the one before it, whichever path posted it.
        val notificationId = 0
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
    private fun sendNotification(remoteMessage: RemoteMessage) {

        val remoteMessageData = remoteMessage.data
        var intent = Intent()
        var message : String? = remoteMessageData.get("message")
        // A missing or empty "message" means no notification is posted at all, even though the
        // payload was non-empty.
        if (message != null && message.length > 0){
            val page_id: String? = remoteMessageData.get("page_id")
            val tid: String? = remoteMessageData.get("tid")
            val tablename : String? = remoteMessageData.get("tablename")
            val keyValuePairs: MutableMap<String, String> = mutableMapOf()
            keyValuePairs.putAll(
                remoteMessageData.entries
                    .filter { it.key == "message" }
                    .map { it.key to it.value }
            )
            keyValuePairs.toMap()
            remoteMessageData.remove("message")
            // Only a present "tid" makes a tap open Login; otherwise the bare Intent is used. The
            // extras are keyed by names taken from User so that Login can read them back, and
            // page_id or tablename may be null.
            if (tid != null){
                intent = Intent(this, Login::class.java)
                intent.putExtra(user.localPageID,page_id) //save page_id
                intent.putExtra("fromSubMenu","N")
                intent.putExtra(user.localTID,tid)
                intent.putExtra(user.localTableName,tablename)
                // With CLEAR_TOP, if Login is already in the task, the activities above it are
                // closed and it is brought forward rather than stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // Request code 100 keeps this pending intent separate from the one built by the empty
            // path, which uses code 0.
            val pendingIntent = PendingIntent.getActivity(this,100, intent, PendingIntent.FLAG_ONE_SHOT)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            var companyName = user.companyName

            if (companyName.length <= 0) {
                companyName = getString(R.string.company_name)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = android.app.NotificationChannel("Notification", "My Notifications", NotificationManager.IMPORTANCE_DEFAULT)
                // Configure the notification channel.
                channel.description = "Channel description"
                channel.enableLights(true)
                channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)
            }
            val notificationBuilder = NotificationCompat.Builder(this, "Notification")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(message)
                .setContentText(user.email)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
            val notificationId = 0;
            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }
}
