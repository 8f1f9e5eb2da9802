package unnamed

/**
 * Screen state representation with sealed class for type-safe state handling
 */
sealed class OffersUiState {
    object Loading : OffersUiState()
    object SubscriptionEnded : OffersUiState()
    object UpdateRequired : OffersUiState()
    object EmptySearchResult : OffersUiState()
    /**
     * Only Success carries data; every other state is a single shared object.
     */
    data class Success(val offers: List<Offer>) : OffersUiState()
    object Error : OffersUiState()
}
