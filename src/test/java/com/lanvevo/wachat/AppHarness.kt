/*
 * A base for Robolectric tests that drive the real app. Each test instance gets its own Backend
 * and a compose rule that launches MainActivity. Helpers log in, poll for conditions, count
 * backend events and move the main looper's clock.
 */
package com.lanvevo.wachat

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/**
 * Starts MainActivity from the manifest, as Android does, over a fresh backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    /**
     * JUnit makes a new instance per test, so every test starts on its own backend, stopped after
     * it.
     */
    val backend = Backend()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it reads from whichever activity is current, including one after recreate.
     */
    val prefs get() = compose.activity.getSharedPreferences("settings", Context.MODE_PRIVATE)

    @After
    fun stopBackend() = backend.stop()

    fun login(user: String) {
        compose.onNode(hasSetTextAction() and hasText("Имя пользователя")).performTextInput(user)
        compose.onNodeWithText("Войти").performClick()
    }

    /** Waits up to 10 s, letting the main thread run what the network threads hand it. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition is checked before any wait, so one already true returns at once; otherwise
        // the check fails with IllegalStateException after 10 s.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Not met within 10 s" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    fun events(user: String, method: String) = backend.events.count { it["user"] == user && it["method"] == method }

    /** Lets the main thread's clock run, for the view models' timers. */
    fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
