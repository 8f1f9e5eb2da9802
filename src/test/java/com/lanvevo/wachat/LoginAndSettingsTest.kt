/*
 * Checks the first start and the settings flow: the login screen with a silent notification
 * channel, and an empty name that logs nobody in. It also covers settings loaded from the backend
 * after login, the reload and start event on return to the foreground, the update link and logout,
 * and the error text when the server fails.
 */
package com.lanvevo.wachat

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginAndSettingsTest : AppHarness() {

    @Test
    fun startWithoutUserShowsLoginAndCreatesSilentChannel() {
        compose.onNodeWithText("Войти").assertIsDisplayed()
        // Fetching the channel by its id proves it exists; a null sound means it plays none.
        val channel = compose.activity.getSystemService(NotificationManager::class.java).getNotificationChannel("news_silent")
        assertNull(channel.sound)
    }

    @Test
    fun emptyNameLogsNobodyIn() {
        compose.onNodeWithText("Войти").performClick()
        compose.onNodeWithText("Войти").assertIsDisplayed()
        assertNull(prefs.getString("username", null))
    }

    @Test
    fun loginShowsSettingsFromBackendAndLogsPushSubscription() {
        login("anna")
        compose.onNodeWithText("Settings").performClick()
        waitForText("+7 999 123-45-67")
        compose.onNodeWithText("anna").assertIsDisplayed()
        compose.onNodeWithText("1500 ₩").assertIsDisplayed()
        compose.onNodeWithText("12").assertExists()
        // The settings bar holds its title alone.
        compose.onNodeWithText("Настройки").assertIsDisplayed()
        // The settings bar is built without search or refresh.
        compose.onNodeWithText("Поиск").assertDoesNotExist()
        compose.onNodeWithContentDescription("Обновить").assertDoesNotExist()
        assertEquals("anna", prefs.getString("username", null))
        // Polled, because the event reaches the backend from a network thread.
        waitFor { events("anna", "didReceiveCCMs") > 0 }
    }

    @Test
    fun comingBackToForegroundLogsStartAndReloadsSettings() {
        login("anna")
        waitFor { events("anna", "didReceiveCCMs") > 0 }
        compose.waitForIdle()
        // Counts taken before the lifecycle change, so the check below needs both to grow.
        val loads = events("anna", "didReceiveCCMs")
        val starts = events("anna", "startApplicationFromForeground")
        // Dropping to STARTED pauses the activity, and returning to RESUMED sends a fresh
        // ON_RESUME.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { events("anna", "startApplicationFromForeground") > starts && events("anna", "didReceiveCCMs") > loads }
    }

    @Test
    fun updateOpensUpdatePageAndLogoutForgetsUser() {
        login("anna")
        compose.onNodeWithText("Settings").performClick()
        waitForText("+7 999 123-45-67")
        // The update button may lie below the visible part of the settings, so the list is
        // scrolled to it first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Обновить"))
        compose.onNodeWithText("Обновить").performClick()
        // Robolectric records the started intent instead of opening anything.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://api.example/app/settings/update_data", intent.dataString)

        compose.onNodeWithText("Выйти").performClick()
        compose.onNodeWithText("Войти").assertIsDisplayed()
        compose.waitForIdle()
        assertNull(prefs.getString("username", null))
    }

    @Test
    fun serverFailureShowsLoadError() {
        // Set before login, so every request fails from the start.
        backend.failing = true
        login("anna")
        compose.onNodeWithText("Settings").performClick()
        waitForText("Ошибка загрузки данных")
    }
}
