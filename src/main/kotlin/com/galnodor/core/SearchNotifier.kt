/*
 * Posts a notification whose tap brings back ConfirmarActivity in requesting mode, with text
 * picked by the given resolver.
 */
package com.galnodor.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.galnodor.utils.ParseKeys
import com.mova.pax.R
import messages.StringResolver

/** The "still searching" notification posted when the confirm screen is left during a search. */
object SearchNotifier {
    fun showSearchingNotification(context: Context, resolver: StringResolver?) {
        // SINGLE_TOP with CLEAR_TOP reuses a ConfirmarActivity already on the stack instead of
        // stacking a new one.
        val intent = Intent(context, ConfirmarActivity::class.java)
            .putExtra(ParseKeys.EXTRA_IS_REQUESTING, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are
        // refreshed on each call. FLAG_IMMUTABLE is required from Android 12 on.
        val pending = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A null resolver leaves the notification without body text.
        val text = resolver?.pick(R.array.confirm_request_searching_drivers_hold_message_multi)
        val notification = NotificationCompat.Builder(context, "default")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.helpers_searching_title))
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The id is the icon resource, fixed for a build, so a second call replaces the first
        // notification.
        NotificationManagerCompat.from(context).notify(R.drawable.ic_notification, notification)
    }
}
