/*
 * Closed set of states for a contact lookup; only Success carries data, the list of contact
 * strings.
 */
package unnamed

sealed class ContactsUiState {
    object Loading : ContactsUiState()
    data class Success(val contacts: List<String>) : ContactsUiState()
    object EmptySearchResult : ContactsUiState()
    object Error : ContactsUiState()
    object SubscriptionEnded : ContactsUiState()
}
