package unnamed

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * ViewModel for the Contacts screen.
 *
 * Before every server call (initial load, refresh, or search) the ViewModel first
 * validates the logged-in user's subscription via [ContactsNetworkClient.validateSubscription].
 * If validation fails, the ViewModel short-circuits to [ContactsUiState.SubscriptionEnded]
 * and no contact list is fetched.
 *
 * Then [loadContacts] uses [ContactsNetworkClient.fetchContacts] and maps
 * the result into one of the sealed [ContactsUiState] branches.
 */
class ContactsViewModel(
    /** SharedPreferences used to create the SettingsViewModel */
    private val prefs: SharedPreferences
) : ViewModel() {
    // Holds the current UI state for all screen branches (success, error, loading, etc.)
    private val _uiState: MutableState<ContactsUiState> = mutableStateOf<ContactsUiState>(ContactsUiState.Loading)
    // Exposes the UI state to observers
    val uiState: State<ContactsUiState> = _uiState
    // Provides access to the current user's username and phone number
    private val settingsViewModel = SettingsViewModel.getInstance(prefs)

    /**
     * This block must stay below the settingsViewModel property. Initialisers run in declaration
     * order, and loadContacts reads that property.
     */
    init {
        // Immediately fetch contacts as soon as the ViewModel is created
        loadContacts()
    }

    private fun loadContacts() {
        viewModelScope.launch {
            // Pull the user's username from SettingsViewModel
            val username = settingsViewModel.username.toString()

            // Validate subscription BEFORE hitting fetchContacts; bail with the
            // SubscriptionEnded state if the server rejects the user.
            val subscriptionOk = runCatching {
                ContactsNetworkClient.validateSubscription(username)
            }.getOrElse { error ->
                Log.e("ContactsViewModel", "Subscription validation failed", error)
                // A thrown exception counts as a failed check. A network error during validation
                // therefore shows SubscriptionEnded, not Error.
                false
            }

            if (!subscriptionOk) {
                // The state is never set to Loading before validation. On refresh, the previous
                // state stays visible until this check finishes.
                _uiState.value = ContactsUiState.SubscriptionEnded
                return@launch
            }

            Log.d("ContactsViewModel", "Loading contacts...")

            // Reset to Loading while we fetch
            _uiState.value = ContactsUiState.Loading

            // runCatching wraps the fetch in a Result so we can handle exceptions without a try/catch block
            val result = runCatching {
                // Pull the logged-in user's phone number out of SettingsViewModel
                val phoneNumber = settingsViewModel.phoneNumber.toString()
                // The same fetch call takes the user's phone number here, but the raw query text
                // in searchContacts.
                ContactsNetworkClient.fetchContacts(phoneNumber)
            }

            // Map the Result into the corresponding UI state
            _uiState.value = result.fold(
                onSuccess = { contacts ->
                    if (contacts.isEmpty()) {
                        // An empty list maps to EmptySearchResult even on the initial load or a
                        // refresh, where no search was made.
                        ContactsUiState.EmptySearchResult
                    } else {
                        ContactsUiState.Success(contacts)
                    }
                },
                onFailure = { error ->
                    Log.e("ContactsViewModel", "Failed to load contacts", error)
                    ContactsUiState.Error
                }
            )
        }
    }

    /** Re-fetches the contact list, resets to loading first then updates state */
    fun refreshContacts() {
        // Each call launches its own coroutine, and earlier ones are not cancelled. With
        // overlapping calls, whichever finishes last sets the final state.
        loadContacts()
    }

    /** Fetches the contacts that match the given query string */
    fun searchContacts(query: String) {
        viewModelScope.launch {
            // Pull the user's username to check that the subscription is still valid
            val username = settingsViewModel.username.toString()

            // Validate subscription BEFORE hitting fetchContacts; bail with the
            // SubscriptionEnded state if the server rejects the user.
            val subscriptionOk = runCatching {
                ContactsNetworkClient.validateSubscription(username)
            }.getOrElse { error ->
                Log.e("ContactsViewModel", "Subscription validation failed", error)
                false
            }

            if (!subscriptionOk) {
                _uiState.value = ContactsUiState.SubscriptionEnded
                return@launch
            }

            Log.d("ContactsViewModel", "Searching contacts for: $query")
            // Loading is set only after validation passes, so a rejected user goes straight to
            // SubscriptionEnded.
            _uiState.value = ContactsUiState.Loading

            // Fetch contacts for the query and assign the Result to result
            val result = runCatching {
                // An empty query is passed through unchanged; no input is filtered or trimmed
                // here.
                ContactsNetworkClient.fetchContacts(query)
            }

            // contacts returned from .fetchContacts
            _uiState.value = result.fold(
                // if isEmpty() then there's nothing in contacts
                onSuccess = { contacts ->
                    if (contacts.isEmpty()) ContactsUiState.EmptySearchResult
                    else ContactsUiState.Success(contacts)
                },
                onFailure = { error ->
                    Log.e("ContactsViewModel", "Search failed", error)
                    ContactsUiState.Error
                }
            )
        }
    }
}
