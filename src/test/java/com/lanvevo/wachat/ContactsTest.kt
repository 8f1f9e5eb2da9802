/*
 * Checks the contacts tab end to end: entries tied to the user's phone, debounced search with its
 * clear and refresh buttons, the unpaid state, and that retapping the tab scrolls to the top. Each
 * test subscribes the user first unless it tests the unpaid state.
 */
package com.lanvevo.wachat

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class ContactsTest : AppHarness() {
    private val home = "Анна — +7 999 123-45-67, Москва"

    /** Logs in, lets the settings bring the user's phone, then opens the contacts tab. */
    private fun openContacts() {
        login("anna")
        compose.onNodeWithText("Settings").performClick()
        waitForText("+7 999 123-45-67")
        compose.onNodeWithText("Contacts").performClick()
    }

    @Test
    fun listsEntriesOfUsersPhoneAndSearchesThem() {
        backend.subscribe("anna")
        openContacts()
        waitForText(home)
        compose.onNodeWithText("Анна (рабочий) — +7 999 123-45-67, Дубай").assertExists()
        compose.onNodeWithText("Борис — +7 916 555-01-02, Берлин").assertDoesNotExist()

        compose.onNode(hasSetTextAction()).performTextInput("916 555")
        // 800 ms passes the 700 ms debounce, so the search runs.
        compose.mainClock.advanceTimeBy(800)
        waitForText("Борис — +7 916 555-01-02, Берлин")
        compose.onNodeWithText(home).assertDoesNotExist()

        compose.onNodeWithContentDescription("Очистить").performClick()
        waitForText(home)
        // A query matching nothing ends in the empty-result state.
        compose.onNode(hasSetTextAction()).performTextInput("123 000")
        compose.mainClock.advanceTimeBy(800)
        waitForText("Ничего не найдено")
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitForText(home)
    }

    @Test
    fun unpaidUserSeesSubscriptionEnded() {
        openContacts()
        waitForText("Ваша подписка закончилась")
    }

    @Test
    fun retappingContactsTabScrollsToTop() {
        // The added contacts carry the user's phone, so they are listed and make the list long
        // enough to scroll the first entry out of view.
        repeat(15) { backend.addContact("Контакт $it — +7 999 123-45-67") }
        backend.subscribe("anna")
        openContacts()
        waitForText(home)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(16)
        compose.onNodeWithText(home).assertDoesNotExist()
        // Tapping the tab already shown.
        compose.onNodeWithText("Contacts").performClick()
        waitForText(home)
    }
}
