/*
 * Stand-in for Google's push service (Firebase Cloud Messaging), whose servers can't be reached
 * here. It holds only the members that SettingsViewModel calls: a token made once per run and a
 * topic subscription, both answered at once through the play-services-tasks Task API.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    /**
     * The topic is ignored and the task succeeds at once, unlike Firebase, which registers the
     * subscription with its servers.
     */
    fun subscribeToTopic(topic: String): Task<Void> = Tasks.forResult(null)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
