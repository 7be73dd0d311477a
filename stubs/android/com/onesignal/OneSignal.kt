// Stand-in for the com.onesignal push service (its SDK can't run here and its service can't be
// reached): on init it gives the device a push user id, kept across starts, and reports the change
// from unsubscribed to subscribed with that id to each subscription observer.
package com.onesignal

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class OSSubscriptionState(val subscribed: Boolean, val userId: String)

class OSSubscriptionStateChanges(val from: OSSubscriptionState?, val to: OSSubscriptionState?)

interface OSSubscriptionObserver {
    fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?)
}

object OneSignal {

    enum class LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    private var subscription = OSSubscriptionState(false, "")

    fun setLogLevel(logCatLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {}

    fun startInit(context: Context) = Builder(context)

    class Builder(private val context: Context) {
        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this

        fun init() {
            val preferences = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE)
            val userId = preferences.getString("user_id", null) ?: UUID.randomUUID().toString()
            preferences.edit().putString("user_id", userId).apply()
            subscription = OSSubscriptionState(true, userId)
        }
    }

    /**
     * The observer hears, on the main thread, how this start went from unsubscribed to its
     * current state.
     */
    fun addSubscriptionObserver(observer: OSSubscriptionObserver) {
        val changes = OSSubscriptionStateChanges(OSSubscriptionState(false, ""), subscription)
        Handler(Looper.getMainLooper()).post { observer.onOSSubscriptionChanged(changes) }
    }
}
