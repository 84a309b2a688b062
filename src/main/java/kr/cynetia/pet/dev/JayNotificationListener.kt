package kr.cynetia.pet.dev

import android.service.notification.NotificationListenerService

/** The notification ops run through the listener the system has connected, while it is. */
class JayNotificationListener : NotificationListenerService() {

    companion object {
        @Volatile
        var current: JayNotificationListener? = null
            private set
    }

    override fun onListenerConnected() {
        current = this
    }

    override fun onListenerDisconnected() {
        if (current === this) current = null
    }
}
