/*
 * Checks the offers tab against the backend replacement: newest-first order, debounced search and
 * its reloads, tag search, and the tag editor's rules across an activity restart. It also covers
 * paging near the end of the list, polling for new offers, link handling, scroll to top and the
 * unpaid, outdated and failing states. Most tests start through openOffers, which subscribes and
 * logs in the user and waits for the newest offer.
 */
package com.lanvevo.wachat

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OffersTest : AppHarness() {
    private val newest = "Квартира посуточно в Милане"
    private val oldest = "Сдаю студию в Москве у метро Сокол"

    private fun openOffers() {
        backend.subscribe("anna")
        login("anna")
        waitForText(newest)
    }

    /**
     * Y of the node's top edge in the root; a smaller value means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * A getter, so each use finds the field anew; onNode fails unless exactly one text field is
     * present.
     */
    private val searchField get() = compose.onNode(hasSetTextAction())

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listShowsOffersNewestFirst() {
        openOffers()
        assertTrue(top(newest) < top("Обмен валюты в Дубае по хорошему курсу"))
        compose.onNodeWithText(newest).assertIsDisplayed()
    }

    @Test
    fun typedQuerySearchesAfterDebounceAndBlankReloads() {
        openOffers()
        searchField.performTextInput("Дуба")
        // 500 ms is short of the 700 ms debounce, so the list is still unfiltered; 300 ms more
        // pass it.
        compose.mainClock.advanceTimeBy(500)
        assertTrue(shown(newest))
        compose.mainClock.advanceTimeBy(300)
        waitForText("Трансфер из аэропорта Дубай, 24/7")
        assertFalse(shown(newest))
        // Exactly one search request for the typed text.
        waitFor { events("anna", "didSearchForOffers") == 1 }

        // A cleared field is blank, so after the debounce the full list reloads instead of
        // searching.
        searchField.performTextClearance()
        compose.mainClock.advanceTimeBy(800)
        waitForText(newest)

        searchField.performTextInput("Токио")
        compose.mainClock.advanceTimeBy(800)
        waitForText("Ничего не найдено")
        compose.onNodeWithContentDescription("Очистить").performClick()
        waitForText(newest)

        searchField.performTextInput("Берлин")
        compose.mainClock.advanceTimeBy(800)
        waitFor { !shown(newest) && shown("Ищу попутчиков в Берлин на выходные") }
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitForText(newest)
    }

    @Test
    fun tagSearchesAtOnceAndEditorKeepsItsRulesAcrossRestart() {
        openOffers()
        // No clock advance: a tag tap searches at once, without the debounce.
        compose.onNodeWithText("Берлин").performClick()
        waitFor { !shown(newest) && shown("Ищу попутчиков в Берлин на выходные") }

        compose.onNodeWithText("+").performClick()
        // Limited to the dialog, so it is not confused with the search field behind it.
        val newTag = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // One delete icon per tag row, so this counts the tags.
        val tagCount = { compose.onAllNodes(hasContentDescription("Удалить: ", substring = true)).fetchSemanticsNodes().size }
        // Each rejected name stays in the field, hence the clearance after every attempt.
        for (rejected in listOf("  ", "Москва")) {
            newTag.performTextInput(rejected)
            compose.onNodeWithText("Добавить").performClick()
            newTag.performTextClearance()
        }
        assertEquals(6, tagCount())
        newTag.performTextInput("Казань")
        compose.onNodeWithText("Добавить").performClick()
        // This second name is refused too: the count stays 7 and no row for it appears.
        newTag.performTextInput("Сочи")
        compose.onNodeWithText("Добавить").performClick()
        assertEquals(7, tagCount())
        compose.onNodeWithContentDescription("Удалить: Сочи").assertDoesNotExist()
        compose.onNodeWithText("Готово").performClick()

        // Recreating the activity keeps the added tag, so the tags outlive the restart.
        compose.activityRule.scenario.recreate()
        waitForText("Казань")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithContentDescription("Выше: Москва").performClick()
        val inDialog = { tag: String -> compose.onNode(hasText(tag) and hasAnyAncestor(isDialog())).fetchSemanticsNode() }
        assertTrue(inDialog("Москва").boundsInRoot.top < inDialog("Казань").boundsInRoot.top)
        compose.onNodeWithContentDescription("Удалить: Дубай").performClick()
        assertEquals(6, tagCount())
        // Reset drops the added tag and brings back the removed one.
        compose.onNodeWithText("Сбросить").performClick()
        compose.onNodeWithContentDescription("Удалить: Казань").assertDoesNotExist()
        compose.onNodeWithContentDescription("Удалить: Дубай").assertExists()
    }

    @Test
    fun scrollingNearTheEndLoadsPagesUntilNothingNewComes() {
        repeat(20) { backend.addOffer("Предложение номер ${it + 7}") }
        backend.subscribe("anna")
        login("anna")
        waitForText("Предложение номер 26")
        val list = compose.onNode(hasScrollToIndexAction())
        val pages = { backend.requests.count { it == "offers-paginated.php" } }
        // Each scroll near the current end asks for one more page; the third brings the oldest
        // offer.
        list.performScrollToIndex(9)
        waitFor { pages() == 1 && shown("Предложение номер 16") }
        list.performScrollToIndex(19)
        waitFor { pages() == 2 && shown(newest) }
        list.performScrollToIndex(25)
        waitForText(oldest)
        waitFor { pages() == 3 }
        // Back to the top and down again: with nothing new after the last page, no fourth request
        // is made.
        list.performScrollToIndex(0)
        list.performScrollToIndex(25)
        compose.waitForIdle()
        assertEquals(3, pages())
    }

    @Test
    fun pollFindsNewOffersAndTapPutsThemFirst() {
        openOffers()
        backend.addOffer("Свежее: байк в аренду")
        backend.addOffer("Свежее: тур на Бали")
        // Ten seconds of main-looper time let the view model's poll run.
        passTime(10)
        waitForText("2 новых")
        compose.onNodeWithText("2 новых").performClick()
        waitForText("Свежее: тур на Бали")
        // The later-added offer is placed above the earlier one, and the banner is gone after the
        // tap.
        assertTrue(top("Свежее: тур на Бали") < top("Свежее: байк в аренду"))
        compose.onNodeWithText("2 новых").assertDoesNotExist()
    }

    @Test
    fun offerLinkOpensWhatsappOrBrowserAndNoLinkNoTap() {
        openOffers()
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(5)
        // A messenger link starts an intent addressed to that app's package.
        compose.onNodeWithText(oldest).performClick()
        val whatsapp = shadowOf(compose.activity).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals("https://wa.me/79161112233", whatsapp.dataString)

        compose.onNodeWithText("Трансфер из аэропорта Дубай, 24/7").performClick()
        val browser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Any other link goes out as a plain view intent with no package, leaving the choice of
        // app to the system.
        assertNull(browser.`package`)
        assertEquals("https://example.org/transfer", browser.dataString)

        list.performScrollToIndex(3)
        // An offer without a link takes no taps.
        compose.onNodeWithText("Ищу попутчиков в Берлин на выходные").assertHasNoClickAction()
    }

    @Test
    fun offerLinkThatNoAppOpensLeavesTheAppRunning() {
        backend.addOffer("Ссылка без схемы", "example.org/offer")
        openOffers()
        // Robolectric now throws ActivityNotFoundException for intents that no activity resolves;
        // the tap must not end the app.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("Ссылка без схемы").performClick()
        compose.onNodeWithText("Ссылка без схемы").assertIsDisplayed()
    }

    @Test
    fun retappingOffersTabScrollsToTop() {
        openOffers()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        compose.onNodeWithText(newest).assertDoesNotExist()
        compose.onNodeWithText("Offers").performClick()
        waitForText(newest)
    }

    @Test
    fun unpaidOutdatedAndFailingServerStates() {
        login("anna")
        waitForText("Ваша подписка закончилась")
        // The backend now reports a version that makes the app ask for an update.
        backend.version = "1.2"
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitForText("Требуется обновление приложения")
        backend.version = "1.1"
        backend.failing = true
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitForText("Ошибка загрузки данных")
    }
}
