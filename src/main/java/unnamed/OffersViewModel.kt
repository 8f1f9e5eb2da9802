/*
 * Holds the state of an offers screen. Each load or search first checks for a required update and
 * a valid subscription through OffersNetworkClient, then fills allOffers and publishes it through
 * uiState. Paging appends older offers after the last loaded id, and uses the search endpoint
 * while a query is set. After the first successful load, a loop polls every 10 seconds and holds
 * unseen offers in pendingNewOffers, showing only their count until showNewOffers moves them to
 * the top.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * prefs is only used to get the SettingsViewModel that supplies the username and app version for
 * each request.
 */
class OffersViewModel(prefs: SharedPreferences) : ViewModel() {

    private val _uiState = mutableStateOf<OffersUiState>(OffersUiState.Loading)
    val uiState: State<OffersUiState> = _uiState

    private val settingsViewModel = SettingsViewModel.getInstance(prefs)
    lateinit var tagsManager: TagsManager

    /**
     * Every Success state gets a toList() copy of this list, so later appends don't change a state
     * that was already emitted.
     */
    private var allOffers: MutableList<Offer> = mutableListOf()
    /**
     * Cleared when a page brings no unseen ids. Reset by loadOffers and searchOffers.
     */
    private var hasMorePages = true
    /**
     * Keeps loadMoreOffers to one page request at a time.
     */
    private var isPaginating = false
    /**
     * Empty means no active search. Non-empty switches both paging and polling to searchOffers.
     */
    private var currentSearchQuery = ""

    /**
     * Makes sure only the first successful load starts the polling loop, so refreshes don't start
     * a second one.
     */
    private var isPollingStarted: Boolean = false
    private var pollingJob: Job? = null

    private val _newOffersCount = mutableStateOf(0)
    val newOffersCount: State<Int> = _newOffersCount

    private var pendingNewOffers: MutableList<Offer> = mutableListOf()

    init {
        loadOffers()
    }

    /**
     * Clears the query so that paging and polling go back to the full feed.
     */
    private fun loadOffers() {
        currentSearchQuery = ""
        hasMorePages = true
        viewModelScope.launch {
            val username = settingsViewModel.username.toString()
            val appVersion = settingsViewModel.appVersion

            // A failed update check is logged and treated as no update required, so it never
            // blocks loading.
            val updateRequired = runCatching { OffersNetworkClient.checkForUpdate(appVersion) }
                .getOrElse { e ->
                    Log.e("OffersViewModel", "Update check failed", e)
                    false
                }
            if (updateRequired) {
                _uiState.value = OffersUiState.UpdateRequired
                return@launch
            }

            // Validación de suscripción contra el servidor
            val valid = runCatching { OffersNetworkClient.validateSubscription(username) }
            // Unlike the update check, a failure here stops the load with Error. A false answer
            // means SubscriptionEnded instead.
            if (valid.isFailure) {
                Log.e("OffersViewModel", "Subscription validation failed", valid.exceptionOrNull())
                _uiState.value = OffersUiState.Error
                return@launch
            }
            if (!valid.getOrThrow()) {
                _uiState.value = OffersUiState.SubscriptionEnded
                return@launch
            }

            Log.d("OffersViewModel", "Loading offers...")
            _uiState.value = OffersUiState.Loading
            
            val result = runCatching { OffersNetworkClient.fetchOffers(username) }
            // A successful fetch replaces the whole list and drops any pending new-offer banner.
            _uiState.value = result.fold(
                onSuccess = { offers ->
                    Log.d("OffersViewModel", "Offers loaded: ${offers.size}")
                    allOffers = offers.toMutableList()
                    _newOffersCount.value = 0
                    pendingNewOffers.clear()
                    if (!isPollingStarted) {
                        isPollingStarted = true
                        startPolling()
                    }
                    OffersUiState.Success(allOffers.toList())
                },
                onFailure = { e -> 
                    Log.e("OffersViewModel", "Failed to load offers", e)
                    OffersUiState.Error 
                }
            )
        }
    }

    /**
     * Clears the banner right away instead of waiting for the reload to finish.
     */
    fun refreshOffers() {
        _newOffersCount.value = 0
        pendingNewOffers.clear()
        loadOffers()
    }

