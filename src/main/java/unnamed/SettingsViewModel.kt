/*
 * Drives a settings screen through Compose state. load records the user and runs two independent
 * flows. A coroutine sets Loading, fetches settings through SettingsViewModelNetworkClient, copies
 * the phone number out of a successful result, and publishes Success or Error. Firebase Messaging
 * requests a token and, if that succeeds, subscribes to the "news" topic, reporting the outcome
 * through logAnalyticsEvent as a background GET request. refresh repeats load for the stored
 * username, and the companion hands out one shared instance.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.lanvevo.wachat.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class SettingsViewModel private constructor(private val prefs: SharedPreferences) : ViewModel() {
    private val _uiState = mutableStateOf<SettingsUiState>(SettingsUiState.Loading)
    val uiState: State<SettingsUiState> = _uiState

    /**
     * Starts from the "username" preference, or null when it is absent; refresh does nothing while
     * it is null.
     */
    var username by mutableStateOf(prefs.getString("username", null))
        private set

    var phoneNumber by mutableStateOf<String?>(null)
        private set

    var appVersion by mutableStateOf(AppConfig.appVersion)
        private set

    fun load(user: String, context: Context? = null) {
        username = user

        viewModelScope.launch {
            _uiState.value = SettingsUiState.Loading

            val result = SettingsViewModelNetworkClient.fetchSettings(user)
            // phoneNumber changes only on success; a failed fetch leaves the previous number in
            // place.
            result?.let {
                phoneNumber = it.data.phone
            }
            // fetchSettings returns null on any failure, and that null becomes Error.
            _uiState.value = result ?: SettingsUiState.Error
        }

        // Runs alongside the coroutine above with no ordering between them; the topic subscription
        // is attempted only when the token request succeeds.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Token received")

                    // Подписываемся на тему (FCM topic subscription)
                    FirebaseMessaging.getInstance().subscribeToTopic("news")
                        .addOnCompleteListener { topicSubTask ->
                            if (topicSubTask.isSuccessful) {
                                Log.d("FCM", "✅ Subscribed to topic 'news'")
                                // Passed positionally, so "didReceiveCCMs" fills the method
                                // parameter and metadata keeps its "android" default.
                                logAnalyticsEvent(user, "android", "didReceiveCCMs")
                            } else {
                                Log.e("FCM", "❌ Failed to subscribe to topic")
                                logAnalyticsEvent(user, "android", "errorOccurred")
                            }
                        }
                }
            }
    }

    fun refresh(context: Context? = null) {
        username?.let { load(it, context) }
    }

    /**
     * The default user is read from username at call time, not when the class is built.
     */
    fun logAnalyticsEvent(
        user: String? = username,
        message: String = "android",
        method: String,
        metadata: String = "android"
    ) {
        // A null or blank user sends nothing, so events before any load are dropped.
        if (user.isNullOrBlank()) return

        viewModelScope.launch(Dispatchers.IO) {
            // Each value is form-encoded, so a user "a b&c" is sent as "a+b%26c".
            val formData = "user=${URLEncoder.encode(user, "UTF-8")}" +
                "&message=${URLEncoder.encode(message, "UTF-8")}" +
                "&method=${URLEncoder.encode(method, "UTF-8")}" +
                "&metadata=${URLEncoder.encode(metadata, "UTF-8")}"
            val url = URL("https://api.example/app/logging?$formData")
            Log.d("AnalyticsLogger", "Sending log: $url")

            runCatching {
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4000
                    readTimeout = 4000
                    requestMethod = "GET"
                    try {
                        // Reading the body is what performs the request; the returned text is
                        // discarded.
                        inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        disconnect()
                    }
                }
            }.onFailure {
                // Failures are only logged; the caller is never told.
                Log.e("AnalyticsLogger", "Failed to send analytics: ${it.message}")
            }
        }
    }

    companion object {
        private var instance: SettingsViewModel? = null

        /**
         * Later calls return the first instance, and the prefs passed on those calls are ignored.
         */
        fun getInstance(prefs: SharedPreferences): SettingsViewModel {
            if (instance == null) {
              instance = SettingsViewModel(prefs)
            }
            return instance!!
        }
    }
}
