/*
 * Receives push messages, parses their data payload into a PushMessage and posts a system
 * notification for it, unless the current user sent it. Building the tap intent and the
 * notification text both block the receiving thread with runBlocking before the notification is
 * posted. On Android O and later, the notification channel is created before each notify call.
 * Refreshed push tokens are handed to AuthService on a background coroutine.
 */
package com.quarinex.scanner.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp

import push.PushMessage
import intents.PushIntentBuilder
import auth.AuthService
import util.Logger
import utils.PendingIntentFactory
import utils.StringResources
import base.tag

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AppFirebaseMessagingService : FirebaseMessagingService() {

    private fun showNotification(message: PushMessage) {
        val app = MainApp.getApp()
        val db = app.database
        // A null logged-in user never matches the sender, so the notification is shown.
        if (db.currentLoggedinUser()?.id == message.senderId())
            return // Don't show notifications which were send by the same user who is logged in
        // runBlocking waits here until the intent is built, because the pending intent below needs
        // it.
        val resultIntent = runBlocking { PushIntentBuilder.buildIntent(message, this@AppFirebaseMessagingService, db) }

        // FLAG_ONE_SHOT makes the pending intent usable only once, so tapping the notification
        // fires the intent a single time.
        val pendingIntent = PendingIntentFactory.create(
            this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val text = runBlocking { message.buildText(this@AppFirebaseMessagingService, db) }

        val notificationBuilder = NotificationCompat.Builder(this, DEFAULT_NOTFICATION_CHANNEL)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.app_icon_black)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not replace it, so repeating
            // this for each notification causes no harm.
            val channel = NotificationChannel(DEFAULT_NOTFICATION_CHANNEL, StringResources.get(R.string.app_name, this), NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // The id comes from the message, so a later message with the same id replaces the earlier
        // notification.
        notificationManager.notify(message.notificationId(db), notificationBuilder.build())
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        // Messages with an empty data map are ignored and produce no notification.
        if (msg.data.isNotEmpty()) {
            Logger.info(tag(), "Got new push notification " + msg.data)
            // A payload that PushMessage cannot parse is dropped without a notification.
            val message = PushMessage.parse(msg.data) ?: return
            showNotification(message)
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // onNewToken returns at once, and the token is saved later on GlobalScope, which is not
        // tied to this service's lifetime.
        GlobalScope.launch {
            AuthService.instance.saveNotificationToken(newToken)
        }
    }

    companion object {
        private const val DEFAULT_NOTFICATION_CHANNEL = "fcm_default_channel"
    }
}
