/*
 * Watches the list layout and asks the view model for more offers whenever the end of the list
 * comes into view.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

// Предзагрузка следующей страницы за 3 позиции до конца
suspend fun watchForLoadMore(
    listState: LazyListState,
    viewModel: OffersViewModel
) {
    snapshotFlow {
        val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        // E.g. with 20 items, last visible index 17 qualifies; with no items it qualifies too, as
        // 0 >= -3.
        val totalItems = listState.layoutInfo.totalItemsCount
        (lastVisibleItem?.index ?: 0) >= totalItems - 3
    }
        .distinctUntilChanged()
        .filter { it }
        .collect {
            // Runs once each time the flag turns true, not on every layout change.
            viewModel.loadMoreOffers()
        }
}
