// Stand-in for Firebase Cloud Messaging: the served client needs a Firebase project and Google Play
// services, which can't be had here. It logs the topics subscribed to.
package com.google.firebase.messaging

import android.util.Log

class FirebaseMessaging private constructor() {
    /** Subscribes to a topic. */
    fun subscribeToTopic(topic: String) {
        Log.i("FirebaseMessaging", "subscribe $topic")
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
