/*
 * Asks the view model to load more offers on every emission, whatever the Boolean value is.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val viewModel: OffersViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(
        value: Boolean,
    ) {
        viewModel.loadMoreOffers()
    }
}
