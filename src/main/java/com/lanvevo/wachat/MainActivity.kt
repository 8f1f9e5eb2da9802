/*
 * Starts the app by creating a silent notification channel and styling the status bar. It then
 * shows a login screen or the main navigation, depending on whether a username is stored in the
 * "settings" preferences. Logging in saves the name, switches the observed state and loads
 * settings for it. Logging out removes the name, which returns to login. Every resume logs an
 * analytics event.
 */
package com.lanvevo.wachat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import dagger.hilt.android.AndroidEntryPoint
import unnamed.NavigationBar
import unnamed.SettingsViewModel
import unnamed.WaChatTheme

@AndroidEntryPoint
class MainActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs on every onCreate, including after configuration changes, before any UI is set.
    createSilentChannel(this)

    window.statusBarColor = Color(0xFFF2F2F4).toArgb()  // Светло-серый
    // Dark status-bar icons keep them readable on the light grey background.
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true

    // Включить edge-to-edge для полноэкранного отображения
    WindowCompat.setDecorFitsSystemWindows(window, false)

    setContent {
      WaChatTheme {
        val sharedPreferences = applicationContext.getSharedPreferences("settings", MODE_PRIVATE)
        // The preference is read only once. Afterwards this state decides which screen shows, so
        // login and logout must update both the preference and the state.
        val usernameState = remember { mutableStateOf(sharedPreferences.getString("username", null)) }
        val settings = remember {
          SettingsViewModel.getInstance(sharedPreferences)
        }
        // A null username means no one is logged in.
        if (usernameState.value == null) {
          // Remembered so the same callback survives recomposition unless the preferences or
          // settings object change.
          val login = remember(sharedPreferences, settings) {
            { username: String ->
              with(sharedPreferences.edit()) {
                putString("username", username)
                apply()
              }
              // Setting the state recomposes into the else branch, where the LaunchedEffect calls
              // load again for this same name.
              usernameState.value = username
              settings.load(username)
            }
          }

          LoginScreen(login)
        } else {
          NotificationPermissionRequester()

          // Keyed on the username, so load runs on first display and again only when the name
          // changes.
          LaunchedEffect(usernameState.value) {
            // The !! holds because this branch only composes while the value is non-null.
            settings.load(usernameState.value!!)
          }

          val logout = remember(sharedPreferences) {
            {
              with(sharedPreferences.edit()) {
                remove("username")
                apply()
              }
              // Only the name is cleared; nothing here resets the loaded settings.
              usernameState.value = null
            }
          }

          NavigationBar(logout)
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    val sharedPreferences = applicationContext.getSharedPreferences("settings", MODE_PRIVATE)
    val settings = SettingsViewModel.getInstance(sharedPreferences)
    // Also runs right after onCreate. It logs whatever username the settings object currently
    // holds, even when no one is logged in.
    settings.logAnalyticsEvent(settings.username, method = "startApplicationFromForeground")
  }
}

@Composable
fun NotificationPermissionRequester() {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            Log.d("Permission", "Notification permission granted: $isGranted")
        }
    )

    // Keyed on Unit, so the check runs once per entry into composition. The request's outcome is
    // only logged.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * IMPORTANCE_DEFAULT normally makes sound, so sound and vibration are turned off explicitly to
 * keep these updates silent.
 */
fun createSilentChannel(context: Context) {
    val channel = NotificationChannel(
        "news_silent",
        "News Silent Updates",
        NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
        setSound(null, null)
        enableVibration(false)
        description = "Silent news notifications"
        // Full notification content may appear on the lock screen.
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    val notificationManager = context.getSystemService(NotificationManager::class.java)
    notificationManager.createNotificationChannel(channel)
}
