package com.lanvevo.wachat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun NotificationPermissionRequester() {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            Log.d("Permission", "Notification permission granted: $isGranted")
        }
    )

    // Keyed on Unit, so the check runs once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Skips the system dialog when notifications are already allowed.
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

fun createSilentChannel(context: Context) {
    val channel = NotificationChannel(
        "news_silent",
        "News Silent Updates",
        NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
        // Channel sound and vibration are fixed once the channel exists, so the channel is created
        // silent from the start. IMPORTANCE_DEFAULT would otherwise play a sound.
        setSound(null, null)
        enableVibration(false)
        description = "Silent news notifications"
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    val notificationManager = context.getSystemService(NotificationManager::class.java)
    // Calling this again with the same channel ID does not change sound or vibration on an
    // existing channel.
    notificationManager.createNotificationChannel(channel)
}
