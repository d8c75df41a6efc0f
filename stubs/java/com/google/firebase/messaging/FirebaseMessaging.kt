// Stand-in for Firebase Cloud Messaging, which no registry here serves: it logs the topics subscribed to.
package com.google.firebase.messaging

import android.util.Log

class FirebaseMessaging private constructor() {
    /** Subscribes to a topic. */
    fun c(topic: String) {
        Log.i("FirebaseMessaging", "subscribe $topic")
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
