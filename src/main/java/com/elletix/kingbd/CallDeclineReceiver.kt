/*
 * Handles the decline broadcast from the call notification: any other action is ignored; otherwise
 * ringing stops, the decline is recorded with the call URL (empty when absent) and the call
 * notification is cancelled.
 */
package com.elletix.kingbd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/** Declines a call from the call notification's decline button. */
class CallDeclineReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ACTION_DECLINE_CALL") return
        CallRingtoneHelper.stopRinging()
        MyFirebaseService.recordCallDeclined(intent.getStringExtra("call_url") ?: "")
        NotificationManagerCompat.from(context).cancel(MyFirebaseService.CALL_NOTIFICATION_ID)
    }
}
