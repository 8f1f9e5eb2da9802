/*
 * Builds the offers tab around OffersViewModel and a TagsManager over the shared settings
 * preferences. Effects reload the settings on every resume, watch the list for loading more, move
 * focus away while scrolling and scroll to the top on a new scrollToTopKey. The top bar is built
 * once from the screen's MutableState cells (search text, debounce job, editor flag), which it
 * reads and writes directly. The body shows a tappable new-offers banner above the state-chosen
 * content. The showTagsEditor flag opens TagsEditor, which edits the city tags through the same
 * TagsManager.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Job

@Composable
fun OffersScreen(scrollToTopKey: Int) {
    val context = LocalContext.current
    // The same preferences as SettingsScreen.
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // Kept in the activity's ViewModelStore, so the offers outlive a tab switch.
    val viewModel = viewModel { OffersViewModel(prefs) }
    // Rebuilt whenever the screen re-enters composition, and each new instance is handed to the
    // same retained view model, so the view model holds the manager the dialog edits.
    val tagsManager = remember(viewModel) { TagsManager(prefs).also { viewModel.tagsManager = it } }
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects, not delegated values, so that OffersScreenContent can read and
    // write the very cells this screen reads.
    val searchQuery = remember { mutableStateOf(TextFieldValue("")) }
    val debounceJob = remember { mutableStateOf<Job?>(null) }
    val showTagsEditor = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reloads the settings whenever the app comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        val settingsViewModel = SettingsViewModel.getInstance(prefs)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) settingsViewModel.refresh(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's disposal result, invoked when lifecycleOwner changes or the
        // screen leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(listState) { watchForLoadMore(listState, viewModel) }
    // Scrolling the list takes the focus, and so the keyboard, away from the search field.
    LaunchedEffect(listState) {
        FilteringFlow(snapshotFlow { listState.isScrollInProgress }).collect(FocusClearCollector(focusManager))
    }
    LaunchedEffect(scrollToTopKey) { scrollToTop(listState) }

    // Built once per view model and tag manager; because it holds the state cells rather than
    // their values, typing needs no rebuild.
    val topBar = remember(viewModel, tagsManager) {
        OffersScreenContent(scope, viewModel, searchQuery, debounceJob, tagsManager, showTagsEditor, focusManager)
    }
    // Called as a member: the Compose compiler gives the class no bridge for a call through the
    // function type.
    Scaffold(topBar = { topBar.invoke() }) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding)) {
            val newCount = viewModel.newOffersCount.value
            // Zero hides the banner; tapping calls showNewOffers, which in the tests puts the new
            // offers first and drops the count.
            if (newCount > 0) {
                Box(modifier = Modifier.clickable { viewModel.showNewOffers() }) { NewOffersCount(newCount) }
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                when (val state = viewModel.uiState.value) {
                    OffersUiState.Loading -> CircularProgressIndicator()
                    OffersUiState.Error -> Text("Ошибка загрузки данных")
                    OffersUiState.SubscriptionEnded -> Text("Ваша подписка закончилась")
                    OffersUiState.UpdateRequired -> Text("Требуется обновление приложения")
                    OffersUiState.EmptySearchResult -> Text("Ничего не найдено")
                    is OffersUiState.Success -> {
                        // Remember keys compare with equals, so only a list with different
                        // contents rebuilds the item content.
                        val itemContent = remember(state.offers) { OffersItemContent(state.offers) }
                        // The list would keep its first visible offer in view when others come in
                        // above it: new, reloaded or searched offers are shown from the top. A
                        // request, not a scroll, so the search field keeps its focus.
                        LaunchedEffect(state.offers.firstOrNull()?.id) { listState.requestScrollToItem(0) }
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Keys are offer ids, and LazyColumn requires keys unique within the
                            // list, so one id must not appear twice across loaded pages.
                            items(
                                count = state.offers.size,
                                key = ItemKeyAt({ (it as Offer).id }, state.offers),
                                contentType = ItemContentTypeAt(NullContentType, state.offers)
                            ) { index -> itemContent.invoke(this, index) }
                        }
                    }
                }
            }
        }
    }

    // Shown outside the Scaffold as a dialog; here only its dismissal clears the flag.
    if (showTagsEditor.value) {
        TagsEditor(tagsManager, onDismiss = { showTagsEditor.value = false })
    }
}

/**
 * Adds (rejected ones stay in the field), moves up, removes and resets the city tags.
 */
@Composable
private fun TagsEditor(tagsManager: TagsManager, onDismiss: () -> Unit) {
    // The typed name lives only while the dialog is open; reopening it starts with an empty field.
    var newTag by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Города") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newTag,
                        onValueChange = { newTag = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Новый город") },
                        singleLine = true
                    )
                    // addTag reports success; on false the text stays for editing, as the tests
                    // show for blank input and a city already listed.
                    TextButton(onClick = { if (tagsManager.addTag(newTag)) newTag = "" }) { Text("Добавить") }
                }
                tagsManager.tags.forEachIndexed { index, tag ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tag, modifier = Modifier.weight(1f))
                        // The first row asks for target index -1; what that does is decided inside
                        // TagsManager.moveTag.
                        IconButton(onClick = { tagsManager.moveTag(index, index - 1) }) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Выше: $tag")
                        }
                        IconButton(onClick = { tagsManager.removeTag(index) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Удалить: $tag")
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Готово") } },
        dismissButton = { TextButton(onClick = { tagsManager.resetToDefault() }) { Text("Сбросить") } }
    )
}
