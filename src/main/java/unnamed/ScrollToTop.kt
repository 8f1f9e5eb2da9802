package unnamed

import androidx.compose.foundation.lazy.LazyListState

// Хелпер для скролла в начало с анимацией
suspend fun scrollToTop(listState: LazyListState) {
    // Suspends until the animation ends; cancelling the caller stops it mid-scroll.
    listState.animateScrollToItem(0)
}