    fun loadMoreOffers() {
        // Returns without a request while a page is loading, after the end was reached, or when
        // nothing is loaded yet.
        if (isPaginating || !hasMorePages) return
        val lastOffer = allOffers.lastOrNull() ?: return
        isPaginating = true
        viewModelScope.launch {
            val username = settingsViewModel.username.toString()
            val result = if (currentSearchQuery.isNotEmpty()) {
                runCatching {
                    OffersNetworkClient.searchOffers(
                        query = currentSearchQuery,
                        userId = username,
                        beforeId = lastOffer.id
                    )
                }
            } else {
                runCatching { OffersNetworkClient.fetchMoreOffers(username, lastOffer.id) }
            }
            result.onSuccess { newOffers ->
                val existingIds = allOffers.map { it.id }.toSet()
                val trulyNew = newOffers.filter { it.id !in existingIds }
                if (trulyNew.isEmpty()) {
                    hasMorePages = false
                } else {
                    allOffers.addAll(trulyNew)
                    _uiState.value = OffersUiState.Success(allOffers.toList())
                }
            }
            // On failure hasMorePages stays true, so a later call retries the same cursor.
            isPaginating = false
        }
    }

    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (true) {
                // The search call here passes no beforeId, so each poll asks for the newest
                // results.
                delay(10_000) // cada 10s
                val username = settingsViewModel.username.toString()
                // No username skips this cycle but keeps the loop running.
                if (username.isBlank()) continue
                val result = runCatching {
                    if (currentSearchQuery.isNotEmpty()) {
                        OffersNetworkClient.searchOffers(currentSearchQuery, username)
                    } else {
                        OffersNetworkClient.fetchOffers(username)
                    }
                }
                // Poll failures are ignored, and the next cycle tries again.
                result.getOrNull()?.let { fetched ->
                    val existingIds = allOffers.map { it.id }.toSet()
                    val newOffers = fetched.filter { it.id !in existingIds }
                    if (newOffers.isNotEmpty()) {
                        // Pending offers are replaced rather than added to. For example, one poll
                        // finding 9 and 8 shows 2, and a later poll finding 10, 9 and 8 shows 3,
                        // not 5.
                        pendingNewOffers.clear()
                        pendingNewOffers.addAll(newOffers)
                        _newOffersCount.value = newOffers.size
                    }
                }
            }
        }
    }

    fun showNewOffers() {
        if (pendingNewOffers.isEmpty()) return
        // Puts the new offers at the top, in the order they were fetched.
        allOffers.addAll(0, pendingNewOffers)
        pendingNewOffers.clear()
        _newOffersCount.value = 0
        _uiState.value = OffersUiState.Success(allOffers.toList())
    }

    /**
     * The query and paging state are set before the coroutine runs, so polling and paging use the
     * new query at once.
     */
    fun searchOffers(query: String) {
        currentSearchQuery = query
        hasMorePages = true
        _newOffersCount.value = 0
        pendingNewOffers.clear()
        viewModelScope.launch {
            val username = settingsViewModel.username.toString()
            val appVersion = settingsViewModel.appVersion

            val updateRequired = runCatching { OffersNetworkClient.checkForUpdate(appVersion) }
                .getOrElse { e ->
                    Log.e("OffersViewModel", "Update check failed", e)
                    false
                }
            if (updateRequired) {
                _uiState.value = OffersUiState.UpdateRequired
                return@launch
            }

            // Validación de suscripción contra el servidor
            val valid = runCatching { OffersNetworkClient.validateSubscription(username) }
            if (valid.isFailure) {
                Log.e("OffersViewModel", "Subscription validation failed", valid.exceptionOrNull())
                _uiState.value = OffersUiState.Error
                return@launch
            }
            if (!valid.getOrThrow()) {
                _uiState.value = OffersUiState.SubscriptionEnded
                return@launch
            }

            // The event is logged only once both the update and subscription checks have passed.
            settingsViewModel.logAnalyticsEvent(method = "didSearchForOffers")
            Log.d("OffersViewModel", "Searching offers for: $query")
            _uiState.value = OffersUiState.Loading
            val result = runCatching { OffersNetworkClient.searchOffers(query, username) }
            // An empty result leaves allOffers empty, so loadMoreOffers does nothing until the
            // next load or search.
            _uiState.value = result.fold(
                onSuccess = { offers ->
                    allOffers = offers.toMutableList()
                    if (offers.isEmpty()) OffersUiState.EmptySearchResult
                    else OffersUiState.Success(offers)
                },
                onFailure = { e ->
                    Log.e("OffersViewModel", "Search failed", e)
                    OffersUiState.Error
                }
            )
        }
    }
}
