/*
 * Shows the contacts tab: a top bar whose search text drives ContactsViewModel, and a body chosen
 * from the view model's current ContactsUiState. Typing starts a delayed search held in
 * debounceJob. Clearing or refreshing empties the field, cancels that job and reloads the full
 * list. A change of scrollToTopKey scrolls the list back to its first entry, through the list
 * state the LazyColumn also uses.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ContactsScreen(scrollToTopKey: Int) {
    val context = LocalContext.current
    // The same preferences as SettingsScreen.
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // Kept in the activity's ViewModelStore, so the contacts outlive a tab switch.
    val viewModel = viewModel { ContactsViewModel(prefs) }
    // Tied to this composition: leaving the tab cancels a debounce still waiting, so a query typed
    // just before the switch never searches.
    val scope = rememberCoroutineScope()
    var searchQuery by remember { mutableStateOf(TextFieldValue("")) }
    var debounceJob by remember { mutableStateOf<Job?>(null) }
    val listState = rememberLazyListState()

    // Keyed on the value, so only a changed scrollToTopKey scrolls; passing the same number again
    // does nothing, while the first composition runs it once.
    LaunchedEffect(scrollToTopKey) { scrollToTop(listState) }

    Scaffold(
        topBar = {
            TopBarWithSearch(
                TopBarConfig(
                    title = "Контакты",
                    searchQuery = searchQuery,
                    onSearchQueryChange = { query ->
                        searchQuery = query
                        // Debounce as on the offers screen: only the last query typed within 700 ms
                        // searches, and a blank one reloads.
                        debounceJob?.cancel()
                        debounceJob = scope.launch {
                            // Example: keystrokes at 0 ms and 300 ms cancel the first job, and one
                            // request runs at 1000 ms; a query of only spaces counts as blank.
                            delay(700)
                            if (query.text.isBlank()) viewModel.refreshContacts() else viewModel.searchContacts(query.text)
                        }
                    },
                    onClear = {
                        searchQuery = TextFieldValue("")
                        debounceJob?.cancel()
                        viewModel.refreshContacts()
                    },
                    onRefresh = {
                        searchQuery = TextFieldValue("")
                        debounceJob?.cancel()
                        viewModel.refreshContacts()
                    }
                )
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.Center
        ) {
            // A Success with an empty list shows an empty LazyColumn; the no-results text comes
            // only from EmptySearchResult.
            when (val state = viewModel.uiState.value) {
                ContactsUiState.Loading -> CircularProgressIndicator()
                ContactsUiState.Error -> Text("Ошибка загрузки данных")
                ContactsUiState.SubscriptionEnded -> Text("Ваша подписка закончилась")
                // Without backend.subscribe the user is unpaid, and this state replaces the list.
                ContactsUiState.EmptySearchResult -> Text("Ничего не найдено")
                is ContactsUiState.Success -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // No item key is given, so keys follow position and two identical entry
                    // strings are allowed.
                    items(state.contacts) { entry -> Text(entry, fontSize = 16.sp) }
                }
            }
        }
    }
}
